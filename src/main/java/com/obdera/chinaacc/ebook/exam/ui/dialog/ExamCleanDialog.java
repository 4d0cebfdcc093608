/*
 * Bottom dialog that reports mistake counts and lets the user practise either all mistaken
 * questions or only the last set. The counts and the last display time come from the map given to
 * the constructor. onCreateDialog formats them into a string resource, colours two number spans
 * red and records the current time as the last show time. Both buttons open ExamExerciseAct with
 * the same extras except one boolean flag, and every click then dismisses the dialog.
 */
package com.obdera.chinaacc.ebook.exam.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.util.EventTracker;
import com.obdera.chinaacc.ebook.exam.net.QuesListLoader;
import com.obdera.chinaacc.ebook.exam.ui.ExamExerciseAct;
import com.obdera.frame.util.StringUtil;

import java.util.Date;
import java.util.Map;

public class ExamCleanDialog extends DialogFragment implements
        View.OnClickListener {

    private Activity activity;
    private int errorSum, lastErrorSum;
    private String lastShowDate;

    public ExamCleanDialog() {

    }

    @SuppressLint("ValidFragment")
    public ExamCleanDialog(Map<String, Object> map) {
        // ERROR_SUM and LAST_ERROR_SUM must hold Integer values; a missing key unboxes null and
        // throws NullPointerException. These fields are not saved, so only an instance built
        // through this constructor has them set.
        errorSum = (Integer) map.get("ERROR_SUM");
        lastErrorSum = (Integer) map.get("LAST_ERROR_SUM");
        lastShowDate = (String) map.get("LAST_SHOW_DATE");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(activity, R.layout.view_exam, null);
        // A null or empty date is shown as 之前. Otherwise only the first ten characters are kept,
        // so a shorter string throws StringIndexOutOfBoundsException.
        lastShowDate = StringUtil.isEmpty(lastShowDate) ? "之前" : lastShowDate
                .substring(0, 10);
        TextView textView = (TextView) view.findViewById(R.id.exam_clean_info);
        String str = String.format(
                getResources().getString(R.string.view_exam_toast), lastShowDate,
                lastErrorSum, errorSum);
        SpannableStringBuilder style = new SpannableStringBuilder(str);
        // Each span starts one past its marker character and ends before 道. For text like 有12道,
        // the start is the index of 有 plus 1 and the end is the index of 道, so only 12 turns red.
        // The second span runs from after 洞 to the last 道. A missing marker makes indexOf return
        // -1, which gives a start of 0.
        style.setSpan(
                new ForegroundColorSpan(Color.RED),
                str.indexOf("有") + 1,
                str.indexOf("道"),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(
                new ForegroundColorSpan(Color.RED),
                str.indexOf("洞") + 1,
                str.lastIndexOf("道"),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(style);
        Button btn_clean_all = (Button) view
                .findViewById(R.id.exam_clean_all);
        Button btn_clean_last = (Button) view
                .findViewById(R.id.exam_clean_last);
        ImageView iv_hint_close = (ImageView) view
                .findViewById(R.id.exam_clean_close);
        btn_clean_all.setOnClickListener(this);
        btn_clean_last.setOnClickListener(this);
        iv_hint_close.setOnClickListener(this);
        // The time is stored each time the dialog view is built, whatever button is pressed
        // afterwards.
        AppPreferences.getInstance().setLastShowTime(new Date());
        Dialog dialog = new Dialog(activity,
                R.style.takePhotoDialog);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exam_clean_all:
                EventTracker.trackLdAll(getContext());
                startAllErrorExercise();
                break;
            case R.id.exam_clean_last:
                EventTracker.trackLdLasttime(getContext());
                // 如果上次错题数不为0
                if (lastErrorSum != 0) {
                    startLastErrorExercise();
                }
                break;
        }
        // The close icon matches no case and only dismisses. The last-mistake button also only
        // dismisses when lastErrorSum is 0.
        dismiss();
    }

    /**
     * Differs from startAllErrorExercise only in the SHOULD_SHOULD_LAST_MIS flag; both start from
     * the attached activity.
     */
    private void startLastErrorExercise() {

        Intent intent = new Intent(activity, ExamExerciseAct.class);
        intent.putExtra("source_type", 14);
        intent.putExtra("showType", ExamExerciseAct.ExamShowType.DO_MEMBER_QUES);
        intent.putExtra("loadType", QuesListLoader.QueryType.UID);
        intent.putExtra("SHOULD_SHOULD_LAST_MIS", true);
        activity.startActivity(intent);
    }

    private void startAllErrorExercise() {

        Intent intent = new Intent(activity, ExamExerciseAct.class);
        intent.putExtra("source_type", 14);
        intent.putExtra("showType", ExamExerciseAct.ExamShowType.DO_MEMBER_QUES);
        intent.putExtra("loadType", QuesListLoader.QueryType.UID);
        intent.putExtra("SHOULD_SHOULD_ALL_MIS", true);
        activity.startActivity(intent);
    }
}
