/*
 * A delete confirmation dialog whose content is built in code: title, divider, message, divider,
 * then a confirm and cancel button row. The content view is created in onCreate, so getContentView
 * returns null until the dialog has been created. Cancel only dismisses the dialog; callers attach
 * confirm handling and change texts through the public fields of the view getContentView returns.
 */
package com.obdera.chinaacc.ebook.app.util;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.frame.widget.BaseDialog;
import com.obdera.frame.widget.BaseLinearLayout;

public class DeleteConfirmDialog extends BaseDialog {

	private DeleteConfirmDialog.DeleteConfirmView view;

	public DeleteConfirmDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		view = new DeleteConfirmView(getContext());
		setContentView(view);

		int screenWidth = getWindow().getWindowManager().getDefaultDisplay()
				.getWidth();
		// The dialog is four fifths of the display width and centered; a 1080 px display gives
		// 864.
		setWindowParams(screenWidth * 4 / 5, Gravity.CENTER);

		view.cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public DeleteConfirmDialog.DeleteConfirmView getContentView() {
		// Null before onCreate has run.
		return view;
	}

	public class DeleteConfirmView extends BaseLinearLayout {

		public TextView titleView;
		public TextView cancelView;
		public TextView confirmView;
		public TextView messageView;

		public DeleteConfirmView(Context context) {
			super(context);
		}

		@Override
		protected void init(Context context) {
			super.init(context);
			setOrientation(VERTICAL);
			// The order of these calls is the vertical order on screen.
			setBackgroundResource(R.drawable.course_dialog_bg);
			addTitle(context);
			addDivider(context);
			addMessage(context);
			addDivider(context);
			addButtons(context);
		}

		private void addTitle(Context context) {
			titleView = new TextView(context);
			titleView.setGravity(Gravity.CENTER);
			titleView.setTextColor(Color.BLACK);
			titleView.setText("提示");
			titleView.setPadding(0, dip2px(15), 0, dip2px(15));
			LayoutParams params = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.leftMargin = dip2px(25);
			params.rightMargin = dip2px(25);
			titleView.setLayoutParams(params);
			addView(titleView);
		}

		private void addMessage(Context context) {
			messageView = new TextView(context);
			messageView.setGravity(Gravity.CENTER);
			messageView.setTextColor(Color.BLACK);
			messageView.setText("请确认是否删除？");
			messageView.setPadding(0, dip2px(45), 0, dip2px(45));
			LayoutParams params = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.leftMargin = dip2px(25);
			params.rightMargin = dip2px(25);
			messageView.setLayoutParams(params);
			addView(messageView);
		}

		private void addDivider(Context context) {
			View view = new View(context);
			view.setBackgroundColor(Color.parseColor("#C8C8C8"));
			// The divider height is one raw pixel, not a dip value.
			view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
					1));
			addView(view);
		}

		protected void addButtons(Context context) {
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(HORIZONTAL);

			confirmView = new TextView(context);
			confirmView.setGravity(Gravity.CENTER);
			confirmView.setTextColor(Color.parseColor("#000000"));
			confirmView.setText("确认");
			confirmView.setPadding(0, dip2px(12), 0, dip2px(12));
			// Weight 1 on both confirm and cancel splits the row into equal halves.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
			confirmView.setLayoutParams(params);

			cancelView = new TextView(context);
			cancelView.setGravity(Gravity.CENTER);
			cancelView.setTextColor(Color.parseColor("#000000"));
			cancelView.setText("取消");
			cancelView.setPadding(0, dip2px(12), 0, dip2px(12));
			params = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
			cancelView.setLayoutParams(params);

			View view = new View(context);
			view.setBackgroundColor(Color.parseColor("#DEDEDE"));
			// A one-pixel vertical separator, 50 dip tall, between the two buttons.
			view.setLayoutParams(new LayoutParams(1, dip2px(50)));

			layout.addView(confirmView);
			layout.addView(view);
			layout.addView(cancelView);
			addView(layout);
		}

	}

}
