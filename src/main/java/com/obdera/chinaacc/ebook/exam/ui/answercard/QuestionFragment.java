/*
 * Shows one exam question inside ExamExerciseAct. onCreateView inflates the layout and looks up
 * the panels, and the first onResume for each created view calls bindQuestion. That adds the
 * numbered title, an option panel or a free-text box, the answer-and-analysis panel in
 * show-question mode, and a bottom parent-question strip when the question source is not "0".
 * Answers reach the host through AnswerCallback: option taps are saved at once, while typed
 * subjective answers are saved when the fragment stops being user-visible. Text size changes
 * arrive through setTextSize, either directly or from a broadcast receiver that is registered in
 * onAttach and removed in onDetach.
 */
package com.obdera.chinaacc.ebook.exam.ui.answercard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.util.ScreenUtil;
import com.obdera.chinaacc.ebook.exam.model.MemberQuesBean;
import com.obdera.chinaacc.ebook.exam.ui.ExamExerciseAct;
import com.obdera.chinaacc.ebook.exam.ui.view.OptionPanel;
import com.obdera.chinaacc.ebook.exam.ui.view.ParentQuestionLittlePanel;
import com.obdera.chinaacc.ebook.exam.ui.view.QuestionContentPanel;
import com.obdera.chinaacc.ebook.exam.ui.view.SolutionPanel;
import com.obdera.frame.util.StringUtil;
import com.skin.manager.AppInitializer;

import java.util.HashMap;

/**
 * 做题界面;
 */
@SuppressLint("ValidFragment")
public class QuestionFragment extends BaseExamFragment {

	/**
	 * The bottom strip built only for question sources other than "0"; tapping it pushes a
	 * ParentContentFragment through parentQuestionLittlePanelListener.
	 */
	private ParentQuestionLittlePanel parentLittlePanel;
	private RelativeLayout parent;
	/**
	 * Created only in show-question mode and null otherwise, so toggleOptionPanel and setTextSize
	 * skip it in answering mode.
	 */
	private SolutionPanel questionResultPanel;
	/**
	 * Remembers the user's show/hide choice, so a solution panel built later by
	 * addQuestionDetailPanel starts hidden if it was last toggled off.
	 */
	private boolean isQuestionVisiable = true;
	private ParentQuestionLittlePanel.OnParentQuestionClickListener parentQuestionLittlePanelListener = new ParentQuestionLittlePanel.OnParentQuestionClickListener() {

		@Override
		public void onParentQuestionClick(ParentContentFragment parent2) {
			// The parent fragment is added on top of question_root, not swapped in, and goes on
			// the back stack so the back key removes it. commitAllowingStateLoss lets the commit
			// run even after the activity state was saved.
			FragmentTransaction fm = getActivity().getSupportFragmentManager().beginTransaction();
			fm.setCustomAnimations(R.anim.push_bottom_in, R.anim.push_bottom_out);
			fm.add(R.id.question_root, parent2, "parentQuestionFragment");
			fm.addToBackStack((String) null);// 支持按回退键返回;
			fm.commitAllowingStateLoss();
		}
	};
	/**
	 * The free-text answer box, created only for subjective questions outside show-question mode;
	 * in all other cases it stays null and getAnswerText returns null.
	 */
	private EditText etzhuguan;
	private OptionPanel optionPanel;
	private LinearLayout llQuesPanel;
	private OptionPanel.OptionSelectListener optionSelectListener = new OptionPanel.OptionSelectListener() {

		@Override
		public void onOptionSelected(String answer, boolean right) {
			// The bean is updated before the host is told, so a later rebind of this question
			// shows the same choice.
			question.setUserChoice(answer);
			callback.onAnswerSaved(question.getQuestionID(), answer, right);
		}
	};
	private QuestionContentPanel contentPanel;

	public interface AnswerCallback {

		void onAnswerSaved(String questionId, String userChoice,
				boolean isAnswerRight);

		void onQuestionShown(String questionID);

		void onQuestionHidden(String questionId);

		HashMap<String, Integer> getAnswerMap();
	}

	public boolean isSubjective() {
		return isSubjective;
	}

	public String getAnswerText() {
		return etzhuguan != null ? etzhuguan.getText().toString() : null;
	}

	public String getQuestionId() {
		return (question == null) ? null : question.getQuestionID();
	}

	public int getPosition() {
		return position;
	}

	private boolean showQuestionMode;
	private ScrollView sc;

	public void toggleOptionPanel() {
		if (questionResultPanel != null) {
			// Toggling does nothing before the solution panel exists, which means outside
			// show-question mode or before the first bind; isQuestionVisiable then keeps its
			// previous value.
			if (questionResultPanel.getVisibility() == View.VISIBLE) {
				// hide
				questionResultPanel.setVisibility(View.GONE);
				isQuestionVisiable = false;
			} else {
				// show
				questionResultPanel.setVisibility(View.VISIBLE);
				isQuestionVisiable = true;
			}
		}

	}

	/**
	 * Only the panels that bindQuestion built for this question type and mode are resized; the
	 * others are still null and are skipped.
	 */
	public void setTextSize(int textSize) {
		if (contentPanel != null) {
			this.contentPanel.setContentTextSize(textSize);
		}
		if (optionPanel != null) {
			this.optionPanel.setItemTextSize(textSize);
		}
		if (questionResultPanel != null) {
			this.questionResultPanel.setContentTextSize(textSize);
		}

	}

	private AnswerCallback callback;
	/**
	 * Holds the question type ID as text, not the question ID; buildAnswerArea parses it back with
	 * Integer.parseInt for OptionPanel.create, so it must be numeric.
	 */
	private String questionId;
	private MemberQuesBean question;
	private int position;
	private boolean isSubjective = false;
	/**
	 * Set when the fragment becomes visible. The hide callback and the subjective save run only
	 * after such a visible phase, so a hide call that arrives before any show does nothing.
	 */
	private boolean initVisiable = false;
	/**
	 * Reset in onCreateView and set in onResume, so each new view hierarchy is bound exactly once,
	 * even across repeated resumes.
	 */
	private boolean questionBound = false;

	class TextSizeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// If the broadcast lacks the "update.textsize" extra, the fallback 16 is passed
			// unchanged to setTextSize.
			int textSize = intent.getIntExtra("update.textsize", 16);
			setTextSize(textSize);
		}
	}

	private TextSizeReceiver receiver;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept in a field so onDetach() unregisters this same instance.
		receiver = new TextSizeReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.update.textsize");
		getActivity().registerReceiver(receiver, intentFilter);
	}

	@Override
	public void onDetach() {
		// Must match the registration in onAttach(Activity). Unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		getActivity().unregisterReceiver(receiver);
		super.onDetach();
	}

	/** 判断是不是用来查看题目的，做题的时候不用显示 */
	@SuppressLint("ValidFragment")
	public QuestionFragment(MemberQuesBean ques, int position,
			String showQuestionModel, AnswerCallback callback) {
		this.question = ques;
		this.position = position;
		questionId = ques.getQuesTypeID() + "";
		setCallback(callback);
		// showQuestionModel must not be null; any string other than "show_question_mode" leaves
		// the fragment in answering mode.
		if (showQuestionModel.equals("show_question_mode")) {
			showQuestionMode = true;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		showDialog(R.id.frag_ques_rootview);
		hideDialog();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_question, container,
				false);
		llQuesPanel = (LinearLayout) view.findViewById(R.id.ll_question_panel);
		contentPanel = (QuestionContentPanel) view
				.findViewById(R.id.question_content_panel);
		sc = (ScrollView) view.findViewById(R.id.sc);
		parent = (RelativeLayout) view;
		questionBound = false;
		return view;
	}

	public void bindQuestion(MemberQuesBean question) {
		// The answer area is added to llQuesPanel before the solution panel, so the solution
		// appears below the options. The parent strip goes onto the root RelativeLayout instead,
		// pinned to the bottom.
		showTitle(question);
		buildAnswerArea(question);
		addQuestionDetailPanel(question);
		addParentQuestionPanel(question);
	}

	private void showTitle(MemberQuesBean ques) {
		// position is zero-based, so position 0 shows "1. " followed by the chapter title.
		contentPanel.setContent((position + 1) + ". " + ques.getChapterTitle());
	}

	private void buildAnswerArea(MemberQuesBean ques) {
		// A null option list counts as zero options, so the question is treated as subjective.
		int optionCount = ques.getOptions() == null ? 0 : ques.getOptions()
				.size();
		if (optionCount > 0) {
			// 选择题
			optionPanel = OptionPanel.create(appContext,
					Integer.parseInt(questionId));
			optionPanel.setOptions(ques.getOptions(), questionId,
					ques.getUserAnswer(), ques.getCorrectAnswer(),
					showQuestionMode);
			optionPanel.setOptionPanelListener(optionSelectListener);

			LinearLayout.LayoutParams optionPanelParam = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// Source "0" or show-question mode gets the ordinary option margin. Other sources
			// reserve parent_little_panel_height at the bottom, leaving room for the strip that
			// addParentQuestionPanel pins to the bottom of the root.
			if (ques.getQuestionSource().equals("0")
					|| showQuestionMode) {
				optionPanelParam.bottomMargin = getResources().getDimensionPixelSize(
						R.dimen.option_bottom_margin);
				llQuesPanel.addView(optionPanel, optionPanelParam);
			} else {
				optionPanelParam.bottomMargin = getResources().getDimensionPixelSize(
						R.dimen.parent_little_panel_height);
				llQuesPanel.addView(optionPanel, optionPanelParam);
			}
		} else if (optionCount == 0) {
			// 主观题
			isSubjective = true;
			// In show-question mode a subjective question gets no input box, only the title and,
			// through addQuestionDetailPanel, the solution.
			if (!showQuestionMode) {
				// 做题过程中
				if (ques.getParentQues() != null
						&& !StringUtil
								.isEmpty(ques.getParentQues().getChapterTitle())) {
					// When a parent question with a non-empty title exists, the scroll view's
					// bottom margin is set to 50 dp.
					RelativeLayout.LayoutParams child = (RelativeLayout.LayoutParams) sc
							.getLayoutParams();
					child.bottomMargin = (int) ScreenUtil.dip2px(appContext, 50);
					sc.setLayoutParams(child);
				}
				etzhuguan = (EditText) LayoutInflater.from(appContext).inflate(
						R.layout.zhuguan_ques_edit, null);
				etzhuguan.setText(ques.getUserAnswer());
				etzhuguan.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				etzhuguan.setGravity(Gravity.BOTTOM);
				etzhuguan.setSingleLine(false);
				etzhuguan.setHorizontallyScrolling(false);
				LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				// These 15 margins are raw pixels, unlike the 50 value above, which is converted
				// from dp.
				editParams.topMargin = 15;
				editParams.bottomMargin = 15;
				editParams.leftMargin = 15;
				editParams.rightMargin = 15;
				// setText is repeated here so the cursor can be placed after the saved answer; for
				// example, an 8-character answer puts the cursor at index 8.
				if (!StringUtil.isEmpty(ques.getUserAnswer())) {
					etzhuguan.setText(ques.getUserAnswer());
					etzhuguan.setSelection(ques.getUserAnswer().length());
				}
				llQuesPanel.addView(etzhuguan, editParams);

			}

		}
	}

	/**
	 * 显示每道题的答案和解析
	 * 
	 * @param ques
	 */
	private void addQuestionDetailPanel(MemberQuesBean ques) {
		if (showQuestionMode) {
			questionResultPanel = new SolutionPanel(appContext);
			questionResultPanel.showQuestion(ques);
			LinearLayout.LayoutParams child = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			child.bottomMargin = getResources().getDimensionPixelSize(
					R.dimen.parent_little_panel_height);
			// For source "0" the panel is added without params, so it gets the LinearLayout's
			// default params and no reserved bottom margin.
			if (!ques.getQuestionSource().equals("0")) {
				llQuesPanel.addView(questionResultPanel, child);
			} else {
				llQuesPanel.addView(questionResultPanel);
			}
			if (!isQuestionVisiable) {
				questionResultPanel.setVisibility(View.GONE);
			}

		}
	}

	private void addParentQuestionPanel(MemberQuesBean question) {
		if (!question.getQuestionSource().equals("0")) {
			// callback must already be set, because its answer map is read here when the strip is
			// built.
			parentLittlePanel = new ParentQuestionLittlePanel(appContext,
					callback.getAnswerMap());
			parentLittlePanel.bindQuestion(question);
			parentLittlePanel
					.setParentQuestionLittlePanel(parentQuestionLittlePanelListener);
			RelativeLayout.LayoutParams parentLittlePanelParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			parentLittlePanelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			parent.addView(parentLittlePanel, parentLittlePanelParams);
		}
	}

	public void setCallback(AnswerCallback callback) {
		this.callback = callback;
	}

	@Override
	public void setUserVisibleHint(boolean _visiable) {
		super.setUserVisibleHint(_visiable);
		if (_visiable) {
			initVisiable = true;
			// callback and question must be non-null when the hint changes, because both are
			// dereferenced without a check.
			callback.onQuestionShown(question.getQuestionID());
		} else {
			if (initVisiable) {
				callback.onQuestionHidden(question.getQuestionID());
				initVisiable = false;
				// A typed answer is saved only on hide and only when it is non-empty; it is always
				// reported as not right. Clearing the box to empty does not overwrite an earlier
				// saved answer.
				if (isSubjective && etzhuguan != null) {
					String myAnswer = etzhuguan.getText().toString();
					if (!StringUtil.isEmpty(myAnswer)) {
						question.setUserChoice(myAnswer);
						callback.onAnswerSaved(question.getQuestionID(),
								myAnswer, false);
					}
				}
			}
		}
	}

	/**
	 * 不提交答案后修改答案的缓存数据
	 * 
	 * @param userAnswer
	 */
	public void updateAnswer(String userAnswer) {
		// Only the bean changes and no callback fires. Views that are already bound keep what they
		// show until a new view hierarchy is created and onResume binds again.
		if (question != null) {
			question.setUserChoice(userAnswer);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Binding here, once per created view, uses the bean's current user choice, including
		// values set through updateAnswer.
		if (!questionBound) {
			questionBound = true;
			bindQuestion(question);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The cast means this fragment can only be hosted by ExamExerciseAct. When night mode is
		// on and a skin is loaded, the skin is reapplied to the whole view on every start.
		if (((ExamExerciseAct) getActivity()).isNightModeEnabled()) {
			if (AppInitializer.getInstance().isSkinLoaded()) {
				AppInitializer.getInstance().applySkin(getView());
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
