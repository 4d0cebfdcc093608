/*
 * Shows the answer card for an exercise: a list of question groups under a header that either
 * counts done and undone questions or, once the exercise is committed, shows the result report
 * with buttons for wrong-only and full analysis. The question list comes from the arguments in
 * onCreate. The source type, book id, commit flag and spend time come from the arguments in
 * onActivityCreated, which then fills the adapter and header through setQuestions. User actions go
 * out through AnswerCardCallback, which is set only by the two-argument constructor. In recycle
 * mode a title button offers, after a confirm dialog, to send correct questions to
 * CorrectQuesRecycleTask.
 */
package com.obdera.chinaacc.ebook.exam.ui.answercard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.animation.ObjectAnimator;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.exam.answercard.AnswerCardAdapter;
import com.obdera.chinaacc.ebook.exam.answercard.QuestionIndexAdapter;
import com.obdera.chinaacc.ebook.exam.model.MemberQuesBean;
import com.obdera.chinaacc.ebook.exam.model.progress.QuestionGroup;
import com.obdera.chinaacc.ebook.exam.model.progress.QuestionStats;
import com.obdera.chinaacc.ebook.exam.net.CorrectQuesRecycleTask;
import com.obdera.chinaacc.ebook.exam.ui.ExamExerciseAct;
import com.obdera.chinaacc.ebook.exam.ui.view.ExamResultPanel;
import com.obdera.chinaacc.ebook.shelf.db.BookShelfDao;
import com.obdera.frame.util.NetworkUtil;
import com.skin.manager.AppInitializer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 习题答题卡页面
 */
@SuppressLint("ValidFragment")
public class AnswerCardFragment extends BaseExamFragment {
	/**
	 * isCommit is public, but onActivityCreated() overwrites it with the boolean stored under "isCommit", so a
	 * value set before then does not survive.
	 */
	public boolean isCommit = false;
	private Context hostContext;
	public boolean showAnswer = true;
	private TextView commitButton;
	private View headView;
	private ListView cardListView;
	private RelativeLayout commitContainer, cardContainer;
	/**
	 * Passes the tapped position from the card adapter to the host callback unchanged.
	 */
	QuestionIndexAdapter.OnQuestionSelectedListener cardClickListener = new QuestionIndexAdapter.OnQuestionSelectedListener() {

		@Override
		public void onQuestionSelected(int position) {
			AnswerCardFragment.this.callback.onItemClick(position);
		}
	};
	private TextView titleView, undoneText, doneText;
	private ObjectAnimator saveErrorAnim;
	private String bookId;
	/**
	 * True when the "source_type" argument is 14. In the committed report it selects the recycle
	 * button instead of the save-mistake tip.
	 */
	private boolean recycleMode;
	private ImageView rightButton;
	private ImageView leftButton;
	private LinearLayout quesParseLayout;
	private TextView errorAnalysisBtn;
	private TextView allAnalysisBtn;
	/**
	 * Loaded from AppPreferences.isAutoCollectMistake() in onActivityCreated, and used only to
	 * gate the save-mistake tip in updateResultView.
	 */
	private boolean nightMode;
	private boolean hasErrorQues;
	private View saveErrorView;
	private AnswerCardAdapter adapter;
	/**
	 * Lets the committed report be built once. updateResultView clears it after its first
	 * committed run, so later committed calls leave the header as it is.
	 */
	private boolean firstShow = true;
	private ViewGroup rootView;

	/**
	 * Set from panel.hasCorrectAnswers(). The recycle button is shown only when this is true.
	 */
	private boolean hasRecycle = false;
	private long spendTime;
	private AnswerCardCallback callback;
	/**
	 * Read from the "bundles" argument in onCreate. If it is null or empty, setQuestions asks the
	 * host to go back instead of drawing the card.
	 */
	public ArrayList<QuestionGroup> questions;

	/**
	 * hostContext is kept from the caller. The header in onCreateView is inflated with the
	 * inflater passed to onCreateView.
	 */
	public AnswerCardFragment(Context context, AnswerCardCallback callback) {
		super();
		this.hostContext = context;
		this.callback = callback;
	}

	public AnswerCardFragment() {
		super();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments must be set before the fragment is created. The value under "bundles" must be
		// an ArrayList, or this cast throws.
		questions = (ArrayList<QuestionGroup>) getArguments().getSerializable("bundles");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (ViewGroup) inflater.inflate(R.layout.exam_answer_card, container, false);
		// These lazily found views belong to the previous view hierarchy, so they are reset here.
		// bindAnalysisButtons then looks them up again in the new rootView.
		quesParseLayout = null;
		errorAnalysisBtn = null;
		allAnalysisBtn = null;
		titleView = (TextView) rootView.findViewById(R.id.public_title_name);
		leftButton = (ImageView) rootView.findViewById(R.id.public_title_left_button);
		commitButton = (TextView) rootView.findViewById(R.id.exam_answer_tv_commit);
		cardListView = (ListView) rootView.findViewById(R.id.exam_answer_lv_card);
		// The header is inflated with no parent. ListView requires headers to be added before
		// setAdapter on older platforms, and setAdapter only runs later, from onActivityCreated().
		headView = inflater.inflate(R.layout.exam_answer_head, null);
		commitContainer = (RelativeLayout) headView.findViewById(R.id.exam_answer_commit_container);
		cardContainer = (RelativeLayout) headView.findViewById(R.id.exam_answer_card_container);
		cardListView.addHeaderView(headView);
		undoneText = (TextView) headView.findViewById(R.id.exam_answer_card_undone_tv);
		doneText = (TextView) headView.findViewById(R.id.exam_answer_card_done_tv);

		titleView.setText("答题卡");
		titleView.setVisibility(View.VISIBLE);
		leftButton.setVisibility(View.VISIBLE);
		// At this point isCommit still holds its earlier value. onActivityCreated() reloads it, and
		// updateResultView redraws the report with the real spendTime.
		updateHeaderMode(isCommit);

		return rootView;
	}

	/**
	 * Switches the header between card mode (commit button and the done/undone container) and
	 * report mode (result panel and analysis buttons). Report mode also sets hasErrorQues, which
	 * the wrong-analysis button reads on click.
	 */
	private void updateHeaderMode(boolean isCommit) {

		if (isCommit) {
			commitButton.setVisibility(View.GONE);
			titleView.setText("练习报告");
			commitContainer.setVisibility(View.VISIBLE);
			ExamResultPanel panel = new ExamResultPanel(getContext(), headView);
			// spendTime is passed as the time here. The committed report is drawn again with
			// spendTime in updateResultView.
			panel.showResult(false, spendTime, questions);
			hasErrorQues = panel.hasWrongAnswers();
			bindAnalysisButtons();
		} else {
			commitButton.setVisibility(View.VISIBLE);
			cardContainer.setVisibility(View.VISIBLE);
			commitContainer.setVisibility(View.GONE);
			titleView.setText("答题卡");
		}

	}

	/**
	 * The views are looked up once per root view and cached. Listeners are set again on every call and replace
	 * the earlier ones, so repeated calls are harmless.
	 */
	private void bindAnalysisButtons() {
		if (quesParseLayout == null)
			quesParseLayout = (LinearLayout) rootView.findViewById(R.id.ques_parse_ll);
		quesParseLayout.setVisibility(View.VISIBLE);
		if (errorAnalysisBtn == null || allAnalysisBtn == null) {
			errorAnalysisBtn = (TextView) rootView.findViewById(R.id.error_ques_analysis);
			allAnalysisBtn = (TextView) rootView.findViewById(R.id.all_ques_analysis);
		}

		errorAnalysisBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (hasErrorQues) {
					callback.onShowWrong();
				} else {
					Toast.makeText(activity, "您没有错题哦.", Toast.LENGTH_SHORT).show();
				}
			}
		});
		allAnalysisBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				callback.onShowAll();
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A missing "source_type" reads as 0, so only an explicit 14 turns recycle mode on.
		recycleMode = 14 == getArguments().getInt("source_type");
		nightMode = AppPreferences.getInstance().isAutoCollectMistake();
		bookId = getArguments().getString("bookId");
		// Missing keys read as false and 0, so without them the card opens uncommitted with a
		// spend time of zero.
		isCommit = getArguments().getBoolean("isCommit");
		spendTime = getArguments().getLong("spendTime");
		// Must come after the argument reads above, because updateResultView uses isCommit,
		// recycleMode, bookId and spendTime.
		setQuestions(questions);
		bindButtons();

	}

	/**
	 * Public entry for reloading the card. It fills or refreshes the adapter first and then
	 * redraws the header.
	 */
	public void setQuestions(ArrayList<QuestionGroup> questions) {
		if (questions == null || questions.isEmpty()) {
			callback.onBack();
			return;
		}
		setupAdapter(questions);
		updateResultView(questions);
	}

	private void updateResultView(ArrayList<QuestionGroup> questions) {
		// After the first committed run, a committed call matches neither branch, so only the
		// adapter is updated.
		if (isCommit && firstShow) {
			commitButton.setVisibility(View.GONE);
			bindAnalysisButtons();
			cardContainer.setVisibility(View.GONE);
			commitContainer.setVisibility(View.VISIBLE);
			ExamResultPanel panel = new ExamResultPanel(getContext(), headView);
			panel.showResult(false, spendTime, questions);
			hasErrorQues = panel.hasWrongAnswers();
			hasRecycle = panel.hasCorrectAnswers();
			titleView.setText("练习报告");
			if (!recycleMode) {
				BookShelfDao dao = new BookShelfDao(activity);
				// The save-mistake tip needs three things: recycle mode off, the book bought by
				// the current user, and the preference held in nightMode.
				if (dao.isBookPurchased(PageExtra.getUserId(), bookId) && nightMode) {
					if (firstShow) {
						// 显示保存错题提示
						showSaveErrorTip();
						firstShow = false;
					}
				}
			} else {
				// The button is looked up and given its icon and click handler only once. Later
				// runs change only its visibility.
				if (rightButton == null) {
					rightButton = (ImageView) rootView.findViewById(R.id.public_title_right_button);
					rightButton.setImageResource(R.drawable.title_btn_delete_normal);
					rightButton.setOnClickListener(new View.OnClickListener() {

						// 确认是否将正确题目放入回收站
						@Override
						public void onClick(View v) {
							showRecycleDialog();
						}
					});
				}
				if (isCommit && hasRecycle) {
					rightButton.setVisibility(View.VISIBLE);
				} else {
					rightButton.setVisibility(View.GONE);
				}
			}
			firstShow = false;
		} else if (!isCommit) {
			// Each QuestionStats in every group counts as one question, and it is undone when its
			// done count is 0. Example: groups of 3 and 2 questions with one zero done count give
			// 已做：4道 and 未做：1道.
			int total = 0;
			int done = 0;
			int undo = 0;
			for (QuestionGroup group : questions) {
				for (QuestionStats stats : group.getStatsList()) {
					total++;
					long dur = stats.getDoneCount();
					if (dur == 0) {
						undo++;
					}
				}

			}
			done = total - undo;
			doneText.setText("已做：" + done + "道");
			undoneText.setText("未做：" + undo + "道");
			commitContainer.setVisibility(View.GONE);
			cardContainer.setVisibility(View.VISIBLE);
		}
	}

	private void bindButtons() {
		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				callback.onBack();
			}
		});
		commitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.onCommit();

			}
		});

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The adapter is created once, with showAnswer and isCommit fixed at that moment. Later calls
	 * only pass it the new list, and set it on the list view again if the view has none, as after
	 * the view is recreated.
	 */
	public void setupAdapter(ArrayList<QuestionGroup> questions) {
		if (adapter == null) {
			adapter = new AnswerCardAdapter(appContext, showAnswer, isCommit, questions, cardClickListener);
			cardListView.setAdapter(adapter);
		} else {
			adapter.setQuestions(questions);
			if (cardListView.getAdapter() == null) {
				cardListView.setAdapter(adapter);
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try {
			// After super.onDestroyView(), Fragment's field "mChildFragmentManager" is cleared through reflection,
			// so a later getChildFragmentManager() makes a fresh one.
			Field e = Fragment.class.getDeclaredField("mChildFragmentManager");
			e.setAccessible(true);
			e.set(this, null);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Host-side actions of the card. getQuestionList supplies the questions that the recycle task
	 * sends.
	 */
	public interface AnswerCardCallback {

		public void onBack();

		public void onShowAll();

		public void onShowWrong();

		public void onCommit();

		public void onItemClick(int position);

		List<MemberQuesBean> getQuestionList();
	}

	/**
	 * 显示保存错题的提示
	 */
	private void showSaveErrorTip() {
		// The tip needs wrong answers and the auto-collect preference, which is read again here.
		// The ViewStub is inflated on the first show only; later shows make the same view visible
		// again.
		if (hasErrorQues) {
			if (AppPreferences.getInstance().isAutoCollectMistake()) {
				if (saveErrorView == null) {
					ViewStub stub = (ViewStub) rootView.findViewById(R.id.save_error_stub);
					saveErrorView = stub.inflate();
				} else {
					saveErrorView.setVisibility(View.VISIBLE);
				}
				if (saveErrorAnim == null) {
					saveErrorAnim = ObjectAnimator.ofFloat(saveErrorView, "alpha", 1, 0);
				}
				// The tip stays opaque for 1 second, fades over 3 seconds, and is then hidden by
				// the end listener.
				saveErrorAnim.setDuration(3000);
				saveErrorAnim.setStartDelay(1000);
				saveErrorAnim.addListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {

					@Override
					public void onAnimationEnd(com.nineoldandroids.animation.Animator anim) {
						super.onAnimationEnd(anim);
						saveErrorView.setVisibility(View.GONE);
					}
				});
				saveErrorAnim.start();
			}
		}
	}

	/**
	 * In this dialog the left button (确定) runs the recycle, the right (取消) does nothing, and the
	 * argument lets the dialog apply the night skin.
	 */
	private void showRecycleDialog() {
		final ConfirmDialogFragment f = new ConfirmDialogFragment();
		Bundle b = new Bundle();
		b.putBoolean("is_support_night_mode", true);
		f.setArguments(b);
		f.setTitle("提示", 0);
		f.setContent("是否将全部正确题目放入回收站？", 0);
		f.setLeftButton("确定", 0);
		f.setRightButton("取消", 0);
		f.setListener(new ConfirmDialogFragment.ConfirmListener() {

			@Override
			public void onRightClick() {

			}

			@Override
			public void onLeftClick() {
				// 将全部正确题目放入回收站
				recycleCorrectQues();
			}

			@Override
			public void onCancel() {
			}
		});
		f.show(getActivity().getSupportFragmentManager(), "addRecycleDialog");
	}

	private void recycleCorrectQues() {
		// When offline, only a toast is shown and no task is started.
		if (NetworkUtil.isNetworkAvailable(activity)) {

			CorrectQuesRecycleTask syncTask = new CorrectQuesRecycleTask(callback.getQuestionList(), new CorrectQuesRecycleTask.OnFinishListener() {
				@Override
				public void onFinish(boolean isSuccess) {
					// getActivity() is null once the fragment is detached, so the result toast is
					// skipped in that case.
					if (getActivity() != null) {
						Toast.makeText(getActivity().getApplicationContext(), "操作" + (isSuccess ? "成功" : "失败"), Toast.LENGTH_SHORT).show();
					}
				}
			});
			syncTask.startSync();
		} else {
			Toast.makeText(activity, R.string.please_online_fault, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Casts the host to ExamExerciseAct, so this fragment can start only inside that activity.
		// The skin is applied only when night mode is on and a skin is loaded.
		if (((ExamExerciseAct) getActivity()).isNightModeEnabled())
			if (AppInitializer.getInstance().isSkinLoaded()) {
				AppInitializer.getInstance().applySkin(getView());
			}
	}

}
