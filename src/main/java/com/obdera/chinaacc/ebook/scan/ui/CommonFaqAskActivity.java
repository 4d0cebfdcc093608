/*
 * Collects the text of one question and sends it, choosing the send path from the "faqType" and
 * "askOrAgainAsk" strings in the "value" bundle read by initData. Type "1" questions first pass an
 * online check that fills chapter and section fields into the Faq. They then go through
 * FaqUploader on a worker thread, with results arriving in onResult and a stored draft tracked by
 * question id. Type "2" questions go straight to FaqSubmitter with the Volley uploadListener and
 * errorListener, and the remaining types build a FaqUploadRequest whose outcome arrives in
 * resultListener. initData must run before initViews, because setupQuote reads the Faq, scan
 * models and draft that initData loads.
 */
package com.obdera.chinaacc.ebook.scan.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.app.util.EventTracker;
import com.obdera.chinaacc.ebook.app.util.LoadingDialog;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.exam.data.FaqUploader;
import com.obdera.chinaacc.ebook.exam.data.FaqUploader.UploadCallback;
import com.obdera.chinaacc.ebook.exam.net.CheckQuesIdRequest;
import com.obdera.chinaacc.ebook.exam.ui.answercard.ConfirmDialogFragment;
import com.obdera.chinaacc.ebook.exam.ui.answercard.ConfirmDialogFragment.ConfirmListener;
import com.obdera.chinaacc.ebook.faq.entity.Faq;
import com.obdera.chinaacc.ebook.faq.db.UserFaqDao;
import com.obdera.chinaacc.ebook.faq.util.FaqSubmitter;
import com.obdera.chinaacc.ebook.read.data.ReadRecordDao;
import com.obdera.chinaacc.ebook.scan.callback.ScanCallback;
import com.obdera.chinaacc.ebook.scan.model.ScanContent;
import com.obdera.chinaacc.ebook.scan.model.ScanFaq;
import com.obdera.chinaacc.ebook.scan.model.ScanPoint;
import com.obdera.chinaacc.ebook.scan.model.ScanQuestion;
import com.obdera.chinaacc.ebook.scan.request.FaqUploadRequest;
import com.obdera.frame.activity.BaseActivity;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.NetUtil;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.widget.TipToast;
import com.skin.manager.AppInitializer;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;
import org.jsoup.Jsoup;

/**
 * 通用提问界面
 */
public class CommonFaqAskActivity extends BaseActivity implements UploadCallback {
	private TextView headTitle;
	private TextView headLeftText;
	private TextView headRightText;
	/**
	 * The single input whose text becomes the question content on every send path; a send is
	 * refused while it is empty.
	 */
	private EditText askContent;
	private TextView faqQuote;
	private TextView faqType;
	private RelativeLayout headLayout;

	private ReadRecordDao faqRecord;
	private UserFaqDao faqDao;

	/**
	 * askMode "0" marks a first ask and any other value a re-ask; it changes request flags, draft
	 * deletion and whether finishWithResult sets a result. faqTypeCode "1" is a plain question,
	 * "2" e-book text, "3" a scanned question, and initData treats any other value as a scanned
	 * knowledge point.
	 */
	private String askMode, faqTypeCode;
	/**
	 * True while a stored draft exists for the question; it is recomputed after every type "1"
	 * send and forced true before a retry.
	 */
	private boolean hasDraft;
	private Faq draftFaq;
	private Faq faq;
	private UserFaqDao draftDao;
	private FaqUploader faqSubmitter;
	/**
	 * Holds the stored draft's row id rather than answer text, and is passed to uploadFaq
	 * alongside hasDraft.
	 */
	private String answerText;
	/**
	 * Set by ContentWatcher once the user types over a loaded draft; when true, saveAndSend
	 * updates that draft instead of uploading a new question.
	 */
	private boolean draftEdited;
	private ScanPoint scanPoint;
	private ScanQuestion scanQuestion;
	/**
	 * Scan types start from an empty ScanFaq that a first ask fills; a re-ask replaces it with the
	 * one from the bundle.
	 */
	private ScanFaq scanFaq;
	private ScanContent scanResult;

	/**
	 * Receives FaqUploadRequest outcomes for scan types: what 0 is success, -2 a network failure
	 * and 1 a server message in obj; any other code only dismisses the loading dialog.
	 */
	private ScanCallback resultListener = new ScanCallback() {

		@Override
		public void onMessage(Message message) {
			try {
				hideLoading();
				switch (message.what) {
				case 0:
					Toast.makeText(context, "提交成功", 0).show();
					hideKeyboard(askContent);
					// The finish runs 500 ms later through handler; onDestroy removes pending
					// callbacks, so a destroy in between drops it.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							finish();
						}
					}, 500);
					break;
				case -2:
					Toast.makeText(context, "网络异常 提交失败 请稍后重试 ", 0).show();
					break;
				case 1:

					Toast.makeText(context, message.obj.toString(), 0).show();
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};
	FaqUploadRequest submitTask;
	/**
	 * Created lazily by the first showLoading call and reused for later sends.
	 */
	LoadingDialog loadingDialog;

	/**
	 * Handles the server reply for type "2" submissions. A "code" of "1" means accepted, and
	 * anything else, including a missing code, is a failure; both paths end the activity through
	 * finishWithResult.
	 */
	Listener<Map<String, Object>> uploadListener = new Listener<Map<String, Object>>() {
		@Override
		public void onResponse(Map<String, Object> map) {
			String code = (String) map.get("code");
			hideLoading();
			String msg = (String) map.get("msg");
			Logger.info(tag, "upload faq fail. the reponse msg is " + msg);
			if (code != null && code.equals("1")) {
				AppUtils.showToast(getApplicationContext(), R.drawable.icon_send_success, R.string.exam_ask_question_commit_success);
				String time = (String) map.get("createTime");
				String topicID = (String) map.get("topicID");
				String faqID = (String) map.get("faqID");
				// 提交成功，更新草稿数据,并完成activity
				faq.setAnswerDate(faq.getBookName());
				// On success the faq gets the server's faqID, topicID and isDraft "0", and its row
				// is then updated by matching the submit date, which the code keeps in bookName.
				faq.setBookId(faqID);
				faq.setTopicId(topicID);
				faq.setIsDraft(0 + "");
				new UserFaqDao().updateBySubmitDate(faq);
				finishWithResult(0);
			} else {
				// 如果草稿提交失败,判断是否需要删除草稿
				if (("0").equals(askMode)) {
					// For first asks a failed upload leaves no draft: the read record actions tied
					// to the faq's oid are removed, then the faq row by rowId, or by submit date
					// when rowId is empty.
					faqRecord = new ReadRecordDao();
					faqDao = new UserFaqDao();
					faqRecord.deleteActionsByOid(faq.getOid());
					// 当问题ID不为空时，根据问题Id删除草稿
					if (StringUtil.isNotEmpty(faq.getRowId())) {
						faqDao.deleteByRowId(faq.getRowId());
					} else {
						faqDao.deleteBySubmitDate(faq.getBookName());
					}
				}
				// Code "2" shows a fixed not-supported message; other failure codes show the
				// server msg only when it is non-empty.
				if ("2".equalsIgnoreCase(code)) {
					TipToast.showTextRes(CommonFaqAskActivity.this, R.string.not_support);
				} else if (!StringUtil.isEmpty(msg)) {
					TipToast.showText(CommonFaqAskActivity.this, msg);
				}
				finishWithResult(1);
			}
		}
	};
	/**
	 * Transport errors for type "2" tell the user the question is kept in the draft list and end
	 * the activity with result 1. A null error does nothing.
	 */
	ErrorListener errorListener = new ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError e) {
			if (e != null) {
				hideLoading();
				AppUtils.showToast(CommonFaqAskActivity.this, R.drawable.tips_warning, R.string.please_online_fault);
				Toast.makeText(CommonFaqAskActivity.this, "已存至草稿到我的提问列表中", 0).show();
				finishWithResult(1);
			}
		}// 若无网络直接退出
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Backs the delayed finish posted by resultListener and is cleared in onDestroy.
		handler = new Handler();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The skin call runs only for plain or e-book questions in first-ask mode. Because of the
		// short-circuit, askMode is only read here when faqTypeCode is "1" or "2".
		if (("1".equals(faqTypeCode) || ("2").equals(faqTypeCode)) && askMode.equals("0") && AppInitializer.getInstance().isSkinLoaded()) {
			AppInitializer.getInstance().applySkin(this);
		}
	}

	@Override
	protected void initLayout() {
		this.setContentView(R.layout.activity_scan_ask);
	}

	@Override
	protected void initData() {
		// The keys read depend on the type. For example, type "3" with a re-ask reads both
		// "scanFaq" and "scanQuestion", while a first ask reads only "scanQuestion".
		Intent intent = getIntent();
		Bundle bundle = intent.getBundleExtra("value");
		askMode = bundle.getString("askOrAgainAsk");
		faqTypeCode = bundle.getString("faqType");
		// 普通问题
		if ("1".equals(faqTypeCode)) {
			faq = (Faq) bundle.getSerializable("faq");
			draftDao = new UserFaqDao();
			faqSubmitter = new FaqUploader(this);
			faqSubmitter.setUploadCallback(this);
			// Looks up any stored draft by question id. A found draft gets today's date as its
			// submit date in bookName, and its row id becomes answerText.
			draftFaq = draftDao.getDraftByQuestionId(faq.getQuestionIdValue());
			hasDraft = draftFaq != null;
			// 如果草稿不为空，默认填充草稿数据
			if (hasDraft) {
				draftFaq.setBookName(DateUtils.formatDay(new Date()));
				answerText = draftFaq.getRowId();
			} else {
				answerText = null;
			}
			// 电子书问题
		} else if ("2".equals(faqTypeCode)) {
			faq = (Faq) bundle.getSerializable("faq");
			// 扫描教材问题
		} else {
			scanResult = (ScanContent) bundle.getSerializable("scanResult");
			scanFaq = new ScanFaq();
			// 扫描为题目
			if (faqTypeCode.equals("3")) {
				if (askMode.equals("0")) {
					scanQuestion = (ScanQuestion) bundle.getSerializable("scanQuestion");
				} else {
					scanFaq = (ScanFaq) bundle.getSerializable("scanFaq");
					scanQuestion = (ScanQuestion) bundle.getSerializable("scanQuestion");
				}

				// 扫描为知识点
			} else {
				// Reached when faqTypeCode is none of "1", "2" or "3"; setupQuote and submit act
				// on this branch only for "4".
				if (askMode.equals("0")) {
					scanPoint = (ScanPoint) bundle.getSerializable("scanPoint");
				} else {
					scanFaq = (ScanFaq) bundle.getSerializable("scanFaq");
					scanPoint = (ScanPoint) bundle.getSerializable("scanPoint");
				}
			}
		}
	}

	/**
	 * setupHeader needs the header views, so it runs after they are bound and before the body
	 * views are looked up.
	 */
	protected void findViews() {
		headTitle = (TextView) this.findViewById(R.id.head_title);
		headLeftText = (TextView) this.findViewById(R.id.head_left_tv);
		headRightText = (TextView) this.findViewById(R.id.head_right_tv);
		headLayout = (RelativeLayout) findViewById(R.id.head_layout);
		setupHeader();
		askContent = (EditText) this.findViewById(R.id.ask_content);
		faqQuote = (TextView) this.findViewById(R.id.faq_quote);
		faqType = (TextView) this.findViewById(R.id.faq_type);
	}

	/**
	 * Shows the quoted source and hint for the type. Scan types render their names as HTML; type
	 * "1" strips leading "null" text and lets Jsoup reduce the quote to plain text; type "2" shows
	 * the quote unchanged.
	 */
	private void setupQuote() {
		askContent.setHintTextColor(this.getResources().getColor(R.color.line_gray_color));
		if ("3".equals(faqTypeCode)) {
			faqQuote.setText(Html.fromHtml(scanQuestion.getName()));
			faqType.setText("@针对题目");
			askContent.setHint(R.string.scan_faq_ask_hint_question);
		} else if ("4".equals(faqTypeCode)) {
			faqQuote.setText(Html.fromHtml(scanPoint.getPointName()));
			faqType.setText("@针对知识点");
			askContent.setHint(R.string.scan_faq_ask_hint_point);
		} else if ("1".equals(faqTypeCode)) {
			faqQuote.setText(Jsoup.parse(stripNullPrefix(faq.getQuoteContent())).text());
			faqType.setText("@针对题目");
			// 设置草稿内容
			hasDraft = draftFaq != null;
			// The draft text is set before the watcher is attached, so filling it in does not
			// count as an edit, and draftEdited stays false until the user types.
			if (hasDraft) {
				askContent.setText(draftFaq.getFaqContent());
			}
			// 添加问题草稿修改监听事件
			askContent.addTextChangedListener(new ContentWatcher());
		} else if ("2".equals(faqTypeCode)) {
			faqQuote.setText(faq.getQuoteContent());
			faqType.setText("@针对书籍文字");
		}
	}

	@Override
	protected void initListeners() {

	}

	@Override
	protected void initViews() {
		findViews();
		setupQuote();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Forces the soft keyboard open on every resume, so typing can start at once.
		showKeyboard(askContent);
	}

	@Override
	protected void release() {

	}

	/**
	 * Both header buttons route to onClick. The tag strings repeat the color resource names set
	 * beside them, for the skin applied in onStart.
	 */
	private void setupHeader() {
		Resources resources = getResources();
		headLayout.setBackgroundResource(R.color.send_faq_title);
		headLayout.setTag("skin:send_faq_title:background");
		headTitle.setText("提问");
		headTitle.setTextColor(resources.getColor(R.color.send_faq_title_color));
		headTitle.setTag("skin:send_faq_title_color:textColor");
		headLeftText.setText("关闭");
		headLeftText.setOnClickListener(this);
		headLeftText.setTextAppearance(context, R.style.public_title_text);
		headLeftText.setVisibility(View.VISIBLE);
		headRightText.setText("发送");
		headRightText.setOnClickListener(this);
		headRightText.setTextAppearance(context, R.style.public_title_text);
		headRightText.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.head_left_tv:
			hideKeyboard(askContent);
			onBackPressed();
			break;
		case R.id.head_right_tv:
			// The send tap is tracked before the input is checked; only empty text, as StringUtil
			// judges it, is refused here.
			EventTracker.trackYdCdTjwt(context);
			if (StringUtil.isEmpty(askContent.getText().toString())) {
				Toast.makeText(context, "请输入提问内容", 0).show();
			} else {
				submit();
			}
			break;
		}
	}

	/**
	 * 提交
	 */
	private void submit() {

		// Nothing is sent without a network. The loading dialog is shown before branching, and
		// each result handler dismisses it.
		if (NetUtil.isNetworkAvailable(context)) {
			showLoading();

			// Scan types copy the typed text into scanFaq first. The boolean passed to
			// FaqUploadRequest is false for a first ask and true for a re-ask, and the model not
			// used by the type is passed as null.
			if (faqTypeCode.equals("3")) {
				setScanFaqText();
				if (askMode.equals("0")) {
					submitTask = new FaqUploadRequest(this, scanFaq, faqTypeCode, scanQuestion, null, false, resultListener, scanResult);
				} else {
					submitTask = new FaqUploadRequest(context, scanFaq, faqTypeCode, scanQuestion, null, true, resultListener, scanResult);
				}
				submitTask.upload();
			} else if (faqTypeCode.equals("4")) {
				setScanFaqText();
				if (askMode.equals("0")) {
					submitTask = new FaqUploadRequest(this, scanFaq, faqTypeCode, null, scanPoint, false, resultListener, scanResult);
				} else {
					submitTask = new FaqUploadRequest(context, scanFaq, faqTypeCode, null, scanPoint, true, resultListener, scanResult);
				}
				submitTask.upload();
			} else if ("1".equals(faqTypeCode)) {
				// Both ask modes take the same route: check online, then save and send.
				if (askMode.equals("0")) {
					checkOnlineAndSend();
				} else {
					checkOnlineAndSend();
				}
			} else if ("2".equals(faqTypeCode)) {
				// The faq's rowId is filled from the id returned by submitFaq only when it had
				// none, so onBackPressed and the failure handler can delete that row.
				faq.setFaqContent(askContent.getText().toString());
				String faqID = "";
				if (askMode.equals("0")) {
					// 电子书直接提交
					faqID = FaqSubmitter.submitFaq(this, faq, uploadListener, errorListener);
				} else {
					faqID = FaqSubmitter.submitFaq(this, faq, uploadListener, errorListener);
				}
				if (StringUtil.isEmpty(faq.getRowId())) {
					faq.setRowId(faqID);
				}
			}
		} else {
			AppUtils.showToast(context, R.drawable.tips_warning, R.string.please_online_fault);
		}
	}

	private void setScanFaqText() {
		scanFaq.setContent(askContent.getText().toString());

	}

	private void showLoading() {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this, R.string.sending, android.R.style.Theme_Translucent_NoTitleBar);
		}
		loadingDialog.show();
	}

	/**
	 * Does nothing if no dialog was ever created.
	 */
	private void hideLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}

	private void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	private void showKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the delayed finish posted by resultListener along with any other pending handler
		// work.
		handler.removeCallbacksAndMessages(null);

	}

	// 提问异步回调处理
	@Override
	public void onResult(final Message message) {
		// Handled on the UI thread because uploadFaq is invoked from the worker thread in
		// saveAndSend. What 10 is success. 11 is a failure with a message in obj or, when obj is
		// null, a network failure that offers a retry. 12 is a network fault reported as saved to
		// drafts.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideLoading();
				if (message.what == 10) {
					AppUtils.showToast(getApplicationContext(), R.drawable.icon_send_success, R.string.exam_ask_question_commit_success);
					finish();
				} else if (message.what == 11) {
					if (message.obj != null) {
						String obj = message.obj.toString();
						TipToast.showText(getApplicationContext(), obj);
					} else {
						// 网络异常，提示是否重发
						showRetryDialog();
					}
				} else if (message.what == 12) {
					AppUtils.showToast(getApplicationContext(), R.drawable.tips_warning, R.string.please_online_fault);
					Toast.makeText(getApplicationContext(), "已存至草稿到我的提问列表中", 0).show();
				}
			}
		});
	}

	/**
	 * 网络异常时，提示是否重发
	 */
	private void showRetryDialog() {
		// The left button retries: hasDraft is set true because the failed send counts as saved,
		// then the online check runs again. The right button and cancel do nothing.
		ConfirmDialogFragment dialog = new ConfirmDialogFragment();
		dialog.setTitle("温馨提示", 0);
		dialog.setContent("网络异常 信息已存为草稿，是否重试？", 0);
		dialog.setLeftButton("重试", 0);
		dialog.setRightButton("取消", 0);
		dialog.setListener(new ConfirmListener() {
			@Override
			public void onRightClick() {

			}

			@Override
			public void onLeftClick() {
				hasDraft = true;
				checkOnlineAndSend();
			}

			@Override
			public void onCancel() {

			}
		});
		dialog.show(getSupportFragmentManager(), "againSendFaqDialog");
	}

	/**
	 * 
	 * 去掉字符串前面的nullnullnull
	 */
	private String stripNullPrefix(String oldStr) {
		// Removes "null" four characters at a time from the front. substring(0, 4) throws once
		// fewer than four characters remain, and the catch ends the loop: "nullnullab" becomes
		// "nullab", then "ab", then the throw returns "ab".
		String newStr = oldStr;
		try {
			while ("null".equals(newStr.substring(0, 4))) {
				newStr = newStr.substring(4, newStr.length());
			}
		} catch (StringIndexOutOfBoundsException ignored) {
		}
		return newStr;
	}

	/**
	 * 
	 * 提交之前，进行一次在线校验
	 */
	private void checkOnlineAndSend() {
		// Checks the question id against the member API before sending. time, questionID and pkey,
		// a hash of questionID plus time plus the personal key, go into the map returned by
		// getHeaders. chapterID and sectionID are added too when the faq has them.
		String target = AppConfig.getMemberApi() + AppConstants.CHECK_QUES_IDS_PATH;
		CheckQuesIdRequest checkQuesRequest = new CheckQuesIdRequest(target, new Listener<Map<String, Object>>() {

			@Override
			public void onResponse(Map<String, Object> map) {
				// On code "1" the result JSON's infoMap fills the faq: chapterID goes into faqType
				// and ebookName into isRead, and only non-empty values overwrite. saveAndSend then
				// sends the current text.
				if ("1".equals((String) map.get("code"))) {
					String resultJson = (String) map.get("result");
					Logger.debug("CheckQuesIDs", resultJson);
					try {
						JSONObject jo = new JSONObject(resultJson);
						JSONObject jsonInfoMap = jo.optJSONObject("infoMap");
						// 存储返回数据
						String sectionID = jsonInfoMap.optString("sectionID");
						String chapterID = jsonInfoMap.optString("chapterID");
						String chapterName = jsonInfoMap.optString("chapterName");
						String sectionName = jsonInfoMap.optString("sectionName");
						String state = jsonInfoMap.optString("ebookName");
						if (!TextUtils.isEmpty(chapterID)) {
							faq.setFaqType(chapterID);
						}
						if (!TextUtils.isEmpty(sectionID)) {
							faq.setSectionId(sectionID);
						}
						if (!TextUtils.isEmpty(chapterName)) {
							faq.setChapterName(chapterName);
						}
						if (!TextUtils.isEmpty(sectionName)) {
							faq.setSectionName(sectionName);
						}
						if (StringUtil.isNotEmpty(state)) {
							faq.setIsRead(state);
						}

						saveAndSend(askContent.getText().toString());
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), "提问失败", 0).show();
					}

				} else {
					hideLoading();
					Logger.error("CommitService", "在线校验失败");
					Toast.makeText(getApplicationContext(), "提问失败", 0).show();
				}
			}
		}, new ErrorListener() {
			// A failed check request closes the dialog and ends the send with a failure toast.
			@Override
			public void onErrorResponse(VolleyError error) {
				hideLoading();
				Logger.error("CommitService", "在线校验失败");
				Toast.makeText(getApplicationContext(), "提问失败", 0).show();
			}
		});
		// The timestamp is taken once and used both as the "time" parameter and inside the hash,
		// so the two always match.
		String timeStr = DateUtils.currentDateTime();
		String questionID = faq.getQuestionIdValue();
		String pkey = HashUtil.hash(questionID + timeStr + AppConfig.getPersonalKey());
		Map<String, String> paramMap = null;
		try {
			paramMap = checkQuesRequest.getHeaders();
			paramMap.put("time", timeStr);
			paramMap.put("questionID", questionID);
			paramMap.put("pkey", pkey);
			if (StringUtil.isNotEmpty(faq.getFaqType())) {
				paramMap.put("chapterID", faq.getFaqType());
			}
			if (StringUtil.isNotEmpty(faq.getSectionId())) {
				paramMap.put("sectionID", faq.getSectionId());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The logged URL is built from the same map that carries the parameters.
		Logger.debug("CheckQuesIDs", "checkQuesRequest url = " + StringUtil.buildUrl(target, paramMap));
		BaseApplication.getInstance().getRequestQueue().add(checkQuesRequest);
	}

	/**
	 * 
	 * 保存数据
	 */
	private void saveAndSend(final String content) {
		// An empty string only shows a tip. The work runs on a new thread: without edits the faq
		// is uploaded with the draft row id and hasDraft, which is then cleared. After a draft
		// edit, the draft gets the new content and a current timestamp in bookName and is updated
		// instead.
		if (!content.equals("")) {
			showLoading();
			new Thread() {
				@Override
				public void run() {
					if (!draftEdited) {
						faqSubmitter.uploadFaq(faq, answerText, faq.getQuestionId(), faq.getIsRead(), faq.getFaqType(), faq.getChapterName(),
								faq.getSectionId(), faq.getSectionName(), content, hasDraft);
						hasDraft = false;
					} else {
						// 编辑草稿
						draftFaq.setFaqContent(content);
						draftFaq.setBookName(DateUtils.formatDateTime(new Date()));
						faqSubmitter.updateFaq(draftFaq);
					}
					// After either path the draft is read back by question id, so hasDraft and
					// answerText reflect what is stored now, and a retry or second send targets
					// it.
					draftFaq = draftDao.getDraftByQuestionId(faq.getQuestionIdValue());
					hasDraft = draftFaq != null;
					if (hasDraft) {
						answerText = draftFaq.getRowId();
					}

				}
			}.start();
			// The dialog is dismissed as soon as the thread starts; onResult dismisses it again
			// when the callback arrives.
			hideLoading();
		} else {
			Toast.makeText(getApplicationContext(), R.string.exam_ask_question_tip, Toast.LENGTH_SHORT).show();

		}
	}

	/**
	 * 销毁当前Activity，同时返回相应的resultCode
	 * 
	 * @param resultCode
	 *            请求完成的resultCode: 0-表示提交成功，1-表示提交失败
	 */
	private void finishWithResult(int resultCode) {
		// Only first asks report back: result code 256 carries the extra "result", 0 for success
		// or 1 for failure. Re-asks finish with no result set.
		if ("0".equals(askMode)) {
			Intent data = new Intent();
			data.putExtra("result", resultCode);
			setResult(256, data);
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed runs first. For a first-ask e-book question, the faq's read record
		// actions and its row are then deleted, and the activity ends with result 1.
		super.onBackPressed();

		if (("2").equals(faqTypeCode) && ("0").equals(askMode)) {
			faqRecord = new ReadRecordDao();
			faqDao = new UserFaqDao();
			faqRecord.deleteActionsByOid(faq.getOid());
			faqDao.deleteByRowId(faq.getRowId());
			finishWithResult(1);
		}
	}

	/**
	 * 用以监听草稿内容改变
	 */
	private class ContentWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// 空实现
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// 空实现
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Only edits made while a draft is loaded count. With no draft, draftEdited stays
			// false and saveAndSend uploads a new question.
			if (hasDraft) {
				draftEdited = true;
			}
		}
	}

}
