/*
 * Shows HTML content from the intent's content extra in a zoomable ExamScaleImageView, with
 * buttons to close, zoom in and zoom out. The view is given handler, and a message with what 1 on
 * it finishes the activity; scale changes call back into refreshRoot, which redraws the root
 * layout. onDestroy removes pending messages so none reaches a finished activity.
 */
package com.obdera.chinaacc.ebook.exam.ui;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.ui.AppBaseActivity;
import com.obdera.chinaacc.ebook.exam.view.ExamScaleImageView;

/**
 * 作用：缩放查看图片
 */
public class ShowImageActivity extends AppBaseActivity implements
		ExamScaleImageView.OnScaleChangedListener {
	private ExamScaleImageView scaleImageView;
	private ImageView closeButton, enlargeButton, narrowButton;
	private RelativeLayout rootLayout;
	private String content;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

	@Override
	protected void initData() {
		super.initData();
		content = getIntent().getStringExtra("content");
	}

	@Override
	protected void initLayout() {
		super.initLayout();
		setContentView(R.layout.activity_show_image);
	}

	@SuppressLint("NewApi")
	@Override
	protected void initViews() {
		super.initViews();
		rootLayout = (RelativeLayout) findViewById(R.id.root);
		scaleImageView = (ExamScaleImageView) findViewById(R.id.show_image_wv);
        scaleImageView.setHandler(handler);

		WebSettings webSettings = scaleImageView.getSettings();

		webSettings.setBuiltInZoomControls(true);
		// 设置出现缩放工具
		webSettings.setSupportZoom(true);
		// setDisplayZoomControls exists only from API 11, hence the version check and the NewApi
		// suppression; there pinch zoom stays on while the on-screen controls are hidden.
		if (Build.VERSION.SDK_INT >= 11) {
			webSettings.setDisplayZoomControls(false);
		}
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
		closeButton = (ImageView) findViewById(R.id.close_image_btn);
		enlargeButton = (ImageView) findViewById(R.id.enlarge_image_btn);
		narrowButton = (ImageView) findViewById(R.id.narrow_image_btn);
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		// The activity itself is the click listener; onClick routes by view id.
		closeButton.setOnClickListener(this);
		enlargeButton.setOnClickListener(this);
		narrowButton.setOnClickListener(this);

		scaleImageView.setScaleChangedListener(this);
	}

	@Override
	protected void loadData() {
		// The content extra is rendered as HTML text in the web view, not opened as an image file.
		super.loadData();
		// 载入图片
		scaleImageView.loadDataWithBaseURL("", content, "text/html", "UTF-8", "");
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
	public void onClick(View v) {
		// super.onClick runs first for any shared handling; ids not listed fall through with no
		// action.
		super.onClick(v);
		switch (v.getId()) {
		// 关闭按钮
		case R.id.close_image_btn:
			finish();
			break;
		// 放大按钮
		case R.id.enlarge_image_btn:
			// 放大图片
			scaleImageView.zoomIn();
			break;
		// 缩小按钮
		case R.id.narrow_image_btn:
			// 缩小图片
			scaleImageView.zoomOut();
			break;
		}

	}

	@Override
	public void refreshRoot() {
		// Invalidating the root forces a redraw so the surrounding layout matches the new scale.
		rootLayout.invalidate();
	}

}
