/*
 * Shows the analysis of one knowledge point: its name, an HTML description and an importance
 * rating. setPoint displays the given point right away when it already has a description.
 * Otherwise it fetches the description through PointAnalysisRequest, whose callback replaces point
 * and binds the result. The view needs an AppBaseActivity context for its loading dialog.
 */
package com.obdera.chinaacc.ebook.scan.view;

import android.content.Context;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.ui.AppBaseActivity;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.scan.callback.ScanCallback;
import com.obdera.chinaacc.ebook.scan.model.ScanPoint;
import com.obdera.chinaacc.ebook.scan.request.PointAnalysisRequest;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;

/**
 * 扫一扫 单个知识点的解析页面
 */
public class ScanPointView {
	private Context context;
	private AppBaseActivity activity;
	private View rootView;
	/** 知识点名称 */
	private TextView nameText;
	/** 知识点内容解析 */
	private TextView contentText;
	/** 重要程度 */
	private RatingBar ratingBar;
	/** 重要度 */
	private TextView importanceText;
	/** 当前知识点的model */
	private ScanPoint point;

	public View getRootView() {
		return rootView;
	}

	/** 解析知识点的请求 */
	private PointAnalysisRequest pointLoader;

	/** 加载知识点回调 */
	private ScanCallback loadCallback = new ScanCallback() {

		@Override
		public void onMessage(Message msg) {
			// The dialog is dismissed first because setPoint shows it before every request.
			activity.dismissLoadingDialog();

			switch (msg.what) {
			// 成功
			case 0:
				// The fetched model replaces the one passed to setPoint, so later bindings use the
				// server copy.
				point = (ScanPoint) msg.obj;
				bindData();
				break;
			case -1:
				// 没数据
				Toast.makeText(context, "没有最新数据！", Toast.LENGTH_SHORT).show();
				break;
			case -2:
				// 网络异常
				Toast.makeText(context, "请求网络异常！", Toast.LENGTH_SHORT).show();
				break;
			}

		}
	};

	public ScanPointView(Context context) {
		super();
		this.context = context;
		// The cast fails unless the context is an AppBaseActivity, which provides the loading
		// dialog.
		activity = (AppBaseActivity) this.context;
		initView();
	}

	/** 初始化控件 */
	private void initView() {
		rootView = LayoutInflater.from(context).inflate(R.layout.view_scan_point_analysis, null);
		nameText = (TextView) rootView.findViewById(R.id.scan_point_name_txt);
		contentText = (TextView) rootView.findViewById(R.id.scan_point_content_txt);
		importanceText = (TextView) rootView.findViewById(R.id.point_importance_content);
		ratingBar = (RatingBar) rootView.findViewById(R.id.point_importance_bar);
	}

	/** 设置知识点分析的model */
	public void setPoint(ScanPoint p) {
		// A null point is ignored, and whatever is currently displayed stays.
		if (p != null) {
			point = p;
			// 加载知识点数据
			if (StringUtil.isEmpty(p.getDescribe()) || "null".equals(p.getDescribe().toLowerCase())) {
				if (NetworkUtil.isNetworkAvailable(context)) {
					activity.showLoadingDialog(R.string.data_loading);
					// One request object is reused, and setPoint hands it the new point before
					// each execute.
					if (pointLoader == null) {
						pointLoader = new PointAnalysisRequest(loadCallback);
					}
					pointLoader.setPoint(p);
					pointLoader.execute();
				} else {
					AppUtils.showToast(context, R.drawable.tips_warning, R.string.please_online_fault);
				}
			} else {
				// 显示知识点的数据
				bindData();
			}

		}
	}

	/** 绑定知识点分析的数据 */
	private void bindData() {
		// 1.显示知识点名称
		nameText.setText(point.getPointName());

		// 2.显示知识点内容
		String html;
		String content = point.getDescribe();
		// The same missing-description test applies here, so a "null" text renders as empty
		// instead of appearing literally.
		if (StringUtil.isEmpty(content) || "null".equals(point.getDescribe().toLowerCase())) {
			html = "";
		} else {
			html = content;
		}
		contentText.setText(Html.fromHtml(html));

		// 3.显示知识点重要度
		String str = "";
		float ratingNum = 0.0f;
		// Levels of 5 or more all map to five stars; for example, level 7 gives 5.0. Level 0 or a
		// negative level reuses the level-1 text but shows zero stars.
		if (point.getPointLevel() >= 5) {
			str = "该知识点属于高频重要考点，请务必掌握";
			ratingNum = 5.0f;
		} else if (point.getPointLevel() == 4) {
			str = "该知识点属于重要考点，请务必提高重视";
			ratingNum = 4.0f;
		} else if (point.getPointLevel() == 3) {
			str = "该知识点属于较重要考点，请多加巩固";
			ratingNum = 3.0f;
		} else if (point.getPointLevel() == 2) {
			str = "该知识点属于常规考点，请侧重掌握";
			ratingNum = 2.0f;
		} else if (point.getPointLevel() == 1) {
			str = "该知识点属于一般考点，请侧重加以理解";
			ratingNum = 1.0f;
		} else {
			str = "该知识点属于一般考点，请侧重加以理解";
			ratingNum = 0.0f;
		}
		importanceText.setText(str);
		ratingBar.setRating(ratingNum);
	}
}
