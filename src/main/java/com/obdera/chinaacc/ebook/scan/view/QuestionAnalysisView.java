/*
 * Shows the analysis of one scanned question. loadQuestion checks the network, shows the
 * activity's loading dialog and runs a QuestionAnalysisRequest that reports back through
 * messageHandler. On code 0 the handler stores the returned question and its points, and
 * fillContent writes the stem, answer, analysis, statistics and point list into the inflated
 * layout. Tapping a point opens ScanPointDetailActivity with that point and the scanResult given
 * to the latest loadQuestion call.
 */
package com.obdera.chinaacc.ebook.scan.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.ui.AppBaseActivity;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.scan.adapter.PointAdapter;
import com.obdera.chinaacc.ebook.scan.callback.ScanCallback;
import com.obdera.chinaacc.ebook.scan.model.ScanContent;
import com.obdera.chinaacc.ebook.scan.model.ScanPoint;
import com.obdera.chinaacc.ebook.scan.model.ScanQuestion;
import com.obdera.chinaacc.ebook.scan.request.QuestionAnalysisRequest;
import com.obdera.chinaacc.ebook.scan.ui.ScanPointDetailActivity;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;

import java.util.List;

public class QuestionAnalysisView {

    private Context context;
    private AppBaseActivity activity;
    private SearchExamContentView questionContentView, correctAnswerView, answerAnalysisView;
    private TextView respondCount, percentCorrectTxt, easyWrongOptionTxt;
    private ListView optionListView;
    private PointAdapter optionAdapter;
    private View contentView;
    private QuestionAnalysisRequest analysisTask;
    private List<ScanPoint> scanPoints;
    private ScanQuestion question;
    ScanContent scanResult;

    public View getContentView() {
        return contentView;
    }

    public QuestionAnalysisView(Context context) {
        this.context = context;
        // The context must be an AppBaseActivity or this cast throws; the activity is needed to
        // show and dismiss the loading dialog.
        this.activity = (AppBaseActivity) context;
        initViews();
        bindListeners();
    }

    private void initViews() {
        // Inflated without a parent; the caller attaches the view returned by getContentView.
        contentView = LayoutInflater.from(context).inflate(R.layout.view_scan_question_analysis, null);
        questionContentView = (SearchExamContentView) contentView.findViewById(R.id.question_content_view);
        correctAnswerView = (SearchExamContentView) contentView.findViewById(R.id.correct_answer_view);
        answerAnalysisView = (SearchExamContentView) contentView.findViewById(R.id.answer_analysis_view);
        respondCount = (TextView) contentView.findViewById(R.id.respond_count_txt);
        percentCorrectTxt = (TextView) contentView.findViewById(R.id.percent_correct_txt);
        easyWrongOptionTxt = (TextView) contentView.findViewById(R.id.easywrong_option_txt);
        optionListView = (ListView) contentView.findViewById(R.id.scan_option_listView);
    }

    private void bindListeners() {
        optionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // scanPoints is only set once a request succeeds; the position indexes the same
                // list that refreshOptions handed to the adapter.
                ScanPoint scanPoint = scanPoints.get(position);
                Intent intent = new Intent(context, ScanPointDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("scanPoint", scanPoint);
                // This is the scanResult stored by the latest loadQuestion call, and it may be
                // null.
                bundle.putSerializable("scanResult", scanResult);
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        });
    }

    /**
     * 消息处理
     */
    private ScanCallback messageHandler = new ScanCallback() {

        @Override
        public void onMessage(Message msg) {
            // Dismissed before the switch, so the dialog closes for every code, including errors
            // and unknown values.
            activity.dismissLoadingDialog();
            // -2 is a network failure and -1 is no data; each only shows a toast and keeps the old
            // content. 0 carries a ScanQuestion in msg.obj. Any other code is ignored.
            switch (msg.what) {
                case -2:
                    Toast.makeText(context, "请求网络异常！", Toast.LENGTH_SHORT).show();
                    break;
                case -1:
                    Toast.makeText(context, "没有最新数据！", Toast.LENGTH_SHORT).show();
                    break;
                case 0:
                    question = (ScanQuestion) msg.obj;
                    scanPoints = question.getPoints();
                    fillContent();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * A null question does nothing: no dialog, no request, and scanResult is left unchanged.
     */
    public void loadQuestion(ScanQuestion question, ScanContent scanResult) {
        if (question != null) {
            this.scanResult = scanResult;
            if (NetworkUtil.isNetworkAvailable(context)) {
                activity.showLoadingDialog(R.string.data_loading);
                // The request object is created once and reused; each call sets the new question
                // on it before execute.
                if (analysisTask == null) {
                    analysisTask = new QuestionAnalysisRequest(messageHandler);
                }
                analysisTask.setQuestion(question);
                analysisTask.execute();
            } else {
                // When offline only a warning toast appears; the loading dialog was never shown,
                // so there is nothing to dismiss.
                AppUtils.showToast(context, R.drawable.tips_warning, R.string.please_online_fault);
            }
        }
    }

    private void fillContent() {
        questionContentView.setContent(buildAnalysisHtml());
        String correctAns = question.getAnswer().trim();
        // An answer that is empty, or that reads "null" in any letter case, is replaced by
        // placeholder text.
        if (StringUtil.isEmpty(correctAns) || corresponds(correctAns)) {
            correctAns = "暂无内容";
        }
        correctAnswerView.setContent(correctAns);
        String analysis = question.getAnalysis().trim();
        if (StringUtil.isEmpty(analysis) || corresponds(analysis)) {
            analysis = "暂无内容";
        }
        answerAnalysisView.setContent(analysis);
        // Appending "" turns the count into a String, so setText treats it as text.
        respondCount.setText(question.getDoCount() + "");
        percentCorrectTxt.setText(question.getAccuracy());
        // An empty most-mistaken option shows a short placeholder instead of a blank field.
        if (StringUtil.isEmpty(question.getFallibilityOption())) {
            easyWrongOptionTxt.setText("暂无");
        } else {
            easyWrongOptionTxt.setText(question.getFallibilityOption());
        }
        refreshOptions();
    }

    /**
     * 题目解析控件填充HTML内容
     */
    private String buildAnalysisHtml() {
        // Example: parent "Case A" with name "Which?" gives "Case A<br/>Which?". A parent of
        // "null" gives just "Which?". An empty name gives the placeholder whatever the parent is,
        // because that branch overwrites stemHtml instead of appending to it.
        String stemHtml = "";
        String parentContent = question.getParentContent().trim();
        String contentHtml = question.getName().trim();

        if (!StringUtil.isEmpty(parentContent) && !corresponds(parentContent)) {
            stemHtml = parentContent + "<br/>";
        }

        if (StringUtil.isEmpty(contentHtml) || corresponds(contentHtml)) {
            stemHtml = "暂无内容";
        } else {
            stemHtml += contentHtml;
        }

        return stemHtml;
    }

    private void refreshOptions() {
        // The adapter is built on the first successful fill; later fills swap in the new points
        // and refresh it.
        if (optionAdapter == null) {
            optionAdapter = new PointAdapter(scanPoints, context);
            optionListView.setAdapter(optionAdapter);
        } else {
            optionAdapter.setPoints(scanPoints);
            optionAdapter.notifyDataSetChanged();
        }

    }

    private boolean corresponds(String content) {
        // The text is lowercased before it is compared, so "NULL" and "Null" also count as empty
        // content.
        return "null".equals(content.toLowerCase());
    }

    public ScanQuestion getQuestion() {
        return question;
    }

}
