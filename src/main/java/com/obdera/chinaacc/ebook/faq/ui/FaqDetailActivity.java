/*
 * Shows one question-and-answer entry passed in as the "faq" intent extra. It renders the user's
 * question, the quoted source, the original question of a follow-up, and the teacher's answer,
 * whose images can be tapped to zoom. From this screen the user can jump to the quoted exercise or
 * reading spot, open CommonFaqAskActivity to ask again, or resend an entry that has no book id.
 * Chapter-style sends go through FaqSubmitter and the shared Volley listeners, which use sendType
 * to decide whether faq or draftFaq gets the server's ids before the row is saved in UserFaqDao.
 * Scan types 3 to 6 are sent through FaqUploadRequest and report back through scanCallback.
 */
package com.obdera.chinaacc.ebook.faq.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.AppBaseActivity;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.app.util.HtmlImageGetter;
import com.obdera.chinaacc.ebook.app.util.LoadingDialog;
import com.obdera.chinaacc.ebook.app.util.Md5Util;
import com.obdera.chinaacc.ebook.exam.ui.ExamExerciseAct;
import com.obdera.chinaacc.ebook.exam.ui.answercard.ConfirmDialogFragment;
import com.obdera.chinaacc.ebook.faq.db.UserFaqDao;
import com.obdera.chinaacc.ebook.faq.entity.Faq;
import com.obdera.chinaacc.ebook.faq.prefs.FaqPrefs;
import com.obdera.chinaacc.ebook.faq.util.FaqDateUtils;
import com.obdera.chinaacc.ebook.faq.util.FaqSubmitter;
import com.obdera.chinaacc.ebook.read.data.ReadAction;
import com.obdera.chinaacc.ebook.read.data.ReadRecordDao;
import com.obdera.chinaacc.ebook.read.ui.ImageZoomAct;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.scan.callback.ScanCallback;
import com.obdera.chinaacc.ebook.scan.model.ScanContent;
import com.obdera.chinaacc.ebook.scan.model.ScanFaq;
import com.obdera.chinaacc.ebook.scan.model.ScanPoint;
import com.obdera.chinaacc.ebook.scan.model.ScanQuestion;
import com.obdera.chinaacc.ebook.scan.request.FaqUploadRequest;
import com.obdera.chinaacc.ebook.scan.ui.CommonFaqAskActivity;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.AppContextHolder;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.widget.ToastUtil;

import java.io.File;
import java.net.URL;
import java.util.Date;
import java.util.Map;

/** 问答详细(展示问答详细信息) */
public class FaqDetailActivity extends AppBaseActivity {

    // view declaration
    private ImageView titleLeftImage;
    private ImageView titleRightImage;
    private TextView titleText;
    private TextView userNameText;
    private TextView chapterNameText;
    private TextView contentText;

    private TextView oldContentText;

    private LinearLayout oldContentLayout;

    private TextView quoteText;
    private LinearLayout quoteLayout;

    private TextView readOrExamText;
    private TextView createTimeText;
    private TextView repeatUploadText;
    private FrameLayout answerLayout;
    private TextView answerTeacherText;
    private TextView answerChapterText;
    private TextView answerContentText;
    private TextView answerCreateTimeText;

    private FrameLayout rootView;
    private LinearLayout inputLayout;
    private EditText inputEdit;

    // data declaration
    private Faq faq;

    /**
     * The follow-up being composed from this entry. buildDraftFaq and the send path of
     * clickListener fill it, and the success listener clears it back to null. While it is
     * non-null, a retry from the error dialog resends it instead of faq.
     */
    private Faq draftFaq;// 点击重新提问，草稿
    private UserFaqDao userFaqDao;
    /**
     * Shared by the resend button, showSendingDialog and dismissSendingDialog, so whichever send
     * is running, the latest dialog is the one dismissed.
     */
    private LoadingDialog loadingDialog4;
    Animation outAnimation, inAnimation;

    /**
     * Set by sendFaq before each request. "0" means faq itself is being resent, and "1" means
     * draftFaq is being sent. sendSuccessListener reads it to pick which object receives the
     * returned ids.
     */
    String sendType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        outAnimation = AnimationUtils.loadAnimation(context, R.anim.push_bottom_out); // 出
        inAnimation = AnimationUtils.loadAnimation(context, R.anim.push_bottom_in); // 入
        // A missing extra closes the screen at once. Otherwise the entry is bound to the views
        // first and only then marked read, so the unread check in markFaqRead sees the state the
        // entry arrived with.
        faq = (Faq) getIntent().getSerializableExtra("faq");

        if (faq == null) {
            finish();
        } else {
            bindFaq(faq);
            markFaqRead();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void initLayout() {
        super.initLayout();
        setContentView(R.layout.activity_faq_detail);
    }

    @Override
    protected void initData() {
        super.initData();
        // bindFaq uses this DAO to look up the original question of a follow-up, so it has to
        // exist before an entry is bound.
        userFaqDao = new UserFaqDao();
    }

    @Override
    protected void initViews() {
        super.initViews();
        rootView =
                (FrameLayout) findViewById(com.obdera.chinaacc.ebook.R.id.rootview);
        titleLeftImage =
                (ImageView) findViewById(com.obdera.chinaacc.ebook.R.id.iv_title_left);
        titleRightImage =
                (ImageView) findViewById(com.obdera.chinaacc.ebook.R.id.iv_title_right);
        titleText =
                (TextView) findViewById(com.obdera.chinaacc.ebook.R.id.tv_title_middle);
        // The ask-again button starts out visible. bindFaq hides it again for an entry that has no
        // book id.
        titleRightImage.setVisibility(View.VISIBLE);
        titleText.setText(R.string.faq_answer);
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, and getDimension already returns pixels, so the
        // title keeps exactly the dimension from resources.
        titleText.setTextSize(0,
                getResources().getDimension(R.dimen.common_title_size));

        userNameText =
                (TextView) findViewById(R.id.faq_detail_user_name);
        chapterNameText =
                (TextView) findViewById(R.id.faq_detail_chapter_name);

        // my faq content
        contentText =
                (TextView) findViewById(R.id.faq_detail_content);

        oldContentLayout =
                (LinearLayout) findViewById(R.id.faq_detail_old_content_ll);
        oldContentText =
                (TextView) findViewById(R.id.faq_detail_old_content);

        quoteLayout =
                (LinearLayout) findViewById(R.id.faq_detail_quote_ll);
        quoteText =
                (TextView) findViewById(R.id.faq_detail_quote_content);

        readOrExamText =
                (TextView) findViewById(R.id.faq_detail_read_or_exam);
        createTimeText =
                (TextView) findViewById(R.id.faq_detail_create_time);
        repeatUploadText =
                (TextView) findViewById(R.id.faq_detail_repeat_upload_tv);

        answerLayout =
                (FrameLayout) findViewById(R.id.faq_detail_answer_fl);
        answerTeacherText =
                (TextView) findViewById(R.id.faq_detail_answer_teacher_name);
        answerChapterText =
                (TextView) findViewById(R.id.faq_detail_answer_chapter_name);
        answerContentText =
                (TextView) findViewById(R.id.faq_detail_answer_content);
        answerCreateTimeText =
                (TextView) findViewById(R.id.faq_detail_answer_create_time);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        titleLeftImage.setOnClickListener(this);
        titleRightImage.setOnClickListener(this);
        quoteLayout.setOnClickListener(this);
        repeatUploadText.setOnClickListener(this);
    }

    @Override
    protected void afterInit() {
        super.afterInit();
    }

    protected void initLast() {
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case com.obdera.chinaacc.ebook.R.id.iv_title_left:
                finish();
                break;
            case com.obdera.chinaacc.ebook.R.id.iv_title_right:
                openAskActivity();
                break;
            case com.obdera.chinaacc.ebook.R.id.faq_detail_quote_ll:
                // The quote area leads back to the source of the question. Type "1" opens the exam
                // exercise and type "2" opens the reader at the book given by oid. Types 3 to 6
                // only show a toast saying that scanned or search content cannot be viewed.
                String type = faq.getFaqTypeValue();
                Intent intent;
                if ("1".equals(type)) {
                    intent = new Intent(this, ExamExerciseAct.class);
                    intent.putExtra("questionID", faq.getQuestionIdValue());
                    // The chapter, section and question ids are passed under the extra names the
                    // exercise screen reads. The ebookID extra is filled from getQuestionId and
                    // chapterID from getFaqType, as those accessors stand.
                    intent.putExtra("source_type", 13);
                    intent.putExtra("ebookID", faq.getQuestionId());
                    intent.putExtra("chapterID", faq.getFaqType());
                    intent.putExtra("subjectName", faq.getChapterName());
                    intent.putExtra("sectionID", faq.getSectionId());
                    intent.putExtra("sectionName", faq.getSectionName());
                    intent.putExtra("isFromMyFaq", true);
                    startActivity(intent);
                } else if ("2".equals(type)) {
                    intent = new Intent(this, ReadActivity.class);
                    intent.putExtra("from", "faq");
                    intent.putExtra("oid", faq.getOid());
                    // The reader gets the text from getIsRead as its book name. bindFaq also shows
                    // this value as the chapter line for scan types.
                    intent.putExtra("bookName", faq.getIsRead());
                    startActivity(intent);
                }else if ("3,4".contains(type)) {
                    Toast.makeText(context, "用户您好，书籍扫描内容暂不支持查看", 0).show();
                }else if ("5,6".contains(type)) {
                    Toast.makeText(context, "用户您好，蜂博士搜索内容暂不支持查看", 0).show();
                }
                break;
            case com.obdera.chinaacc.ebook.R.id.faq_detail_repeat_upload_tv:
                // The resend button only appears for an entry without a book id, as set in
                // bindFaq. Without a network connection no dialog is opened and only a warning
                // toast is shown.
                if (NetworkUtil.isNetworkAvailable(this)) {
                    loadingDialog4 =new LoadingDialog(
                            FaqDetailActivity.this,R.string.sending,
                            android.R.style.Theme_Translucent_NoTitleBar);
                    loadingDialog4.show();
                    // Type "0" resends faq itself, so on success its own row is updated and the
                    // resend button is hidden again.
                    sendFaq("0");
                } else {
                    AppUtils.showToast(this,
                            com.obdera.chinaacc.ebook.R.drawable.tips_warning,
                            com.obdera.chinaacc.ebook.R.string.please_online_fault);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 根据条目内容来填充数据
     * 
     * @param data
     */
    public void bindFaq(Faq data) {
    	
        if (data != null) {
            // detail title, read or exam and time
            userNameText.setText(PageExtra.getUserName());
            
            // Types "3" to "6" come from scans or search. For them the chapter line shows the
            // getIsRead text, while other types build a "chapter/section" label.
            if ("3456".contains(data.getFaqTypeValue())) {
                chapterNameText.setText(data.getIsRead());
            } else {
                // The section is left out when it repeats the chapter name or is the literal text
                // "null". For chapter "Ch1" and section "S2", the label is the chatper_section
                // string followed by "Ch1 S2".
                if (data.getChapterName().equals(data.getSectionName())) {
                    chapterNameText.setText(getResources().getString(
                            R.string.chatper_section)
                            + data.getChapterName());
                } else if ("null".equals(data.getSectionName())) {
                    chapterNameText.setText(getResources().getString(
                            R.string.chatper_section)
                            + data.getChapterName());
                } else {
                    chapterNameText.setText(getResources().getString(
                            R.string.chatper_section)
                            + data.getChapterName()
                            + " "
                            + data.getSectionName());
                }
            }

            // faq content
            contentText.setText(data.getFaqContent());

            // quote content
            if ("null".equals(data.getQuoteContent())
                    || StringUtil.isEmpty(data.getQuoteContent())) {
                quoteLayout.setVisibility(View.GONE);
            } else {
            	
            	if ("3456".contains(data.getFaqTypeValue())) {
            		// Scan quotes keep only the HTML before the first "<br>". For "Q
            		// text<br>options" only "Q text" is rendered. If splitting throws, the whole
            		// quote is rendered instead.
            		try {
            			String str = data.getQuoteContent().split("<br>")[0];
            			quoteText.setText(Html.fromHtml(str));
            		} catch (Exception e) {
            			quoteText.setText(Html.fromHtml(data.getQuoteContent()));
            		}
				} else {
					// In chapter quotes every literal "null" substring is removed before
					// rendering, so "Page null 3" is shown as "Page  3".
					if (!StringUtil.isEmpty(data
	                        .getQuoteContent()) && data.getQuoteContent().contains("null")) {
	                    quoteText.setText(Html.fromHtml(data
	                            .getQuoteContent().replace("null", "")));
	                } else {
	                    quoteText.setText(Html.fromHtml(data
	                            .getQuoteContent()));
	                }
				}
            }

            // An entry whose isTopic is not "1" but which carries a topic id is a follow-up. It
            // shows the original question's text above its own.
            if (!"1".equals(data
                    .getIsTopic())
                    && !StringUtil.isEmpty(data
                            .getTopicId())) {

                oldContentLayout.setVisibility(View.VISIBLE);
                String oldContent = "";
                // The original text is cached in oldContent. When that is empty, it is looked up
                // by topic id in UserFaqDao. If no topic row is found, the block is hidden and
                // oldContent is set to "".
                if (StringUtil.isEmpty(data.getOldContent())) {
                    Faq faq = userFaqDao
                            .getTopicByTopicId(data.getTopicId());
                    if (faq == null) {
                        oldContentLayout.setVisibility(View.GONE);
                    } else {
                        oldContent = faq.getFaqContent();
                        userFaqDao.updateByFaqId(data);
                    }
                } else {
                    oldContent = data.getOldContent();
                }
                data.setOldContent(oldContent);
                oldContentText.setText(oldContent);
            }

            // An entry with no book id has not reached the server. It gets the resend button
            // instead of a timestamp and the ask-again button, and is flagged as a draft in
            // memory.
            if (StringUtil.isEmpty(data.getBookId())) {
                titleRightImage
                        .setVisibility(View.GONE);
                repeatUploadText
                        .setVisibility(View.VISIBLE);
                createTimeText.setVisibility(View.GONE);
                data.setIsDraft("1");// 发送失败 刷新状态
            } else {
                titleRightImage
                        .setVisibility(View.VISIBLE);
                createTimeText.setVisibility(View.VISIBLE);
                repeatUploadText
                        .setVisibility(View.GONE);
                // The creation time is read from getBookName. The success listeners write the
                // server's createTime into that same field.
                String time = FaqDateUtils.formatDotted(data
                        .getBookName());
                createTimeText.setText(time + " ");
            }

            // answer
            if (data.getIsAnswer() != null
                    && "1".equals(data.getIsAnswer())) {
                answerTeacherText.setText(data.getAnswerer());
                if ("3456".contains(data.getFaqTypeValue())) {
                    answerChapterText.setText(data.getIsRead());
                } else {
                    answerChapterText.setText(data.getChapterName());
                }

                // HtmlImageGetter receives the target TextView and the raw answer HTML, so it can
                // supply the drawables for the img tags when Html.fromHtml asks for them.
                HtmlImageGetter imageGetter =
                        new HtmlImageGetter(AppContextHolder.getContext(),
                                answerContentText, data.getAnswerContent());

                Spanned htmlSpan = Html.fromHtml(data.getAnswerContent(), imageGetter, null);

                // LinkMovementMethod is what passes taps on to the ClickableSpan objects added by
                // addImageClickSpans. Without it, tapping an answer image would do nothing.
                answerContentText
                        .setMovementMethod(LinkMovementMethod.getInstance());
                answerContentText.setText(addImageClickSpans(htmlSpan),
                        TextView.BufferType.SPANNABLE);

                String teacherAnswerTime =
                        FaqDateUtils.formatDotted(data.getAnswerDate());
                answerLayout.setVisibility(View.VISIBLE);
                answerCreateTimeText.setText(teacherAnswerTime + " ");

            } else {
                answerLayout.setVisibility(View.GONE);
            }
            // 跳转相关
            if ("2".equals(data.getFaqTypeValue())) {

                ReadAction readAction =
                        queryBook(data.getOid());
                if (readAction != null) {
                    data.setStartPtag(readAction.startLabel);
                    data.setStartPosition(String.valueOf(readAction.startOffSet));
                    data.setEndPtag(readAction.endLabel);
                    data.setEndPosition(String.valueOf(readAction.endOffSet));
                    data.setPieceId(readAction.pieceId);
                    data.setPieceName(readAction.pieceName);
                }
                readOrExamText.setText(R.string.to_read);
            } else if ("1".equals(data.getFaqTypeValue())) {
                readOrExamText.setText(R.string.to_exam);
            } else if ("3".equals(data.getFaqTypeValue())
                    || "5".equals(data.getFaqTypeValue())) {
                readOrExamText.setText(R.string.to_exam);
            }else if ("4".equals(data.getFaqTypeValue())
                    || "6".equals(data.getFaqTypeValue())) {
                readOrExamText.setText(R.string.to_point);             
            }
        }

    }

    /**
     * Wraps every ImageSpan of the rendered answer in a ClickableSpan over the same character
     * range. A tap opens ImageZoomAct with the cached file of that image. The cast depends on
     * Html.fromHtml returning a SpannableStringBuilder, which is what the Android implementation
     * builds.
     */
    private SpannableStringBuilder addImageClickSpans(Spanned s) {
        SpannableStringBuilder ssb = (SpannableStringBuilder) s;
        final ImageSpan[] spans = s.getSpans(0, s.length(), ImageSpan.class);
        for (int i = 0; i < spans.length; i++) {
            final ImageSpan imageSpan = spans[i];
            int start = s.getSpanStart(imageSpan);
            int end = s.getSpanEnd(imageSpan);

            ssb.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View arg0) {
                    Intent intent =
                            new Intent(AppContextHolder.getContext(),
                                    ImageZoomAct.class);
                    intent.putExtra("path",
                            getImageCachePath(imageSpan.getSource()));
                    // The intent is started from the application context rather than the activity,
                    // and that requires FLAG_ACTIVITY_NEW_TASK. EXCLUDE_FROM_RECENTS keeps the
                    // zoom screen out of the recent-apps list.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    AppContextHolder.getContext().startActivity(intent);
                }
            }, start, end, 0);
        }
        return ssb;
    }

    /**
     * Builds the expected cache file for an image URL: the image loader's cache directory, then
     * the MD5 of the full URL, then the text after the URL's last dot. For ".../pic.png" this
     * gives "<cache>/<md5>.png". A URL with no dot at all gets the whole URL as its extension.
     */
    private String getImageCachePath(String url) {
        String mFileName = Md5Util.md5(url);
        File mSDFile =
                com.nostra13.universalimageloader.utils.StorageUtils
                        .getCacheDirectory(AppContextHolder.getContext());

        String mSDFileName = mSDFile.getAbsolutePath();
        String[] strs = url.split("\\.");
        return mSDFileName + "/" + mFileName + "." + strs[strs.length - 1];
    }

    // volley listener
    Response.Listener<Map<String, Object>> sendSuccessListener =
            new Response.Listener<Map<String, Object>>() {

                @Override
                public void onResponse(Map<String, Object> response) {
                    // Only code "1" counts as success. Any other code, including a missing one,
                    // dismisses the dialog and shows the server's msg when there is one.
                    String code = (String) response.get("code");
                    if (code != null && code.equals("1")) {
                        String createTime = (String) response.get("createTime");
                        String topicID = (String) response.get("topicID");
                        String faqID = (String) response.get("faqID");

                        // A resend of faq copies the server's createTime, faqID and topicID into
                        // it, clears the draft flag and saves it by row id. The screen then swaps
                        // the resend button for the raw timestamp and the ask-again button.
                        if (sendType
                                .equals("0")) {
                           faq.setBookName(createTime);
                           faq.setAnswerDate(faq.getBookName());
                           faq.setBookId(faqID);
                           faq.setIsDraft("0");                            
                           faq.setTopicId(topicID);
                            userFaqDao.updateByRowId(faq);

                            titleRightImage
                                    .setVisibility(View.VISIBLE);
                            createTimeText.setVisibility(View.VISIBLE);
                            repeatUploadText.setVisibility(View.GONE);
                            createTimeText.setText(faq.getBookName());
                        } else {
                            // A sent follow-up stores its original question's text. If faq is
                            // itself the topic (isTopic "1"), that text is faq's own content.
                            // Otherwise it is faq's stored oldContent. Clearing draftFaq
                            // afterwards makes the next follow-up start a new draft.
                            draftFaq.setBookName(createTime);
                            draftFaq.setAnswerDate(draftFaq.getBookName());
                            draftFaq.setBookId(faqID);
                            draftFaq.setIsDraft("0");

                            if ("1".equals(faq.getIsTopic())) {
                                draftFaq.setOldContent(faq.getFaqContent());
                            } else if ("0".equals(faq.getIsTopic())) {
                                draftFaq.setOldContent(faq.getOldContent());
                            }
                            userFaqDao.updateByRowId(draftFaq);
                            draftFaq = null;
                        }
                        dismissSendingDialog();
                        AppUtils.showToast(FaqDetailActivity.this,
                                R.drawable.icon_send_success,
                                R.string.send_success);
                    } else {
                        String msg = (String) response.get("msg");
                        dismissSendingDialog();
                        if (!StringUtil.isEmpty(msg)) {
                            ToastUtil.show(FaqDetailActivity.this,
                                    msg);
                        }
                    }
                }
            };
    Response.ErrorListener sendErrorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            // On a network failure the local row is left as it is, and the user is offered a retry
            // through showRetryDialog.
            dismissSendingDialog();
            showRetryDialog();
        }
    };
    // 扫描提问
    boolean isSending = false;
    // 点击
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == com.obdera.chinaacc.ebook.R.id.cancel_ask) {
                removeInputView();
                hideKeyboard(v);
            } else if (v.getId() == R.id.send_ask) {
                // With no network the send does nothing but warn. isSending is not touched, so the
                // next tap can try again.
                if (!NetworkUtil.isNetworkAvailable(context)) {
                    AppUtils.showToast(context,
                            com.obdera.chinaacc.ebook.R.drawable.tips_warning,
                            com.obdera.chinaacc.ebook.R.string.please_online_fault);
                } else {
                    if (!isSending) {
                        isSending = true;
                        if (StringUtil.isEmpty(inputEdit
                                .getText().toString())) {
                            ToastUtil
                                    .show(FaqDetailActivity.this,
                                            R.string.exam_ask_question_tip);
                            isSending = false;
                            return;
                        }
                        showSendingDialog();
                        hideKeyboard(v);
                        // Scan question types "3" and "5" go through FaqUploadRequest with a
                        // ScanQuestion, and point types "4" and "6" with a ScanPoint. Their result
                        // arrives in scanCallback. The overlay closes right after the hand-off.
                        if ("3".equals(faq.getFaqTypeValue())
                                || "5".equals(faq.getFaqTypeValue())) {

                            ScanFaq scanFaq = new ScanFaq();
                            scanFaq.setContent(inputEdit.getText()
                                    .toString());
                            scanFaq.setTopicId(faq.getTopicId());

                            ScanQuestion question = new ScanQuestion();
                            // The scan question's id travels in its option field.
                            question.setOption(faq.getQuestionIdValue());

                            submitScanFaq(scanFaq, question, null, true,
                                    faq.getFaqTypeValue(), faq.getIsRead());
                            removeInputView();

                        } else if ("4".equals(faq.getFaqTypeValue())
                                || "6".equals(faq.getFaqTypeValue())) {
	                    	ScanFaq scanFaq = new ScanFaq();
	                        scanFaq.setContent(inputEdit.getText().toString());
	                        scanFaq.setTopicId(faq.getTopicId());
	                        
	                        ScanPoint point = new ScanPoint();
	                        point.setPointId(faq.getQuestionIdValue()); 
	                        
	                        submitScanFaq(scanFaq, null, point, true, faq.getFaqTypeValue(), faq.getIsRead());
	                        removeInputView();
                        } else { // 章节相关
                            // Chapter and reading follow-ups reuse an existing draft and flag it
                            // as a draft again. Otherwise a new one is built that copies the
                            // location fields from faq, the same way buildDraftFaq does.
                            if (draftFaq == null) {
                                draftFaq = new Faq();
                                draftFaq.setIsTopic("0");
                                draftFaq.setQuestionId(faq.getQuestionId());
                                draftFaq.setTopicId(faq.getTopicId());
                                draftFaq.setIsRead(faq.getIsRead());
                                draftFaq.setFaqType(faq.getFaqType());
                                draftFaq.setChapterName(faq.getChapterName());
                                draftFaq.setSectionId(faq.getSectionId());
                                draftFaq.setSectionName(faq.getSectionName());
                                draftFaq.setQuestionIdValue(faq.getQuestionIdValue());
                                draftFaq.setQuoteContent(faq.getQuoteContent());
                                draftFaq.setFaqTypeValue(faq.getFaqTypeValue());
                                draftFaq.setOid(faq.getOid());
                                draftFaq.setStartPtag(faq.getStartPtag());
                                draftFaq.setStartPosition(faq.getStartPosition());
                                draftFaq.setEndPtag(faq.getEndPtag());
                                draftFaq.setEndPosition(faq.getEndPosition());
                                draftFaq.setPieceId(faq.getPieceId());
                                draftFaq.setPieceName(faq.getPieceName());
                            } else {
                                draftFaq.setIsDraft("1");
                            }

                            // The submit time, formatted with DateUtils.formatDateTime, is stored
                            // both as bookName and answerDate. getRowIdBySubmitDate later uses
                            // this value to find the row.
                            draftFaq.setBookName(DateUtils
                                    .formatDateTime(new Date()));
                            draftFaq.setFaqContent(inputEdit.getText()
                                    .toString());
                            draftFaq.setAnswerDate(draftFaq.getBookName());

                            removeInputView();
                            sendFaq("1");
                            // updateByRowId in the success listener needs the draft's row id. A
                            // draft that has none yet gets it by looking up its submit time.
                            if (StringUtil.isEmpty(draftFaq
                                    .getRowId())) {
                                draftFaq.setRowId(userFaqDao.getRowIdBySubmitDate(draftFaq
                                        .getBookName()));
                            }
                        }
                        isSending = false;
                    }
                }
            }
        }
    };

    // 提问回调
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onMessage(Message msg) {
            // Every callback closes the sending dialog. Only what 0 (success) and what 1 or -2
            // (failure) also show a toast.
            dismissSendingDialog();
            switch (msg.what) {
                case 0:
                    // 成功
                	Toast.makeText(context, "提交成功", Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                case -2:
                    String errMsg = null;
                    // The failure text is msg.obj. If obj is null, toString throws, the exception
                    // is caught, errMsg stays null and a generic network-failure toast is shown.
                    try {
                        Logger.info(
                                "scanFaq upload requestListener", msg.obj.toString());
                        errMsg = msg.obj.toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (StringUtil.isEmpty(errMsg)) {
                        Toast.makeText(context, "网络异常 提交失败 请重试 ",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    // loads the remote image, then returns the arrow drawable in its place
    final Html.ImageGetter arrowImageGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String source) {
            try {
                Drawable.createFromStream(new URL(source).openStream(), "");
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            Drawable drawable = context.getResources().getDrawable(R.drawable.arrow);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight());
            return drawable;
        }
    };

    /**
     * Records which object is being sent before submitting, because both success and error
     * listeners are shared between faq and draftFaq. After handing the draft off it is flagged
     * "1", and the success listener later sets "0".
     */
    private void sendFaq(String type) {
        sendType = type;
        if (sendType.equals("0")) {
            FaqSubmitter.submitFaq(this, faq, sendSuccessListener,
                    sendErrorListener);
        } else {
            FaqSubmitter.submitFaq(this, draftFaq, sendSuccessListener,
                    sendErrorListener);
            if (draftFaq != null) {
                draftFaq.setIsDraft("1");
            }
        }
    }

    /**  标记已读*/
    private void markFaqRead() {
        // Only an answered faq whose answer is still unread (neither "1" nor "2") is changed. It
        // becomes "2", and FaqPrefs is updated both for this ebook and with null.
        if ("1".equals(faq.getIsAnswer())
                && !"1".equals(faq.getIsReadFlag()) && !"2".equals(faq.getIsReadFlag())) {
            faq.setIsReadFlag("2");
            userFaqDao.updateByFaqId(faq);
            FaqPrefs.decrementAnswerCount(getApplicationContext(), faq.getQuestionId());
            FaqPrefs.decrementAnswerCount(getApplicationContext(), null);
        }
    }

    /**  删除扫描提问输入窗口 */
    private void removeInputView() {
        // Removing the overlay and clearing the reference together keeps onKeyDown and this method
        // in agreement about whether an overlay is open.
        if (inputLayout != null && inputLayout.getParent() != null) {
            rootView.removeView(inputLayout);
            inputLayout = null;
        }
    }

    /**  隐藏键盘 */
    private void hideKeyboard(View v) {
        InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**  返回键关闭扫描提问 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isDeal = false;
        // Back first closes an open input overlay and reports the key as handled. The activity
        // only goes back when no overlay is attached.
        if (keyCode == KeyEvent.KEYCODE_BACK && inputLayout != null
                && inputLayout.getParent() != null) {
            rootView.removeView(inputLayout);
            inputLayout = null;
            isDeal = true;
        } else {
            isDeal = super.onKeyDown(keyCode, event);
        }
        return isDeal;
    }

    private void showSendingDialog() {
        // Creates the dialog lazily and keeps reusing the field, so the resend button's dialog and
        // this one are the same object that dismissSendingDialog closes.
        if (loadingDialog4 == null) {
            loadingDialog4 =
                    new LoadingDialog(FaqDetailActivity.this,
                            R.string.sending,
                            android.R.style.Theme_Translucent_NoTitleBar);
        }
        loadingDialog4.show();
    }

    private void dismissSendingDialog() {
        if (loadingDialog4 != null) {
            loadingDialog4.dismiss();
        }
    }

    /**
     * Looks up the current user's reading record for the given oid. The name says book id, but
     * bindFaq passes the entry's oid.
     */
    private ReadAction queryBook(String bookId) {
        ReadRecordDao dao = new ReadRecordDao();
        return dao.getActionByUserAndOid(PageExtra.getUserId(), bookId);
    }

    /** 提交图书、试题学习问答 */
    public void submitScanFaq(ScanFaq faq, ScanQuestion sq, ScanPoint sp,
            boolean isFromMyFaq, String faqType, String bookText) {
        // The book text goes in as the ScanContent title, the same value openAskActivity puts in
        // scanResult.
        ScanContent sc = new ScanContent();
        sc.setTitle(bookText);

        // The literal true is passed in the same position where callers pass isFromMyFaq, and the
        // isFromMyFaq parameter itself is not read.
        FaqUploadRequest fur =
                new FaqUploadRequest(context, faq, faqType, sq, sp, true,
                        scanCallback, sc);
        fur.upload();
    }

    protected void showRetryDialog() {
        ConfirmDialogFragment dialogFragment =
                new ConfirmDialogFragment();
        dialogFragment.setTitle("温馨提示", 0);
        dialogFragment.setContent("网路异常 信息已存为草稿，是否重试？", 0);
        dialogFragment.setLeftButton("重试", 0);
        dialogFragment.setRightButton("取消", 0);
        // The dialog text tells the user the entry was kept as a draft. Retry resends draftFaq
        // when one is pending and faq otherwise. Cancel and dismiss leave the data unchanged.
        dialogFragment.setListener(new ConfirmDialogFragment.ConfirmListener() {

            @Override
            public void onRightClick() {
            }

            @Override
            public void onLeftClick() {
                showSendingDialog();
                if (draftFaq == null) {
                    sendFaq("0");
                } else {
                    sendFaq("1");
                }
            }

            @Override
            public void onCancel() {
            }
        });
        dialogFragment.show(getSupportFragmentManager(), "showResultDialog");
    }

    /**
     * Opens CommonFaqAskActivity for an ask-again, with askOrAgainAsk "1" and the type in a Bundle
     * under "value". Scan types pass the topic id, question or point id and quote text as scan
     * objects. Types "1" and "2" pass a draft Faq instead. Any other type sends only the flags.
     */
    private void openAskActivity() {
        Bundle data = new Bundle();
        data.putString("askOrAgainAsk", "1");

        data.putString("faqType", faq.getFaqTypeValue());

        if ("3".equals(faq.getFaqTypeValue())
                || "5".equals(faq.getFaqTypeValue())) { // 试题相关
            // scanFaq
            ScanFaq scanFaq = new ScanFaq();
            scanFaq.setTopicId(faq.getTopicId());

            // scanQuestion
            ScanQuestion sq = new ScanQuestion();
            // As on the send path, the scan question's id travels in its option field.
            sq.setOption(faq.getQuestionIdValue());
            sq.setName(faq.getQuoteContent());

            // scanContent
            ScanContent scanResult = new ScanContent();
            scanResult.setTitle(faq.getIsRead());

            data.putSerializable("scanResult", scanResult);
            data.putSerializable("scanQuestion", sq);
            data.putSerializable("scanFaq", scanFaq);

        } else if ("4".equals(faq.getFaqTypeValue())
                || "6".equals(faq.getFaqTypeValue())) {// 知识点、书籍相关

            ScanFaq scanFaq = new ScanFaq();
            scanFaq.setTopicId(faq.getTopicId());

            ScanPoint sp = new ScanPoint();
            sp.setPointId(faq.getQuestionIdValue());
            sp.setPointName(faq.getQuoteContent());

            // scanContent
            ScanContent scanResult = new ScanContent();
            scanResult.setTitle(faq.getIsRead());

            data.putSerializable("scanResult", scanResult);
            data.putSerializable("scanPoint", sp);
            data.putSerializable("scanFaq", scanFaq);

        } else if ("1".equals(faq
                .getFaqTypeValue())) { // 试题相关
            data.putSerializable("faq", buildDraftFaq());
        } else if ("2".equals(faq
                .getFaqTypeValue())) { // 书籍相关
            data.putSerializable("faq", buildDraftFaq());
        }

        Intent intent =
                new Intent(context, CommonFaqAskActivity.class);
        intent.putExtra("value", data);
        context.startActivity(intent);
    }

    /**
     * Returns the pending draft, creating it from faq when there is none. A new draft is a
     * follow-up (isTopic "0") that copies faq's topic, chapter, quote and reading-range fields. A
     * reused draft is flagged "1" again. In both cases the submit time is reset to now.
     */
    private Faq buildDraftFaq() {
        if (draftFaq == null) {
            // 草稿箱为空，构造新的草稿项
            draftFaq = new Faq();
            draftFaq.setIsTopic("0");
            draftFaq.setQuestionId(faq.getQuestionId());
            draftFaq.setTopicId(faq.getTopicId());
            draftFaq.setIsRead(faq.getIsRead());
            draftFaq.setFaqType(faq.getFaqType());
            draftFaq.setChapterName(faq.getChapterName());
            draftFaq.setSectionId(faq.getSectionId());
            draftFaq.setSectionName(faq.getSectionName());
            draftFaq.setQuestionIdValue(faq.getQuestionIdValue());
            draftFaq.setQuoteContent(faq.getQuoteContent());
            draftFaq.setFaqTypeValue(faq.getFaqTypeValue());
            draftFaq.setOid(faq.getOid());
            draftFaq.setStartPtag(faq.getStartPtag());
            draftFaq.setStartPosition(faq.getStartPosition());
            draftFaq.setEndPtag(faq.getEndPtag());
            draftFaq.setEndPosition(faq.getEndPosition());
            draftFaq.setPieceId(faq.getPieceId());
            draftFaq.setPieceName(faq.getPieceName());
        } else {
            draftFaq.setIsDraft("1");
        }

        // The new time is also the key that getRowIdBySubmitDate uses to find the draft's row
        // after it is saved.
        draftFaq.setBookName(DateUtils.formatDateTime(new Date()));
        draftFaq.setAnswerDate(draftFaq.getBookName());
        return draftFaq;
    }

}
