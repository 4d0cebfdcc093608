/*
 * A two-button dialog fragment that callers set up with chained setters and then show. onAttach
 * keeps the context, onCreate reads the isNeedDim argument, onCreateDialog inflates the layout and
 * picks a dim or no-dim style, onActivityCreated puts the stored values into the views, and
 * onStart fixes the window size. The setter values live only in fields, not in the arguments
 * Bundle, so a fragment that the system recreates comes back without them. show and dismiss use
 * the variants that tolerate state loss, so they also work after the activity has saved its state.
 */
package com.obdera.chinaacc.ebook.app.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtil;

public class ConfirmDialogFragment extends DialogFragment {
	private View rootView;
	private TextView titleView;
	private TextView contentView;
	private TextView leftButton;

	private TextView rightButton;
	private View dividerView;

	private String title;
	private SpannableString spannableContent;
	private String leftText;

	private String rightText;
	private int titleColor;
	private int leftColor;
	private int rightColor;

	private Context context;

	public interface OnButtonClickListener {
		void onConfirm();

		void onCancel();
	}

	private OnButtonClickListener listener;

	private Resources resources;

	private String content;

	/** 底部按钮相关 */
	private boolean hideLeftButton;
	private boolean hideRightButton;

	/**
	 * Defaults to a dimmed background. The only way to turn the dim off is the isNeedDim argument
	 * read in onCreate.
	 */
	private boolean needDim = true;

	public ConfirmDialogFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar);

		if (getArguments() != null)
			needDim = getArguments().getBoolean("isNeedDim", true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.context = activity;
	}

	@Override
	public void onStart() {
		super.onStart();
		// resources is set in onActivityCreated, which runs before onStart, so it is non-null
		// here.
		int width = resources.getDimensionPixelOffset(R.dimen.base_dialog_widht);
		int height = resources.getDimensionPixelOffset(R.dimen.base_dialog_height);
		Logger.log("Dialog", width + "," + height);
		getDialog().getWindow().setLayout(width, height);
		// The transparent window background lets the layout's own background show at the fixed
		// dialog size.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Inflated here rather than in onCreateView, because onActivityCreated looks up the child
		// views from rootView.
		rootView = View.inflate(context, R.layout.fragment_base_dialog, null);

		Dialog dialog = null;
		if (needDim) {
			dialog = new Dialog(context, R.style.base_dialog_style);
		} else {
			dialog = new Dialog(context, R.style.base_dialog_no_dim_style);
		}

		dialog.setContentView(rootView);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		resources = getResources();

		titleView = (TextView) rootView.findViewById(R.id.dialog_title);
		contentView = (TextView) rootView.findViewById(R.id.dialog_content);
		leftButton = (TextView) rootView.findViewById(R.id.dialog_bottom_left_btn);
		rightButton = (TextView) rootView.findViewById(R.id.dialog_bottom_right_btn);
		dividerView = rootView.findViewById(R.id.left_right_line);

		titleView.setText(title);
		// The color fields hold color resource ids resolved through getColor. A value of 0 keeps
		// the layout's color.
		if (titleColor != 0) {
			titleView.setTextColor(resources.getColor(titleColor));
		}

		// The plain string wins. spannableContent is shown only when content is null or empty.
		if (StringUtil.isEmpty(content)) {
			contentView.setText(spannableContent);
		} else {
			contentView.setText(content);
		}

		if (leftColor != 0) {
			leftButton.setTextColor(resources.getColor(leftColor));
		}
		leftButton.setText(leftText);

		if (rightColor != 0) {
			rightButton.setTextColor(resources.getColor(rightColor));
		}
		rightButton.setText(rightText);

		// The left button reports onConfirm and the right one onCancel. Without a listener a
		// click only dismisses the dialog.
		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onConfirm();
				dismiss();
			}
		});
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onCancel();
				dismiss();
			}
		});

		// Hiding either button also hides the divider between them.
		if (hideRightButton) {
			rightButton.setVisibility(View.GONE);
			dividerView.setVisibility(View.GONE);
		}
		if (hideLeftButton) {
			leftButton.setVisibility(View.GONE);
			dividerView.setVisibility(View.GONE);
		}
	}

	public ConfirmDialogFragment setOnButtonClickListener(
			OnButtonClickListener listener) {
		this.listener = listener;
		return this;
	}

	public ConfirmDialogFragment setContent(String content) {
		this.content = content;
		return this;
	}

	public ConfirmDialogFragment setLeftText(String leftText) {
		this.leftText = leftText;
		return this;
	}

	public ConfirmDialogFragment setRightButton(String rightText, int color) {
		this.rightText = rightText;
		// color must be a color resource id, not an ARGB value, because onActivityCreated resolves
		// it with getColor. Passing 0 keeps the previous id.
		if (color != 0) {
			this.rightColor = color;
		}
		return this;
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		FragmentTransaction ft = manager.beginTransaction();
		ft.add(this, tag);
		// commitAllowingStateLoss lets show run after onSaveInstanceState without throwing, at the
		// risk of the add being lost if state is restored.
		ft.commitAllowingStateLoss();
	}

	@Override
	public void dismiss() {
		super.dismissAllowingStateLoss();
	}

}
