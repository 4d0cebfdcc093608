/*
 * Searches knowledge points by a typed or spoken keyword and opens the result screen with what the
 * server returns. A keyword of 2 to 20 characters is sent through ScanCourseRequest, whose
 * callback dismisses the loading dialog and, on success, starts SearchPointResultActivity with the
 * result and the keyword. Voice input uses the iFlytek SpeechRecognizer created in onCreate:
 * startVoiceInput clears the box and starts listening, and recognizerListener appends each
 * recognized piece to the box while a bottom dialog shows the listening or retry state. A text
 * watcher swaps the voice button for the clear and search buttons whenever the box holds text. A
 * first-use overlay highlights the voice button.
 */
package com.obdera.chinaacc.ebook.scan.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.ui.AppBaseActivity;
import com.obdera.chinaacc.ebook.app.util.EventTracker;
import com.obdera.chinaacc.ebook.app.util.ScreenUtil;
import com.obdera.frame.widget.TipToast;
import com.obdera.chinaacc.ebook.exam.view.GrayRelativeLayout;
import com.obdera.chinaacc.ebook.scan.callback.ScanCallback;
import com.obdera.chinaacc.ebook.scan.model.ScanResult;
import com.obdera.chinaacc.ebook.scan.request.ScanCourseRequest;
import com.obdera.chinaacc.ebook.scan.util.VoiceResultParser;
import com.obdera.frame.log.Logger;
import com.obdera.frame.net.NetworkUtil;
import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;

public class SearchPointActivity extends AppBaseActivity {

	/**
	 * 标题文字
	 */
	private TextView titleText;
	/**
	 * 标题左侧的btn，返回
	 */
	private ImageView titleLeft;
	/**
	 * 搜索内容输入框
	 */
	private EditText searchInput;
	/**
	 * 语音输入按钮
	 */
	private ImageButton voiceButton;
	/**
	 * 文本清空按钮
	 */
	private ImageButton clearButton;
	/**
	 * 搜索按钮
	 */
	private ImageButton searchButton;

	/**
	 * 搜索结果-请求
	 */
	private ScanCourseRequest searchRequest;

	/**
	 * 科大讯飞，语音听写对象
	 */
	private SpeechRecognizer mIat;
	private Dialog voiceDialog;
	private TextView voiceTitle, voiceNotices, voiceCancelButton;
	/**
	 * 动画图片容器
	 */
	private FrameLayout voiceImageContainer;
	/**
	 * 识别失败时的图片
	 */
	private ImageView voiceErrorImage;
	private LinearLayout rootView;

	/**
	 * 输入的关键字,搜素知识点
	 */
	private String keyword;

	/**
	 * 当前页码
	 */
	private int pageIndex = 0;
	/**
	 * Used as one regex character class, so replaceAll deletes every character it matches from
	 * recognized text before that text reaches the input box.
	 */
	private String filterChars = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……& amp;*（）——+|{}【】‘；：”“’。，、？|-]";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 语音配置对象初始化
		mIat = SpeechRecognizer
				.createRecognizer(SearchPointActivity.this, initListener);
		configureSpeech();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_search_point);
	}

	@Override
	protected void initData() {

	}

	@Override
	protected void initViews() {
		searchInput = (EditText) findViewById(R.id.search_point_name);
		voiceButton = (ImageButton) findViewById(R.id.search_point_voice);
		clearButton = (ImageButton) findViewById(R.id.search_content_clear);
		searchButton = (ImageButton) findViewById(R.id.search_point_btn);

		titleText = (TextView) findViewById(R.id.search_title_mid);
		titleLeft = (ImageView) findViewById(R.id.search_title_left);
		rootView = (LinearLayout) findViewById(R.id.root_view);
		initTitle();
	}

	/**
	 * 语音识别结果回调
	 */
	private RecognizerListener recognizerListener = new RecognizerListener() {
		@Override
		public void onVolumeChanged(int volume) {
		}

		@Override
		public void onResult(final RecognizerResult result, boolean isLast) {
			// Called once per recognized segment; each segment is appended rather than replacing
			// the text, so the box builds up the whole utterance, and the cursor moves to the end
			// after each append. The dialog closes only on the segment flagged as last.
			String text = VoiceResultParser.parseResult(result
					.getResultString());
			String replacing = text.replaceAll(filterChars, "");

			searchInput.append(replacing);
			searchInput.setSelection(searchInput.length());
			Logger.info("RecognizerListener", text);
			if (isLast) {
				if (voiceDialog != null) {
					voiceDialog.dismiss();
				}
			}
		}

		@Override
		public void onError(SpeechError error) {
			// showVoiceDialog assigns voiceDialog and its child views together, so a non-null
			// dialog means these views are set. The dialog switches to its retry state, where
			// tapping the error image calls startVoiceInput again.
			if (voiceDialog != null) {
				voiceTitle.setText("没有听清哦");
				voiceNotices.setText("点击话筒重试");
				voiceImageContainer.setVisibility(View.GONE);
				voiceErrorImage.setVisibility(View.VISIBLE);
			}
			Logger.error("RecognizerListener", error.getPlainDescription(true));
		}

		@Override
		public void onEndOfSpeech() {
			Logger.info("RecognizerListener", "结束说话");
		}

		@Override
		public void onBeginOfSpeech() {
			Logger.info("RecognizerListener", "开始说话");
		}

		@Override
		public void onEvent(int arg0, int arg1, int arg2, Bundle arg3) {
		}
	};

	@Override
	protected void initListeners() {
		voiceButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		searchInput.addTextChangedListener(textWatcher);

		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// The event is tracked for every editor action, but only IME_ACTION_SEARCH starts
				// a search; returning false for other actions leaves them to default handling.
				EventTracker.trackSjFbsSs(context);
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search();
					handled = true;
				}
				return handled;
			}
		});

		voiceButton.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// The listener removes itself first so the guide is added at most once,
						// and it runs after layout so the button's size and screen position are
						// real values.
						SearchPointActivity.this.voiceButton
								.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
						if (AppPreferences.getInstance().isFbxFirst()) {
							addVoiceGuide();
						}
					}
				});

	}

	/**
	 * 添加语音输入的引导界面
	 */
	@SuppressLint("NewApi")
	private void addVoiceGuide() {
		Rect outRect = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
		// The top of the visible frame serves as the status bar height; subtracting it turns
		// screen coordinates into coordinates inside the area the overlay covers. Example: an 80
		// px button at screen (600, 200) with a 50 px status bar gives cx 640 and cy 190.
		int statusBarHeight = outRect.top;
		int[] location = new int[2];
		voiceButton.getLocationOnScreen(location);
		int cx = location[0] + voiceButton.getWidth() / 2;
		int cy = location[1] + voiceButton.getHeight() / 2 - statusBarHeight;
		// Radius is half the button width plus 3 dp; with an 80 px button at 420 dpi that is 40 +
		// 8 = 48 px.
		int r = voiceButton.getWidth() / 2 + dp2px(this, 3);
		final GrayRelativeLayout grayLayout = new GrayRelativeLayout(this);
		grayLayout.setHighlightCircle(cx, cy, r);
		grayLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ViewGroup) rootView.getParent()).removeView(grayLayout);
				AppPreferences.getInstance().setFbxFirst(false);
			}
		});
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -1);
		ImageView guideText = new ImageView(context);
		guideText.setBackgroundResource(R.drawable.guide_text_yyss);
		RelativeLayout.LayoutParams guideTextParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		guideTextParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		guideTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// densityDpi / 160 below is integer division, so the scale is truncated. At 480 dpi it is
		// 3, making the top margin cy + 30 and the right margin 150 px; at 240 dpi it is 1, giving
		// cy + 10 and 50.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// 竖直方向偏移量
		guideTextParams.topMargin = cy + (dm.densityDpi / 160) * 10;
		// 水平方向偏移量
		guideTextParams.rightMargin = (dm.densityDpi / 160) * 50;
		grayLayout.addView(guideText, guideTextParams);
		((ViewGroup) rootView.getParent()).addView(grayLayout, lp);
	}

	@Override
	protected void loadData() {
	}

	@Override
	protected void afterInit() {
	}

	/**
	 * 设置标题
	 */
	@SuppressLint("NewApi")
	private void initTitle() {
		Resources res = this.getResources();
		titleText.setText("蜂博士");
		titleText.setTextColor(res.getColor(R.color.black));
		titleLeft.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.search_title_left:
			finish();
			break;
		case R.id.search_point_voice:
			startVoiceInput();
			break;
		case R.id.search_content_clear:
			searchInput.setText("");
			break;
		case R.id.search_point_btn:
			search();
			break;
		default:
			break;
		}
	}

	// ------------------------搜索知识点------------------------
	/**
	 * 搜索点击事件，加载对话框，请求网络，根据返回结果跳转页面
	 */
	private void search() {
		// 检查网络，如果网络不可用，给出提示
		if (!NetworkUtil.isNetworkAvailable(context)) {
			TipToast.show(context, R.drawable.tips_warning,
					R.string.please_online_fault);

		} else {
			// The length limits count characters of the raw text, spaces included: "a" is rejected
			// as too short and any 21-character entry as too long.
			keyword = searchInput.getText().toString();
			if (keyword.length() > 20) {
				Toast.makeText(this, "您搜素的知识点名称过长", Toast.LENGTH_SHORT)
						.show();
			} else if (keyword.length() < 2) {
				Toast.makeText(this, "您搜素的知识点名称过短", Toast.LENGTH_SHORT)
						.show();
			} else {
				showLoadingDialog(R.string.data_loading);
				// One request object serves every search; setPointAndRow replaces its keyword
				// before each call.
				if (searchRequest == null) {
					searchRequest = new ScanCourseRequest(searchCallback);
				}
				// pageIndex is never changed in this class, so every request passes 1.
				searchRequest.setPointAndRow(keyword, pageIndex + 1);
				searchRequest.requestCoursePoints();
			}
		}
	}

	private ScanCallback searchCallback = new ScanCallback() {
		@Override
		public void onMessage(Message m) {
			// The loading dialog closes before the code is examined, so it also closes for codes
			// this switch ignores. -1 reports no data, -2 reports a network failure, and 0 carries
			// the ScanResult in m.obj.
			dismissLoadingDialog();
			switch (m.what) {
			case -1:
				Toast.makeText(SearchPointActivity.this, "没有最新数据！",
						Toast.LENGTH_SHORT).show();
				break;
			case -2:
				Toast.makeText(SearchPointActivity.this, "请求网络异常！",
						Toast.LENGTH_SHORT).show();
				break;
			case 0:
				ScanResult searchPointResult = (ScanResult) m.obj;
				Intent intent = new Intent(SearchPointActivity.this,
						SearchPointResultActivity.class);
				Bundle extras = new Bundle();
				extras.putSerializable("searchPointResult", searchPointResult);
				extras.putString("searchPointName", keyword);
				intent.putExtras(extras);
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	};

	// ----------------------以下是语音搜索知识点相关-----------------

	/**
	 * 开始 语音输入
	 */
	private void startVoiceInput() {
		if (NetworkUtil.isNetworkAvailable(context)) {
			// Clearing the box also fires the text watcher, which brings back the voice button;
			// recognized text is later appended to this empty box.
			searchInput.setText(null);// 清空显示内容
			speechCode = mIat.startListening(recognizerListener);
			// The dialog appears only if listening actually started; otherwise the code returned
			// by startListening is shown in a toast.
			if (speechCode != ErrorCode.SUCCESS) {
				Toast.makeText(this, "听写失败,错误码：" + speechCode,
						Toast.LENGTH_SHORT).show();
			} else {
				showVoiceDialog();
			}
		} else {
			Toast.makeText(this, "网络未连接，请检查网络.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 科大讯飞 初始化监听器
	 */
	private InitListener initListener = new InitListener() {
		@Override
		public void onInit(int code) {
			Log.d(logTag, "SpeechRecognizer init() code = " + code);
			if (code != ErrorCode.SUCCESS) {
				Toast.makeText(SearchPointActivity.this,
						"初始化失败,错误码：" + code, Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * 科大讯飞，语音听写配置函数
	 */
	public void configureSpeech() {
		// 清空参数
		mIat.setParameter("params", null);
		// 设置语言
		mIat.setParameter("language", "zh_cn");
		// 设置语言区域
		mIat.setParameter("accent", "mandarin");
		// 设置语音前端点 ms
		mIat.setParameter("vad_bos", "4000");
		// 设置语音后端点 ms
		mIat.setParameter("vad_eos", "1000");
		// 设置标点符号
		mIat.setParameter("asr_ptt", "1");
		// 声音保存的路径
		mIat.setParameter("asr_audio_path", Environment
				.getExternalStorageDirectory().toString()
				+ "/iflytek/wavaudio.pcm");
	}

	/**
	 * 输入框内容变化监听，监听输入框是否为空
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Reads the box itself rather than s; an empty box shows only the voice button, and
			// any text shows the clear and search buttons instead.
			if (searchInput.getText().length() > 0) {
				voiceButton.setVisibility(View.GONE);
				clearButton.setVisibility(View.VISIBLE);
				searchButton.setVisibility(View.VISIBLE);
			} else {
				voiceButton.setVisibility(View.VISIBLE);
				clearButton.setVisibility(View.GONE);
				searchButton.setVisibility(View.GONE);
			}
		}
	};
	int speechCode = 0;

	/**
	 * 显示对话框提示
	 */
	private void showVoiceDialog() {
		// The dialog and its views are built only once. The texts and images below are reset on
		// every show because onError switches them to the retry state.
		if (voiceDialog == null) {
			voiceDialog = new Dialog(this, R.style.dialog);
			// 设置View的布局
			View view = this.getLayoutInflater().inflate(
					R.layout.view_dialog_voice_layout, null);
			voiceDialog.setContentView(view);

			voiceTitle = (TextView) view.findViewById(R.id.voice_search_title);
			voiceNotices = (TextView) view
					.findViewById(R.id.voice_search_notices);
			voiceImageContainer = (FrameLayout) view
					.findViewById(R.id.voice_search_img);
			voiceErrorImage = (ImageView) view
					.findViewById(R.id.voice_search_img_error);
			voiceErrorImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startVoiceInput();
				}
			});
			voiceCancelButton = (TextView) view.findViewById(R.id.voice_cancel);
			voiceCancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The session is stopped and cancelled before the dialog closes, so no later
					// result is appended.
					mIat.stopListening();
					mIat.cancel();
					voiceDialog.dismiss();
				}
			});

			// 设置对话框的宽度为屏幕宽度
			WindowManager.LayoutParams attrs = voiceDialog.getWindow().getAttributes();
			attrs.width = ScreenUtil.getScreenSize(context)[0];
			voiceDialog.getWindow().setGravity(Gravity.BOTTOM);
			voiceDialog.getWindow().setAttributes(attrs);
		}

		voiceTitle.setText("请说话");
		voiceNotices.setText("试试念出\"会计的概念与目标\"");
		voiceImageContainer.setVisibility(View.VISIBLE);
		voiceErrorImage.setVisibility(View.GONE);

		voiceDialog.show();
	}

	public int dp2px(Context context, float dipValue) {
		// Converts dp to pixels as dp × densityDpi / 160, adding 0.5 before the int cast to round
		// to nearest: 3 dp at 420 dpi is 7.875, plus 0.5 gives 8.375, which becomes 8.
		final float scale = context.getResources().getDisplayMetrics().densityDpi;
		return (int) (dipValue * scale / 160 + 0.5f);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Any running session is cancelled before the recognizer is destroyed.
		mIat.cancel();
		mIat.destroy();
	}

}
