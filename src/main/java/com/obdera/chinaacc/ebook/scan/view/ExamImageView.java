/*
 * Wraps a WebView that shows exam question HTML inside an inflated layout. A clicker overlay and a
 * "more detail" text both open ShowImageActivity with the stored content. loadData passes HTML
 * straight to the WebView, while setContent keeps text separately for the larger view, so that
 * activity only sees what setContent was given. When the WebView reports a new picture whose
 * scaled content height exceeds 180 dp, its height is capped at 180 dp and the more-detail text is
 * shown.
 */
package com.obdera.chinaacc.ebook.scan.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.util.ScreenUtil;
import com.obdera.chinaacc.ebook.exam.ui.ShowImageActivity;
import com.obdera.frame.log.Logger;

/**
 * 题库 试题内容webview
 */
@SuppressLint("NewApi")
public class ExamImageView extends LinearLayout {

	
	private WebView webView;
	private View clickerView;// 用于点击查看大图
	private String content;// 保存试题内容，用于查看大图
	private TextView moreDetailView;
	private Paint paint;
	private Rect clipRect;
	private int maxHeight=0;
	
	
	public ExamImageView(Context context) {
		super(context);
		init();
	}

	public ExamImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ExamImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}


	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
	}
	/**
	 * 初始化操作
	 */
	private void init() {
		paint=new Paint();
		paint.setColor(getContext().getResources().getColor(R.color.c_0099ff));
		clipRect=new Rect();
		// findViews must run before bindListeners and before the settings calls, because both use
		// the child views it looks up.
		findViews();
		bindListeners();
		setBackgroundResource(android.R.color.transparent);
		WebSettings settings = webView.getSettings();
		settings.setSaveFormData(false);
		settings.setSavePassword(false);
		settings.setSupportZoom(false);
		settings.setLoadWithOverviewMode(true);
	}

	/**
	 * 绑定事件
	 */
	private void bindListeners() {
		clickerView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openImage();
			}
		});
		moreDetailView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openImage();
			}
		});
		webView.setPictureListener(new WebView.PictureListener() {
			@Override
			public void onNewPicture(WebView view, Picture picture) {
				Logger.log("onNewPicture", webView.getContentHeight() + "");
				// getContentHeight is in CSS pixels, so it is multiplied by the scale before being
				// compared with 180 dp converted to pixels. For example, a height of 150 at scale
				// 1.5 gives 225 px, which is over the 180 px limit at density 1, so the view gets
				// capped.
				if (webView.getContentHeight() * webView.getScale() > ScreenUtil.dip2px(getContext(),180)) {
					// The params class has to match the WebView's parent in the inflated layout,
					// because a parent only accepts layout params of its own kind.
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ScreenUtil.dip2px(getContext(),180));
					webView.setLayoutParams(layoutParams);
					webView.invalidate();
					moreDetailView.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	/**
	 * 打开显示图片的activity
	 */
	private void openImage(){
		Intent intent = new Intent(getContext(), ShowImageActivity.class);
		intent.putExtra("content", content);
		getContext().startActivity(intent);
	}

	private void findViews() {
		View contentView = LayoutInflater.from(getContext()).inflate(
				R.layout.view_exam_image_view, null);
		// Inflating with a null root drops the root's layout params from the XML, so addView gives
		// the content this LinearLayout's default params instead.
		addView(contentView);
		webView = (WebView) contentView
				.findViewById(R.id.exam_image_view_webview);
		clickerView = contentView.findViewById(R.id.exam_image_view_clicker);
		moreDetailView = (TextView) contentView.findViewById(R.id.more_detail_clicker);

	}
	
	public void loadData(String baseUrl, String data, String mimeType,String encoding, String historyUrl){
		webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}

	/**
	 * 设置WebView的初始缩放比例
	 */
	public void setInitialScale(int size) {
		webView.setInitialScale(size);
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The rectangle is painted after super.onDraw, so it sits on top of the background.
		canvas.drawRect(clipRect, paint);
	}
}
