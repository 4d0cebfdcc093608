/*
 * Shows the question-and-answer list for a scanned question or knowledge point, or a no-data panel
 * with an ask button. setScanData stores the scan target and requests the first page. faqCallback
 * merges the results, records the support status, and inflates either the list stub or the no-data
 * stub. Ask taps, "ask again" taps on rows and load-more are all routed by the shared status
 * field: 1 opens CommonFaqAskActivity, 2 shows the buy-course dialog, and any other value first
 * asks the server through CheckSupportRequest, whose askCallback updates status and askType. The
 * view must be built with an AppBaseActivity context before setScanData is called.
 */
package com.obdera.chinaacc.ebook.scan.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.ui.AppBaseActivity;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.scan.adapter.FaqAdapter;
import com.obdera.chinaacc.ebook.scan.callback.ScanCallback;
import com.obdera.chinaacc.ebook.scan.model.ScanContent;
import com.obdera.chinaacc.ebook.scan.model.ScanFaq;
import com.obdera.chinaacc.ebook.scan.model.ScanPoint;
import com.obdera.chinaacc.ebook.scan.model.ScanQuestion;
import com.obdera.chinaacc.ebook.scan.request.CheckSupportRequest;
import com.obdera.chinaacc.ebook.scan.request.FaqListRequest;
import com.obdera.chinaacc.ebook.scan.ui.CommonFaqAskActivity;
import com.obdera.chinaacc.ebook.scan.ui.ScanBuyCourseActivity;
import com.obdera.chinaacc.ebook.view.animation.AnimationType;
import com.obdera.chinaacc.ebook.view.animation.MessageDialog;
import com.obdera.chinaacc.ebook.view.xlist.XListView;
import com.obdera.frame.config.ConfigManager;
import com.obdera.frame.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 扫一扫 章节或者考点的习题答疑页面
 */
public class ScanFaqView implements FaqAdapter.AskListener, XListView.OnRefreshLoadListener {
	private Context context;
	private AppBaseActivity activity;
	private View rootView;
	/** 没有数据的样式控件 */
	private ViewStub noDataStub;
	/** 无数据样式中发起提问按钮 */
	private Button noFaqAskButton;
	/** 列表样式控件 */
	private ViewStub listStub;
	/** 列表样式下的点击控件 */
	private TextView loadMoreText;
	private LinearLayout clickLayout;
	/** 列表控件 */
	private XListView listView;
	/** 列表适配器 */
	private FaqAdapter adapter;
	/** 列表的数据源 */
	private List<ScanFaq> faqList;
	/** 列表父布局，用来比较列表高度 */
	private RelativeLayout listRoot;
	/** 习题答题数据源加载线程 */
	FaqListRequest faqLoader;
	/** 支持答疑状态的加载器 */
	CheckSupportRequest statusLoader;
	/** 开始扫描的全部解析结果的model */
	private ScanContent scanResult;
	/** 支持答疑的状态 1支持答疑 2不支持答疑 */
	private int status;
	/** 习题答疑加载回调 */
	private ScanCallback faqCallback = new ScanCallback() {

		@Override
		public void onMessage(Message msg) {
			// Both spinners are stopped before the result is examined, so a refresh or load-more
			// never stays spinning whatever the outcome. listView is still null until the list is
			// shown for the first time.
			if (listView != null) {
				listView.stopRefresh();
				listView.stopLoadMore();
			}
			switch (msg.what) {
			// 成功
			case 0:
				List<ScanFaq> tempFaqs = (List<ScanFaq>) msg.obj;
				// (1=支持答疑2=不支持答疑) 1支持习题答疑
				status = msg.arg1;
				if (tempFaqs != null && tempFaqs.size() > 0) {
					addFaqs(tempFaqs);
					// The next request starts after the items already held. For example, 10 items
					// held gives pageIndex 11, and loadFaqs then sends 11 and 21 as the range
					// bounds.
					pageIndex = faqList.size() + 1;
					showList();
				} else {
					// 如果没数据也提示，只有答疑按钮
					showNoData();
				}
				activity.dismissLoadingDialog();

				break;
			// 没数据
			case -1:
				// 网络异常
			case -2:
				// Both failure codes fall back to the no-data panel, which still offers the ask
				// button.
				showNoData();
				activity.dismissLoadingDialog();
				break;
			}
		}
	};
	/** 请求的起始位置 **/
	private int pageIndex = 1;
	/** 每页请求的数据量 */
	private int pageSize = 10;
	/** 是否测量过高度 */
	private boolean heightMeasured = false;
	/** 题目的correctCount或知识点的boardId */
	private String askType;
	/** 扫描得到的题目 */
	private ScanQuestion question;
	/** 扫描得到的知识点数据 */
	private ScanPoint scanPoint;

	/** 发起提问/答疑的点击事件 */
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// 无数据状态下的发起答疑
			case R.id.no_faq_ask:
				onAskClicked();
				break;
			// 列表下方的点击控件
			case R.id.click_loadmore:
				// The tappable prompt below a short list is the buy offer, not a real load-more.
				showBuyDialog("用户您好，购买课程后将可以免费获得高质量答疑服务");
				break;
			}
		}
	};

	/** 如果是点击再次答疑，设置被再次答疑的faq */
	private void openAgainAsk(ScanFaq faq) {
		// 再次答疑时，先定义askOrAgainAsk参数
		Bundle bundle = new Bundle();
		// A question takes precedence over a point; with neither set, no screen opens. faqType 3
		// marks a question and 4 marks a point. askOrAgainAsk "1" together with scanFaq identifies
		// the answer being followed up.
		if (question != null) {
			bundle.putSerializable("scanQuestion", question);
			// 0是答疑 1是再次答疑
			bundle.putString("askOrAgainAsk", "1");
			// 设置解析结果
			bundle.putSerializable("scanResult", scanResult);
			// 设置作业类型
			bundle.putString("faqType", "3");
			// 设置被再次答疑的faq
			bundle.putSerializable("scanFaq", faq);
			// 打开发起答疑界面
			startAskActivity(bundle);
		} else if (scanPoint != null) {
			bundle.putSerializable("scanPoint", scanPoint);
			bundle.putString("askOrAgainAsk", "1");
			bundle.putSerializable("scanResult", scanResult);
			bundle.putSerializable("scanFaq", faq);
			// 设置作业类型
			bundle.putString("faqType", "4");
			// 打开发起答疑界面
			startAskActivity(bundle);
		}
	}

	/** 打开答疑/答疑发布界面 */
	private void startAskActivity(Bundle bundle) {
		Intent i = new Intent(context, CommonFaqAskActivity.class);
		// The whole bundle travels as the single extra "value", and the ask screen is started for
		// a result with request code 1.
		i.putExtra("value", bundle);
		activity.startActivityForResult(i, 1);
	}

	/** 点击提问按钮，如果当前是支持答疑就直接提问，否则就检查是否支持提问 */
	public void onAskClicked() {
		// Status 1 with askType "0" means asking is supported but no board id is known yet. The
		// support check therefore runs first to fetch one, and askCallback then opens the ask
		// screen.
		if (status == 1) {
			if ("0".equals(askType)) {
				loadAskStatus(askType);
			} else {
				openFirstAsk();
			}
		} else if (status == 2) {
			// Status 2 means asking is not supported, so only the buy offer is shown.
			showBuyDialog("用户您好，购买课程后将可以免费获得高质量答疑服务");
		} else {
			// 状态未知时重新检查是否支持答疑
			loadAskStatus(askType);
		}
	}

	/** 如果是第一次提问，跳到提问界面 */
	private void openFirstAsk() {
		// 第一次答疑时，先定义askOrAgainAsk参数
		Bundle bundle = new Bundle();
		// Same bundle as openAgainAsk, but with askOrAgainAsk "0" and no faq attached.
		if (question != null) {
			bundle.putSerializable("scanQuestion", question);
			// 0是答疑 1是再次答疑
			bundle.putString("askOrAgainAsk", "0");
			// 设置解析结果
			bundle.putSerializable("scanResult", scanResult);
			// 设置作业类型
			bundle.putString("faqType", "3");
			startAskActivity(bundle);
		} else if (scanPoint != null) {
			bundle.putSerializable("scanPoint", scanPoint);
			bundle.putString("askOrAgainAsk", "0");
			bundle.putSerializable("scanResult", scanResult);
			// 设置作业类型
			bundle.putString("faqType", "4");
			startAskActivity(bundle);
		}
	}

	/**
	 * 通过question或知识点显示界面
	 */
	public void setScanData(ScanQuestion question, ScanPoint point, ScanContent result) {
		this.scanResult = result;
		if (question != null) {
			this.question = question;
			// askType holds the target id as text: the question's correctCount or the point's
			// boardId. For example, a boardId of 0 gives "0", which onAskClicked treats as not yet
			// known.
			askType = question.getCorrectCount() + "";
		} else if (point != null) {
			scanPoint = point;
			askType = point.getBoardId() + "";
		}
		// loadFaqs uses context and activity, so this only works on an instance built with the
		// Context constructor.
		loadFaqs();
	}

	/**
	 * Leaves context, activity and rootView null, so only the other constructor gives a usable
	 * view.
	 */
	public ScanFaqView() {
	}

	public ScanFaqView(Context context) {
		super();
		this.context = context;
		// The cast fails unless the context is an AppBaseActivity, which supplies the loading
		// dialog used throughout.
		activity = (AppBaseActivity) this.context;
		initView();
	}

	/** 初始化控件 */
	private void initView() {
		// Inflated without a parent. The list and no-data panels stay as ViewStubs until a result
		// arrives.
		rootView = LayoutInflater.from(context).inflate(R.layout.view_scan_faq_list, null);
	}

	public View getRootView() {
		return rootView;
	}

	/** 加载习题答疑数据 */
	private void loadFaqs() {
		if (NetworkUtil.isNetworkAvailable(context)) {
			// A request runs only when no loader is held, so callers that want a new page set
			// faqLoader to null first, as onRefresh and onLoadMore do. The loader is not cleared
			// when the response arrives.
			if (faqLoader == null) {
				activity.showLoadingDialog(R.string.data_loading);
				// 请求 0是章节习题，1是积累习题
				if (question != null) {
					// Type "0" sends the question and "1" sends the point. The range runs from
					// pageIndex to pageIndex + pageSize, for example 1 to 11 on the first page.
					faqLoader = new FaqListRequest(context, "0", question, null, pageIndex + "", pageIndex + pageSize
							+ "", faqCallback);
				} else if (scanPoint != null) {
					faqLoader = new FaqListRequest(context, "1", null, scanPoint, pageIndex + "", pageIndex + pageSize
							+ "", faqCallback);
				}
				faqLoader.request();
			}
		} else {
			AppUtils.showToast(context, R.drawable.tips_warning, R.string.please_online_fault);
		}
	}

	/** 重新加载答疑列表 */
	public void reloadFaqs() {
		// Clearing the flag makes the next layout measure the item heights against the container
		// again.
		heightMeasured = false;
		onRefresh();
	}

	/** 显示提示没有数据 */
	private void showNoData() {
		// The null check on noDataStub means the inflation runs once; later calls do nothing.
		if (rootView != null && noDataStub == null) {
			rootView.setBackgroundColor(context.getResources().getColor(R.color.white));
			noDataStub = (ViewStub) rootView.findViewById(R.id.scan_faq_list_nodata);
			noDataStub.inflate();
			noFaqAskButton = (Button) rootView.findViewById(R.id.no_faq_ask);
			noFaqAskButton.setOnClickListener(clickListener);
		}
	}

	/** 显示习题答疑列表，加载数据源 */
	private void showList() {
		// The widgets are wired only on the first call, but every call rebinds the adapter.
		// Pull-up loading starts disabled and is enabled later by bindAdapter or updateLoadMore.
		if (rootView != null && listView == null) {
			rootView.setBackgroundColor(context.getResources().getColor(R.color.scan_public_bg_color));
			listStub = (ViewStub) rootView.findViewById(R.id.scan_faq_list);
			listStub.inflate();
			// The id used for the stub is looked up again after inflation to reach the XListView.
			listView = (XListView) rootView.findViewById(R.id.scan_faq_list);
			listRoot = (RelativeLayout) rootView.findViewById(R.id.list_scan_list_root);
			loadMoreText = (TextView) rootView.findViewById(R.id.click_loadmore);
			clickLayout = (LinearLayout) rootView.findViewById(R.id.click_ll);
			loadMoreText.setOnClickListener(clickListener);
			listView.setOnRefreshLoadListener(this);
			listView.setPullRefreshEnable(true);
			listView.setPullLoadEnable(false);
		}
		bindAdapter();
	}

	/** 更新加载更多的显示状态 */
	public void updateLoadMore(ListView listView) {
		// 获取listview的适配器
		ListAdapter listAdapter = listView.getAdapter();
		// Measurement runs once per cycle; heightMeasured is reset only by reloadFaqs.
		if (listAdapter == null || heightMeasured) {
			return;
		}

		// 计算出所有子条目的高度和
		int totalHeight = 0;
		// Each row is built and measured with unspecified width and height, so the sum is the
		// natural height of all rows regardless of the screen space available.
		for (int i = 0; i < listAdapter.getCount(); i++) {
			// listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			// 计算子项View 的宽高
			listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			// 统计所有子项的总高度
			totalHeight += listItem.getMeasuredHeight();
			Log.w("HEIGHT" + i, String.valueOf(totalHeight));
		}

		// Example: three rows of 120 px total 360, which is below an 800 px container, so the buy
		// prompt row appears and pull-up is disabled. Rows taller than the container enable
		// pull-up instead, where onLoadMore shows the buy dialog.
		if (totalHeight < listRoot.getHeight()) {
			clickLayout.setVisibility(View.VISIBLE);
			this.listView.setPullLoadEnable(false);
		} else {
			this.listView.setPullLoadEnable(true);
		}
		heightMeasured = true;
	}

	/** 列表显示 */
	private void bindAdapter() {
		// More than 10 items, that is more than one page, enables pull-up load-more.
		if (faqList.size() > 10) {
			listView.setPullLoadEnable(true);
		}
		// The adapter is created once; later calls pass it the merged list through setFaqs.
		if (adapter == null) {
			adapter = new FaqAdapter(context, faqList);
			listView.setAdapter(adapter);
			adapter.setAskListener(this);
		} else {
			adapter.setFaqs(faqList);
		}
		// A height of 0 means the container is not laid out yet, so measurement waits for a global
		// layout pass. The listener stays registered, and heightMeasured skips repeated passes.
		// Measurement only applies when asking is unsupported (status 2).
		if (listRoot.getHeight() == 0) {
			listRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					if (status == 2) {
						updateLoadMore(listView);
					}
				}
			});
		} else {
			if (status == 2) {
				updateLoadMore(listView);
			}
		}

	}

	/** 点击再次答疑 */
	@Override
	public void onAskClick(ScanFaq faq) {
		// Follow-ups are blocked only for status 2; status 1 or an unknown status opens the ask
		// screen directly.
		if (status == 2) {
			showBuyDialog("用户您好，购买课程后将可以免费获得高质量答疑服务");
		} else {
			openAgainAsk(faq);
		}
	}

	/** 下拉刷新 */
	@Override
	public void onRefresh() {
		// Restarts from the first range. faqList is not cleared, so refreshed items merge with
		// those already held, and pageIndex is recomputed from the list size on success.
		pageIndex = 1;
		faqLoader = null;
		loadFaqs();
	}

	/** 加载更多，不支持答疑时弹出购课对话框 */
	@Override
	public void onLoadMore() {
		// No request is sent in this branch, so load-more has to be stopped here; otherwise the
		// footer keeps loading.
		if (status == 2) {
			showBuyDialog("用户您好，购买课程后将可以免费获得高质量答疑服务");
			listView.stopLoadMore();
		} else {
			faqLoader = null;
			loadFaqs();
		}
	}

	/** 显示购课对话框 */
	private void showBuyDialog(String msg) {
		// MessageDialog is obtained through getInstance(context), and both button listeners
		// dismiss it through the same call.
		MessageDialog.getInstance(context).setBackgroundRes(R.drawable.dialog_bg).setTitleText("购买课程")
				.setTitleColor("#000000").setMessage(msg)
				.setMessageColor("#000000")
				.setIcon(context.getResources().getDrawable(R.drawable.notify_dialog)).setOutsideTouchCancel(true)
				.setAnimDuration(500).setAnimType(AnimationType.SlideBottom).setButton1Text("免费看课")
				.setButton2Text("立即购买").setButton1Text("取消").setButton1Listener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						MessageDialog.getInstance(context).dismiss();
					}
				}).setButton2Listener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						MessageDialog.getInstance(context).dismiss();
						// 跳转选课中心
						Intent intent = new Intent(context, ScanBuyCourseActivity.class);
						// The course-selection URL comes from the SELECT_COURSE_INDEX
						// configuration property.
						intent.putExtra("url", ConfigManager.getInstance().getProperties().getProperty("SELECT_COURSE_INDEX"));
						intent.putExtra("title", "选课中心");
						activity.startActivityForResult(intent, 1);
					}
				}).show();
	}

	/** 加载支持答疑的状态 */
	private void loadAskStatus(String pointId) {
		// The first argument receives askType. The point's own id is sent only when a point is the
		// target.
		if (NetworkUtil.isNetworkAvailable(context)) {
			activity.showLoadingDialog(R.string.data_loading);
			if (scanPoint != null) {
				statusLoader = new CheckSupportRequest(context, pointId, scanPoint.getPointId(), askCallback);
			} else {
				statusLoader = new CheckSupportRequest(context, pointId, null, askCallback);
			}
			statusLoader.execute();
		} else {
			AppUtils.showToast(context, R.drawable.tips_warning, R.string.please_online_fault);
		}

	}

	/** 支持答疑的状态回调 */
	private ScanCallback askCallback = new ScanCallback() {

		@Override
		public void onMessage(Message msg) {
			// The loading dialog is closed first because every outcome ends here.
			activity.dismissLoadingDialog();

			switch (msg.what) {
			// 成功
			case 0:
				String s = (String) msg.obj;
				// status keeps the parsed value, so later ask taps use it without running another
				// check.
				status = Integer.parseInt(s);
				if (String.valueOf(1).equals(s)) {
					// 如果是第一次答疑需要把ID付给他
					if ("0".equals(askType)) {
						// msg.arg1 代表boardId
						String boardId = msg.arg1 + "";
						// The returned board id is stored on the question (its correctCount) or
						// on the point.
						if (question != null) {
							// Storing the returned id on the model and in askType means the next
							// onAskClicked with status 1 opens the ask screen without checking
							// again.
							question.setCorrectCount(msg.arg1);
						} else {
							scanPoint.setBoardId(boardId);
						}
						askType = boardId;
					}
					// 弹出提问界面
					openFirstAsk();
				} else if (String.valueOf(2).equals(s)) {
					showBuyDialog("用户您好，购买课程后将可以免费获得高质量答疑服务");
				}
				break;
			// A network failure and an empty result both fall back to the buy dialog.
			case -2:
				// 网络异常
				showBuyDialog("用户您好，购买课程后将可以免费获得高质量答疑服务");
				break;
			case -1:
				// 没数据
				showBuyDialog("用户您好，购买课程后将可以免费获得高质量答疑服务");
				break;
			}
		}
	};

	/** 合并从服务器获取的数据 */
	private void addFaqs(List<ScanFaq> faqs) {
		// Created lazily on the first successful page, so bindAdapter only runs once the list
		// exists.
		if (faqList == null) {
			faqList = new ArrayList<ScanFaq>();
		}
		for (ScanFaq faq : faqs) {
			// Duplicates are skipped through ScanFaq.equals, so a refresh that returns rows
			// already held adds nothing.
			if (!faqList.contains(faq)) {
				faqList.add(faq);
			}
		}
	}

}
