/*
 * Shows the stem of a multi-part question in a closable panel, with its type name, full content
 * and a hint giving the sub-question count. These values are read from the "type", "content" and
 * "subQuesCount" arguments once the activity is created. The close button and the back key both
 * detach the panel with a bottom slide animation and pop the activity's back stack. A loaded skin
 * is applied on every start.
 */
package com.obdera.chinaacc.ebook.exam.ui.answercard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.exam.ui.view.CommonContentView;
import com.skin.manager.AppInitializer;

/**
 * 大题的题干显示
 */
public class ParentContentFragment extends Fragment {
	private TextView typeText;
	private CommonContentView contentView;
	private ImageView closeButton;
	private TextView subCountText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_parent_all_content, container, false);
		closeButton = (ImageView) rootView.findViewById(R.id.iv_close);
		typeText = (TextView) rootView.findViewById(R.id.tv_parent_ques_type);
		contentView = (CommonContentView) rootView.findViewById(R.id.parent_ques_content);
		subCountText = (TextView) rootView.findViewById(R.id.tv_parent_sub_count);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindContent();
	}

	@Override
	public void onStart() {
		super.onStart();
		if (AppInitializer.getInstance().isSkinLoaded())
		AppInitializer.getInstance().applySkin(getView());
	}

	private void bindContent() {
		String typeName = getArguments().getString("type");
		String content = getArguments().getString("content");
		int subQuestionCount = getArguments().getInt("subQuesCount");
		// A missing "subQuesCount" reads as 0, and the hint then shows 0.
		subCountText.setText("提示：该题目共有" + subQuestionCount + "问");
		typeText.setText(typeName);
		contentView.setTextColorValue(R.color.do_ques_black_1);
		contentView.setTextTagValue("skin:do_ques_black_1:textColor");
		contentView.setContent(content);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeFragment();
			}
		});
	}

	private void closeFragment() {
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.push_bottom_in, R.anim.push_bottom_out);
		ft.detach(this);
		ft.commitAllowingStateLoss();
		// Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE. With a null name, this pops every
		// entry on the activity's back stack.
		getActivity().getSupportFragmentManager().popBackStack(null, 1);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Focus is taken again on every resume so that the key listener below receives back
		// presses.
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Closes on release of back and consumes that event; other keys and actions are
				// passed on.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						closeFragment();
						return true;
					default:
						break;
					}
				}
				return false;
			}
		});
	}
}
