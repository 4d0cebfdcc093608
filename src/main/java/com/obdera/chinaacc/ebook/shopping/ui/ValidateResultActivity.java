/*
 * Shows the result of a book card validation passed in the intent. Code "1" means success;
 * anything else, including a missing code, means failure, and the msg extra is shown. One button
 * serves both outcomes: on success it opens the shelf in MainActivity and closes this screen, on
 * failure it only closes. The header back arrow acts like the system back key, with a slide-out
 * transition.
 */
package com.obdera.chinaacc.ebook.shopping.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.frame.activity.BaseActivity;
import com.obdera.frame.activity.BaseApplication;

/**
 * 图书卡验证结果 界面
 * 
 */
public class ValidateResultActivity extends BaseActivity {

	private ImageView iconView;
	private TextView titleView;
	private TextView descView;
	private Button retryButton;
	private boolean success;
	private String code;

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_validate_result);
	}

	@Override
	protected void initData() {
	}

	@Override
	protected void initViews() {
		iconView = (ImageView) findViewById(R.id.iv_validate_icon);
		titleView = (TextView) findViewById(R.id.tv_validate_desc1);
		descView = (TextView) findViewById(R.id.tv_validate_desc2);
		retryButton = (Button) findViewById(R.id.btn_retry);
		Intent intent = getIntent();
		String msg = intent.getStringExtra("msg");
		code = intent.getStringExtra("code");
		// Calling equals on the literal keeps a null code from throwing; a missing code simply
		// counts as failure.
		success = "1".equals(code);
		showResult(success, msg);
		View backBtn = findViewById(R.id.head_left);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
				// Set after onBackPressed so the closing screen slides out to the right.
				currentActivity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		TextView title = (TextView) findViewById(R.id.head_title);
		title.setText("图书卡验证");
	}

	@Override
	protected void initListeners() {
		retryButton.setOnClickListener(this);
	}

	@Override
	protected void loadData() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_retry:
			if (success) {
				goToShelf();
			} else {
				// On failure the screen just closes, returning to the screen that started it so
				// the card can be entered again.
				this.finish();
			}
			break;
		}
		super.onClick(v);
	}

	/**
	 * 跳转到书架
	 */
	private void goToShelf() {
		Intent gotoShelf = new Intent(currentActivity, MainActivity.class);
		gotoShelf.putExtra("target_name", 1);
		gotoShelf.putExtra("1", 0);
		startActivity(gotoShelf);
		// Finishing after startActivity takes the result screen off the back stack, so going back
		// from the shelf does not return here.
		finish();
	}

	/**
	 * 显示验证结果
	 */
	private void showResult(boolean success, String msg) {
		if (success) {
			iconView.setImageResource(R.drawable.verify_success);
			titleView.setText("验证成功");
			descView.setText("图书已经添加到书架中");
			retryButton.setText("去书架");
		} else {
			iconView.setImageResource(R.drawable.verify_fault);
			titleView.setText("验证失败");
			// The failure text is the msg extra exactly as received.
			descView.setText(msg);
			retryButton.setText("重试");
		}
	}

	@Override
	protected void release() {
	}

	@Override
	protected void onDestroy() {
		// Also removes this screen from the application's activity manager.
		super.onDestroy();
		((BaseApplication) getApplication()).getActivityManager().removeActivity(this);
	}
}
