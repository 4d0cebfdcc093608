/*
 * Renders one scan result. showData writes a count sentence with its number highlighted, a page
 * index and a progress ring, and up to three chapter lines, falling back to the result's name when
 * there are none. It then fills the question and point lists, hiding each list and its title when
 * that list is empty. Tapping an item opens the question or point detail screen when logged in.
 * Otherwise it opens the login screen, passing the target class under "classStr" along with the
 * same bundle. The click handlers read the scanResult field that showData last stored.
 */
package com.obdera.chinaacc.ebook.scan.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.LoginActivity;
import com.obdera.chinaacc.ebook.scan.adapter.PointResultAdapter;
import com.obdera.chinaacc.ebook.scan.adapter.QuestionAdapter;
import com.obdera.chinaacc.ebook.scan.model.ScanContent;
import com.obdera.chinaacc.ebook.scan.model.ScanExercise;
import com.obdera.chinaacc.ebook.scan.model.ScanPoint;
import com.obdera.chinaacc.ebook.scan.model.ScanQuestion;
import com.obdera.chinaacc.ebook.scan.ui.ScanPointDetailActivity;
import com.obdera.chinaacc.ebook.scan.ui.ScanQuestionDetailActivity;

import java.util.List;

public class ScanDataView {
    private Context context;
    private ScrollView scrollView;
    private View contentView;
    private TextView scanCountTxt, pageIndexTxt;
    private CycleBgView progressView;
    private LinearLayout chapterNameLayout, scanQuestionTitle;
    private ListView questionListView;
    private QuestionAdapter questionAdapter;
    private List<ScanQuestion> questions;
    private List<ScanExercise> chapterNames;

    private LinearLayout scanPointTitle;
    private ListView scanPointListView;
    private PointResultAdapter pointAdapter;
    private List<ScanPoint> scanPoints;

    private ScanContent scanResult;

    public View getContentView() {
        return contentView;
    }

    public ScanDataView(Context context) {
        this.context = context;
        initViews();
        bindListeners();
    }

    private void initViews() {
        contentView = LayoutInflater.from(context).inflate(R.layout.view_scan_data, null);
        scrollView = (ScrollView) contentView.findViewById(R.id.scroll_view);
        scrollView.smoothScrollTo(0, 20);
        scanCountTxt = (TextView) contentView.findViewById(R.id.scanCountView);
        pageIndexTxt = (TextView) contentView.findViewById(R.id.page_index_txt);
        chapterNameLayout = (LinearLayout) contentView.findViewById(R.id.chapterNameLay);

        questionListView = (ListView) contentView.findViewById(R.id.scan_question_listView);
        progressView = (CycleBgView) contentView.findViewById(R.id.pageProgress);
        scanQuestionTitle = (LinearLayout) contentView.findViewById(R.id.scan_question_title);

        scanPointTitle = (LinearLayout) contentView.findViewById(R.id.scan_point_title);
        scanPointListView = (ListView) contentView.findViewById(R.id.scan_point_listView);
    }

    private void bindListeners() {
        questionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // questions is replaced on each showData call together with the adapter's list, so
                // the position matches the tapped row.
                ScanQuestion scanQuestion = questions.get(position);
                Bundle bundle = new Bundle();
                bundle.putSerializable("scanQuestion", scanQuestion);
                // Both extras go into one bundle, so the detail screen and the login detour
                // receive the same data.
                bundle.putSerializable("scanResult", scanResult);

                if (PageExtra.isLoggedIn()) {
                    // The row's tag is cast to QuestionAdapter.QuestionHolder. The null checks
                    // skip recoloring when the row has no holder or no text view. Only the
                    // logged-in path recolors the tapped question.
                    QuestionAdapter.QuestionHolder holder = (QuestionAdapter.QuestionHolder) view.getTag();
                    if (holder != null && holder.questionText != null) {
                        holder.questionText.setTextColor(context.getResources().getColor(R.color.scan_result_question_item));
                    }
                    Intent intent = new Intent(context, ScanQuestionDetailActivity.class);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, LoginActivity.class);
                    // The destination Class travels as a Serializable extra, alongside the bundle,
                    // so the login screen receives both the target and its data.
                    intent.putExtra("classStr", ScanQuestionDetailActivity.class);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }

            }
        });

        scanPointListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // Same pattern as the question list: the index into scanPoints matches the point
                // adapter's list.
                bundle.putSerializable("scanPoint", scanPoints.get(position));
                bundle.putSerializable("scanResult", scanResult);
                if (PageExtra.isLoggedIn()) {
                    Intent intent = new Intent(context, ScanPointDetailActivity.class);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.putExtra("classStr", ScanPointDetailActivity.class);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }

            }
        });
    }

    /**
     * A null result is ignored and the previously shown content stays.
     */
    public void showData(ScanContent scanResult) {
        if (scanResult != null) {
            this.scanResult = scanResult;

            // The sentence embeds the value from getLessonId; for example 12 yields a sentence
            // with "12" between 第 and 次.
            String contentStr = "您是第" + scanResult.getLessonId() + "次扫描的学员，继续加油！";
            SpannableStringBuilder builder = new SpannableStringBuilder(contentStr);
            ForegroundColorSpan redSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.c_0099ff));
            // The span starts just after 第 and ends, exclusively, at 次, so only the number is
            // colored. For 12: 第 is at index 2 and 次 at index 5, so characters 3 to 4 ("12") are
            // colored.
            builder.setSpan(redSpan, contentStr.indexOf("第") + 1, contentStr.indexOf("次"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            scanCountTxt.setText(builder);
            pageIndexTxt.setText(scanResult.getPaperId() + "");
            // This skips a division by zero, and the progress keeps its previous value. The float
            // cast keeps fractions: page 30 of 120 gives 0.25, not integer 0.
            if (scanResult.getTotalCount() != 0) {
                progressView.setProgress((float) scanResult.getPaperId() / scanResult.getTotalCount());
            }

            // Old chapter lines are cleared so that repeated showData calls do not stack them.
            chapterNameLayout.removeAllViews();
            chapterNames = scanResult.getExercises();
            if (chapterNames != null && chapterNames.size() > 0) {
                // At most three lines are shown: 5 exercises give 3 lines, 2 exercises give 2.
                int sizeMax = chapterNames.size() > 3 ? 3 : chapterNames.size();
                for (int i = 0; i < sizeMax; i++) {
                    TextView textView = new TextView(context);
                    textView.setSingleLine(true);
                    textView.setEllipsize(TextUtils.TruncateAt.END);
                    textView.setTextSize(12);
                    textView.setTextColor(context.getResources().getColor(R.color.black));
                    String explanation = chapterNames.get(i).getExplanation();
                    textView.setText(explanation);
                    chapterNameLayout.addView(textView);
                }
            } else {
                // The fallback line runs when exercises is null or empty and shows the result's
                // name with the same styling as the chapter lines.
                TextView textView = new TextView(context);
                textView.setSingleLine(true);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setTextSize(12);
                textView.setTextColor(context.getResources().getColor(R.color.black));

                String explanation = scanResult.getName();
                textView.setText(explanation);
                chapterNameLayout.addView(textView);
            }

            // Each list is updated from the new result after the header, and an empty list hides
            // its section.
            questions = scanResult.getQuestions();
            updateQuestionList();
            scanPoints = scanResult.getPoints();
            updatePointList();
        }
    }

    private void updateQuestionList() {
        // Null and empty are treated alike: the title and the list are both hidden.
        if (questions == null || questions.size() == 0) {
            scanQuestionTitle.setVisibility(View.GONE);
            questionListView.setVisibility(View.GONE);
        } else {
            questionListView.setVisibility(View.VISIBLE);
            scanQuestionTitle.setVisibility(View.VISIBLE);
            // The adapter is created on the first non-empty list and is reused with fresh data
            // after that.
            if (questionAdapter == null) {
                questionAdapter = new QuestionAdapter(questions, context);
                questionListView.setAdapter(questionAdapter);
            } else {
                questionAdapter.setQuestions(questions);
                questionAdapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePointList() {
        // Mirrors updateQuestionList for the point section.
        if (scanPoints == null || scanPoints.size() == 0) {
            scanPointTitle.setVisibility(View.GONE);
            scanPointListView.setVisibility(View.GONE);
        } else {
            scanPointTitle.setVisibility(View.VISIBLE);
            scanPointListView.setVisibility(View.VISIBLE);
            if (pointAdapter == null) {
                pointAdapter = new PointResultAdapter(scanPoints, context);
                scanPointListView.setAdapter(pointAdapter);
            } else {
                pointAdapter.setPoints(scanPoints);
                pointAdapter.notifyDataSetChanged();
            }
        }

    }

}
