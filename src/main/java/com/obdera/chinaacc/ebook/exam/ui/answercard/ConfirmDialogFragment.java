/*
 * A confirm dialog with a title, a message and two buttons, whose texts and optional colors are
 * stored through setters before show(). onCreateDialog inflates the layout into a dialog, onStart
 * stretches it to full display width, and onActivityCreated copies the stored values into the
 * views and wires the buttons. A button click calls the matching ConfirmListener method and then
 * dismisses; every dismissal also reports onCancel. show and dismiss both allow state loss.
 */
package com.obdera.chinaacc.ebook.exam.ui.answercard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.util.ScreenUtil;
import com.obdera.frame.util.StringUtil;
import com.skin.manager.AppInitializer;

/**
 * 通用确认对话框
 */
public class ConfirmDialogFragment extends DialogFragment {
	private String title, leftText, rightText;
	/**
	 * A color of 0 means no color resource was given, and setupViews then keeps the layout's own
	 * color.
	 */
	private int titleColor, leftColor, contentColor, rightColor;
	private Context hostContext;
	ConfirmListener listener;
	private TextView titleView;
	private TextView contentView;
	private TextView leftButton;
	private TextView rightButton;
	private String content;
	private View dialogView;
	private boolean leftHidden, rightHidden;
	private View dividerView;
	/**
	 * Shown in place of content when content is empty.
	 */
	private SpannableString contentSpannable;
	private boolean nightMode = false;
	private Resources resources;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 普通风格，无标题栏主题
		setStyle(0, android.R.style.Theme_Black_NoTitleBar);
		// Without arguments, night mode stays off and onStart applies no skin.
		nightMode = getArguments() != null ? getArguments().getBoolean("is_support_night_mode", false) : false;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.hostContext = activity;
	}

	@Override
	public void onStart() {
		super.onStart();
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
		// The width is the full display width; the height keeps the window's current layout value.
		getDialog().getWindow().setLayout(metrics.widthPixels, params.height);
		if (nightMode) {
			if (AppInitializer.getInstance().isSkinLoaded()) {
				AppInitializer.getInstance().applySkin(dialogView);
			}
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Runs on every dismissal, including after a button click, so the listener receives
		// onCancel after onLeftClick or onRightClick as well.
		if (listener != null) {
			listener.onCancel();
		}
		super.onDismiss(dialog);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Inflated with the context kept in onAttach. The view is held in a field because
		// setupViews and onStart use it later.
		dialogView = View.inflate(hostContext, R.layout.question_base_dialog, null);
		Dialog dialog = new Dialog(hostContext, R.style.exam_dialog_style);
		dialog.setContentView(dialogView);
		dialog.setCanceledOnTouchOutside(true);
		int[] res = ScreenUtil.getScreenSize(hostContext);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// The window's x offset is set to zero and its y offset to the second value from
		// ScreenUtil.getScreenSize.
		lp.x = 0;
		lp.y = res[1];
		dialog.getWindow().setAttributes(lp);
		return dialog;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onResume() {
		super.onResume();
		// deal with the back action
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						if (listener != null) {
							listener.onCancel();
						}
						break;
					default:
						break;
					}
				}
				return false;
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Resources are fetched after attach because setupViews turns the stored color ids into
		// colors through them.
		resources = getResources();
		setupViews();
	}

	private void setupViews() {
		titleView = (TextView) dialogView.findViewById(R.id.dialog_title);
		contentView = (TextView) dialogView.findViewById(R.id.dialog_content);
		leftButton = (TextView) dialogView.findViewById(R.id.dialog_bottom_left_btn);
		rightButton = (TextView) dialogView.findViewById(R.id.dialog_bottom_right_btn);
		dividerView = dialogView.findViewById(R.id.left_right_line);

		titleView.setText(title);
		if (titleColor != 0) {
			titleView.setTextColor(resources.getColor(titleColor));
		}
		// The plain string is shown whenever StringUtil.isEmpty(content) is false.
		if (StringUtil.isEmpty(content)) {
			contentView.setText(contentSpannable);
		} else {
			contentView.setText(content);
		}
		if (contentColor != 0) {
			contentView.setTextColor(resources.getColor(contentColor));
		}
		leftButton.setText(leftText);
		if (leftColor != 0) {
			leftButton.setTextColor(resources.getColor(leftColor));
		}
		rightButton.setText(rightText);
		if (rightColor != 0) {
			rightButton.setTextColor(resources.getColor(rightColor));
		}
		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onLeftClick();
				}
				dismiss();
			}
		});
		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onRightClick();
				}
				dismiss();

			}
		});
		
		// Hiding either button also hides the divider between them.
		if(rightHidden){
			rightButton.setVisibility(View.GONE);
			dividerView.setVisibility(View.GONE);
		}
		if(leftHidden){
			leftButton.setVisibility(View.GONE);
			dividerView.setVisibility(View.GONE);
		}

	}

	/**
	 * Returns this for chaining. The listener is read only on clicks, on back and on dismiss, so
	 * it can be set before show().
	 */
	public ConfirmDialogFragment setListener(ConfirmListener listener) {
		this.listener = listener;
		return this;
	}

	/**
	 * 设置标题内容
	 */
	public void setTitle(String title, int color) {
		this.title = title;
		// A color of 0 leaves any color set earlier in place; the other color setters follow the
		// same rule.
		if (color != 0) {
			titleColor = color;
		}
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * 设置提示内容
	 */
	public void setContent(String content, int color) {
		this.content = content;
		if (color != 0) {
			contentColor = color;
		}
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * 设置左边按钮
	 */
	public void setLeftButton(String leftText, int color) {
		this.leftText = leftText;
		if (color != 0) {
			leftColor = color;
		}
	}

	public void setLeftButton(String leftText) {
		this.leftText = leftText;
	}

	/**
	 * 设置右边按钮
	 */
	public void setRightButton(String rightText, int color) {
		this.rightText = rightText;
		if (color != 0) {
			rightColor = color;
		}
	}

	public void setRightButton(String rightText) {
		this.rightText = rightText;
	}

	public void hideRightButton() {
		rightHidden = true;
	}

	public interface ConfirmListener {

		public void onRightClick();
		public void onLeftClick();
		public void onCancel();
	}

	@Override
	public void show(FragmentManager fragmentManager, String tag) {
		// Adds the dialog with no container view, so it appears in its own window, and commits
		// even after the host has saved its state.
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.add(this, tag);
		ft.commitAllowingStateLoss();
	}

	@Override
	public void dismiss() {
		// Dismisses with state loss allowed, so a click that arrives after the host has saved its
		// state does not throw.
		super.dismissAllowingStateLoss();
	}

}
