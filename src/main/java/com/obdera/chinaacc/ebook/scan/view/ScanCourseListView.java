/*
 * Shows the courses found for one knowledge point and handles playing them. loadCourses sends a
 * list request, and the shared loadCallback fills the adapter when the response comes back. A
 * click goes through showBuyDialog. That method either plays the video straight away or first
 * shows a free-view or purchase dialog. Choosing to watch calls checkAccess, whose video-URL
 * response comes back to the same callback. That response replaces selectedCourse and opens
 * PlayController. pointId, courseType and sortType are kept so that reload can repeat the last
 * query.
 */
package com.obdera.chinaacc.ebook.scan.view;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.statistics.UserStatistics;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.ui.AppBaseActivity;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.scan.adapter.ScanCourseAdapter;
import com.obdera.chinaacc.ebook.scan.callback.ScanCallback;
import com.obdera.chinaacc.ebook.scan.model.ScanCware;
import com.obdera.chinaacc.ebook.scan.model.ScanCwareGroup;
import com.obdera.chinaacc.ebook.scan.player.PlayController;
import com.obdera.chinaacc.ebook.scan.player.entity.MediaItem;
import com.obdera.chinaacc.ebook.scan.request.CourseRequest;
import com.obdera.chinaacc.ebook.scan.request.ScanVideoUrlRequest;
import com.obdera.chinaacc.ebook.scan.ui.ScanBuyCourseActivity;
import com.obdera.chinaacc.ebook.view.animation.AnimationType;
import com.obdera.chinaacc.ebook.view.animation.MessageDialog;
import com.obdera.frame.config.ConfigManager;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.TimeUtil;

import java.util.Date;
import java.util.List;

public class ScanCourseListView {

	private View rootView;
	private TextView countText;
	private ListView courseListView;

	public View getView() {
		return rootView;
	}

	private AppBaseActivity activity;
	private Context context;
	private String pointId, courseType, sortType;
	private CourseRequest courseLoader;
	private ScanVideoUrlRequest accessLoader;
	private ScanCourseAdapter courseAdapter;
	/**
	 * Holds the last course-list response. Its cware list is stored in courses, whose order must
	 * match the adapter rows, because clicks and checkAccess index it by list position.
	 */
	private ScanCwareGroup courseResult;
	private List<ScanCware> courses;

	/**
	 * Set when a row is clicked, then replaced by the object from the video-URL response before
	 * the player opens.
	 */
	private ScanCware selectedCourse;

	public ScanCourseListView(Context context) {
		super();
		this.context = context;
		// The context must be an AppBaseActivity; otherwise this cast throws, because the loading
		// dialog is shown through it.
		this.activity = (AppBaseActivity) context;
		initViews();
		initListeners();
	}

	private void initViews() {
		rootView = LayoutInflater.from(context).inflate(
				R.layout.view_scan_course_list, null);
		countText = (TextView) rootView.findViewById(R.id.scan_course_count_txt);
		courseListView = (ListView) rootView
				.findViewById(R.id.scan_course_listView);

	}

	// 设置listener
	private void initListeners() {
		courseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectedCourse = courses.get(position);
				if (selectedCourse.isBuy()) {
					// 11 is a marker for a bought course: showBuyDialog skips the dialog for it
					// and goes straight to checkAccess. Unbought courses pass the stored free-view
					// count instead.
					showBuyDialog(11, position); // 已购买
				} else {
					showBuyDialog( AppPreferences.getInstance().getScanCourseVideoCount(),
							position); // 未购买
				}
			}
		});
	}

	/**
	 * 加载知识点的课程
	 * 
	 * @param pointId
	 */
	public void loadCourses(String pointId, String courseType, String sortType) {
		// A missing or empty pointId only shows a zero count. No request is sent, and the previous
		// query fields are left unchanged.
		if(pointId==null||pointId.length()==0){
			countText.setText("共找到0个相关的知识点课程");
			return;
		}
		this.pointId = pointId;
		this.courseType = courseType;
		this.sortType = sortType;
		if (NetworkUtil.isNetworkAvailable(context)) {
			// A request is sent only while courseLoader is null, so repeated calls do nothing
			// until reload clears it.
			if (courseLoader == null) {
				// 显示loading
				activity.showLoadingDialog(R.string.data_loading);
				courseLoader = new CourseRequest(loadCallback);
				courseLoader.setParams(pointId, courseType, sortType);
				courseLoader.request();
			}
		} else {
			AppUtils.showToast(context, R.drawable.tips_warning,
					R.string.please_online_fault);
		}
	}

	/**
	 * 重新从网络加载数据
	 */
	public void reload() {
		// Clearing the loader lets the guard in loadCourses pass again, so the last query is
		// re-sent.
		courseLoader = null;
		loadCourses(pointId, courseType, sortType);
	}

	// 加载数据
	private ScanCallback loadCallback = new ScanCallback() {
		@Override
		public void onMessage(Message msg) {
			// Dismissed for every message, because both the list request and the video-URL request
			// show the same loading dialog.
			activity.dismissLoadingDialog();
			switch (msg.what) {
			case 0: // 请求成功
				// arg1 tells the two requests apart: 1000 is the course list and 10001 is the
				// video URL.
				if (1000 == msg.arg1) { // 课程列表
					courseResult = (ScanCwareGroup) msg.obj;
					courses = courseResult.getCwares();
					showCourseCount();
				} else if (10001 == msg.arg1) { // 视频地址
					// The buy flag is taken from the clicked item and copied onto the response
					// object, so the statistics call and the later checks use the same value.
					boolean isBuy = selectedCourse.isBuy();
					selectedCourse = (ScanCware) msg.obj;
					selectedCourse.setBuy(isBuy);
					// 日志检测
					try {
						UserStatistics.recordCourseClick(
								AppPreferences.getInstance().getUid(),
								String.valueOf(selectedCourse.getInnerCwareID()),
								String.valueOf(selectedCourse.getVideoID()),
								isBuy,
								String.valueOf(TimeUtil
										.parseSeconds(selectedCourse
												.getTimeStart())),
								selectedCourse.getVideoUrl());
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (isBuy) {
						openSelectedCourse(); // 播放商品
					} else {
						// 未购买的也播放
						openSelectedCourse();
					}
				}
				break;
			case 100: // 免费看课次数已用完
				// Free views are used up, so the dialog is shown again with count 0, which makes
				// it single-button.
				showBuyDialog(0, courses.indexOf(selectedCourse));
				break;
			case -1: // 无数据
				countText.setText("共找到0个相关的知识点课程");
				Toast.makeText(context, "没有最新数据！", Toast.LENGTH_SHORT).show();
				break;
			case -2: // 网络异常
				countText.setText("共找到0个相关的知识点课程");
				Toast.makeText(context, "请求网络异常！", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * 显示知识点数量
	 */
	private void showCourseCount() {
		// The count shown comes from getIndex on the response, not from the size of the list.
		countText.setText("共找到" + courseResult.getIndex() + "个相关的知识点课程");
		showCourseList();
	}

	/**
	 * 显示课程列表
	 */
	private void showCourseList() {
		// The adapter is created on the first response only; later responses swap its data and
		// refresh it.
		if (courseAdapter == null) {
			courseAdapter = new ScanCourseAdapter(courses, context);
			courseListView.setAdapter(courseAdapter);
		} else {
			courseAdapter.setCourses(courses);
			courseAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 打开已选的课程
	 */
	private void openSelectedCourse() {
		if (selectedCourse != null) {
			openPlayer();
		}
	}

	/**
	 * 打开课程
	 */
	private void openPlayer() {

		MediaItem video = new MediaItem();
		// Builds the member API base, then the course's video URL, then a query with an empty sid
		// and the current formatted time.
		video.setPath(AppConfig.getMemberApi()
				+ selectedCourse.getVideoUrl() + "?sid=&time="
				+ DateUtils.formatDateTime(new Date()));
		video.setTitle(selectedCourse.getVideoName());
		video.setUrl(String.valueOf(selectedCourse.getVideoID()));
		Logger.debug("openPlayer", "scanCware " + selectedCourse.toString());
		// 播放前记忆播放点
		try {
			// Stores the start point in milliseconds, keyed by video ID, before the player starts;
			// for example, a parsed 90 seconds is saved as 90000. Parse failures are only logged.
			AppPreferences.getInstance().putInt(
					String.valueOf(selectedCourse.getVideoID()),
					TimeUtil.parseSeconds(selectedCourse.getTimeStart())
							* 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}

		Intent intent = new Intent(context, PlayController.class);
		intent.putExtra("video", video);
		context.startActivity(intent);

	}

	/**
	 * 检查剩余课程次数
	 * 
	 * @param remainCount
	 *            剩余课程次数
	 */
	private void showBuyDialog(int remainCount, final int position) {
		String info = "";
		boolean cancel = false;
		// Order matters here. For example, 10 shows the first-time text, 3 shows the
		// remaining-three text, and 0 or less shows the used-up text and sets cancel so only one
		// button appears. 11 falls through to the last branch.
		if (remainCount == 10) { // 首次点击
			info = "您可以免费观看10个视频讲解，购买后可享受更多";
		} else if (remainCount > 0 && remainCount <= 10) {
			info = "尊敬的学员您好！<br>您还可以免费观看" + remainCount + "个视频讲解，购买后将可以享受全部课程服务";
		} else if (remainCount <= 0) {
			info = "尊敬的学员您好！<br>您已用完免费看课服务，购买后将可以享受全部课程服务";
			cancel = true;
		} else if (remainCount == 11) { // 点击购买的课程
			checkAccess(position);
			return;
		}
		// The dialog is fetched through getInstance. Each button listener fetches it again the
		// same way to dismiss it.
		MessageDialog.getInstance(context)
				.setBackgroundRes(R.drawable.dialog_bg)
				.setTitleText("播放视频课程")
				.setTitleColor("#000000")
				.setMessage(info)
				.setMessageColor("#000000")
				.setIcon(context.getResources().getDrawable(R.drawable.notify_dialog))
				.setOutsideTouchCancel(true)
				.setAnimDuration(500)
				.setAnimType(AnimationType.SlideBottom)
				.setButton1Text("免费看课")
				.setButton2Text("立即购买")
				.setButton3Text("立即购买")
				.setSingleButton(cancel)
				.setButton1Listener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						MessageDialog.getInstance(context).dismiss();
						checkAccess(position);
					}
				})
				.setButton2Listener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openCourseCenter(context);
						MessageDialog.getInstance(context).dismiss();

					}
				})
				.setButton3Listener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openCourseCenter(context);
						MessageDialog.getInstance(context).dismiss();

					}
				}).show();
	}

	// 打开课程中心
	private void openCourseCenter(Context context) {
		// The course-center page URL is read from the SELECT_COURSE_INDEX configuration property
		// and passed to ScanBuyCourseActivity.
		String courseIndexUrl = ConfigManager.getInstance().getProperties()
				.getProperty("SELECT_COURSE_INDEX");
		Intent i = new Intent(context, ScanBuyCourseActivity.class);
		i.putExtra("url", courseIndexUrl);
		i.putExtra("title", "选课中心");
		context.startActivity(i);
	}


	/**
	 * 检查是否有权限播放
	 */
	private void checkAccess(int position) {
		// The URL request object is created once and reused for every click. Its answer arrives in
		// loadCallback with arg1 10001.
		if (accessLoader == null) {
			accessLoader = new ScanVideoUrlRequest(loadCallback);
		}

		// 显示loading
		activity.showLoadingDialog(R.string.data_loading);
		// position indexes courses, which must still hold the list that was current when the row
		// was clicked.
		accessLoader.setVideoInfo(courses.get(position));
		accessLoader.requestVideoUrl();

	}

}
