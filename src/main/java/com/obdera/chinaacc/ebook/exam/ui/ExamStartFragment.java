/*
 * Shows a prompt with a question count and a start button that opens ExamExerciseAct for a result
 * with request code 101. The count, loadType, loadID and filter come from the arguments bundle,
 * which is read once in onActivityCreated(). A parent that reuses an attached instance updates it
 * through showQuesCount() and the setters. The start button passes the current loadType, loadID
 * and filter, plus source_type 14 and showType DO_MEMBER_QUES.
 */
package com.obdera.chinaacc.ebook.exam.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.exam.net.QuesListLoader;
import com.obdera.chinaacc.ebook.exam.ui.base.ExamBaseFragment;

public class ExamStartFragment extends ExamBaseFragment {
    private TextView tipText;       // 提示界面tip
    private Button startButton;     // 开始练习按钮

    /**
     * These three values are read from the arguments, can be replaced by the setters, and are
     * copied into the launch extras on each tap.
     */
    private QuesListLoader.QueryType loadType;  // 装载方式
    private String loadId;          // 装载id
    private String filter;          // 过滤标识

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.holder_exam_start, container, false);

        tipText = (TextView) view.findViewById(R.id.exam_tv_starttip);
        startButton = (Button) view.findViewById(R.id.exam_allques_start);

        setupStartButton();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 获取界面作为Fragment需要的参数
        Bundle args = getArguments();
        // getArguments() must not be null here. A missing "quesCnt" key reads as 0, and a missing
        // "filter" reads as null.
        int quesCnt = args.getInt("quesCnt");
        loadType = (QuesListLoader.QueryType) args.getSerializable("loadType");
        loadId = args.getString("loadID");
        filter = args.getString("filter");

        // 显示相关数目提示
        showQuesCount(quesCnt);
    }

    private void setupStartButton() {
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ExamExerciseAct.class);
                Bundle extras = new Bundle();
                extras.putSerializable("loadType", loadType);
                extras.putString("loadID", loadId);
                extras.putString("filter", filter);
                extras.putInt("source_type", 14);
                extras.putSerializable("showType", ExamExerciseAct.ExamShowType.DO_MEMBER_QUES);
                intent.putExtras(extras);
                // The activity's startActivityForResult() is called, so the result goes to the
                // activity's onActivityResult(), not to this fragment's.
                activity.startActivityForResult(intent, 101);
            }
        });
    }

    public void showQuesCount(int quesCnt) {
        // tip提示部分
        String prefix = "您好！共有";
        String suffix = "道潜在错题漏洞，快来练习扫除漏洞吧！";

        // For example, a count of 12 gives "您好！共有12道…". The first "有" is at index 4 and the first
        // "道" is at index 7, so the span covers indices 5 to 6, which is "12". This works because
        // the prefix contains no "道" and the suffix contains no "有".
        String tipStr = prefix + quesCnt + suffix;
        SpannableStringBuilder spanText = new SpannableStringBuilder(tipStr);

        // 设置显示样式
        spanText.setSpan(new ForegroundColorSpan(Color.parseColor("#DC202D")), tipStr.indexOf("有") + 1, tipStr.indexOf("道"), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spanText.setSpan(new StyleSpan(Typeface.BOLD), tipStr.indexOf(
                "有") + 1, tipStr.indexOf("道"), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        // Replaces any earlier text, so calling this again with a new count restyles only the new
        // number.
        tipText.setText(spanText);
    }

    /**
     * Used when an attached instance is reused, because the arguments bundle is read only once in
     * onActivityCreated().
     */
    public void setLoadType(QuesListLoader.QueryType loadType) {
        this.loadType = loadType;
    }

    /**
     * Like setLoadType(), it affects only the next tap on the start button.
     */
    public void setLoadId(String loadId) {
        this.loadId = loadId;
    }

    /**
     * No code here calls this setter. A new instance whose arguments lack "filter" keeps a null
     * filter until it is set.
     */
    public void setFilter(String filter) {
        this.filter = filter;
    }
}
