/*
 * Collects feedback text and an optional contact, checks them, and sends them with FeedbackSender.
 * A confirm tap submits the feedback and then hides the keyboard. Back taps and the back key
 * finish with a slide animation.
 */
package com.obdera.chinaacc.ebook.app.ui;

import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.frame.analysis.FeedbackSender;
import com.obdera.frame.model.Feedback;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;

/**
 * 意见反馈 *
 * 
 */

@SuppressWarnings("unused")
public class FeedbackActivity extends AppBaseActivity implements
		View.OnClickListener {
	private FeedbackActivity activity;
	private Button confirmButton; // 确认按钮
	private EditText ideaEdit; // 提交内容
	private EditText phoneEdit; // 联系方式
	private String content;
	private String contactPhone;
	private ImageView backButton; // 返回
	private TextView titleText; // 标题

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// showTitle needs titleText to be assigned by initViews before this point; otherwise it
		// throws NullPointerException.
		super.onCreate(savedInstanceState);
		activity = this;
		showTitle();
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.setting_feedback_layout);
	}

	@Override
	protected void initData() {
	}

	@Override
	protected void initViews() {
		confirmButton = (Button) findViewById(R.id.confirm_btn);
		ideaEdit = (EditText) findViewById(R.id.ideaEditText);
		phoneEdit = (EditText) findViewById(R.id.phoneEditText);
		backButton = (ImageView) findViewById(R.id.head_left);
		titleText = (TextView) findViewById(R.id.head_title);
	}

	public void showTitle() {
		titleText.setText(R.string.feedback);
	}

	@Override
	protected void initListeners() {
		confirmButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
	}

	@Override
	protected void loadData() {
	}

	/**
	 * Unlike AboutActivity, clicks are not passed on to the superclass.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.confirm_btn:// 确认
			submitFeedback();
			hideKeyboard(v.getWindowToken());
			break;
		case R.id.head_left:// 返回
			this.finish();
			activity.overridePendingTransition(R.anim.activity_anim,
					R.anim.activity_right_in);
			break;
		default:
			break;
		}
	}

	/**
	 * 提交反馈信息
	 */
	private void submitFeedback() {
		// Checks run in order: network, empty text, more than 300 characters, fewer than 6. All
		// lengths are measured after trimming. Because emptiness is checked first, blank input
		// gets the empty warning rather than the too-short one. For example, "hello" (5
		// characters) shows content_few, while a 6-character text is sent.
		boolean checkNet = NetworkUtil.isNetworkAvailable(context);
		if (checkNet) {
			content = ideaEdit.getText().toString().trim();
			contactPhone = phoneEdit.getText().toString().trim();
			int lengthInput = content.length();
			if (!StringUtil.isNotEmpty(content)) {
				AppUtils.showToast(context, R.drawable.tips_warning,
						R.string.feedback_warning);
			} else if (300 < lengthInput) {
				AppUtils.showToast(context, R.drawable.tips_warning,
						R.string.content_more);
			} else if (6 > lengthInput) {
				AppUtils.showToast(context, R.drawable.tips_warning,
						R.string.content_few);
			} else {
				// A blank contact is sent as an empty string.
				if (StringUtil.isEmpty(contactPhone)) {
					new FeedbackSender(context).send(new Feedback(content, ""));
				} else {
					new FeedbackSender(context).send(new Feedback(content, contactPhone));
				}
			}
		} else {
			AppUtils.showToast(context, R.drawable.tips_warning,
					R.string.please_check_network);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 返回键
			this.finish();
			activity.overridePendingTransition(R.anim.activity_anim,
					R.anim.activity_right_in);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 隐藏软键盘
	 * 
	 * @param token
	 */
	private void hideKeyboard(IBinder token) {
		// A null token means there is no window to hide the keyboard from, so nothing is done.
		// HIDE_NOT_ALWAYS leaves a keyboard that the user opened explicitly.
		if (token != null) {
			InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(token,
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

}
