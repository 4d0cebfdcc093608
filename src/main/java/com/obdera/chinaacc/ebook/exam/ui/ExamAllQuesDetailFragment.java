/*
 * Shows a question-detail screen with a header and an embedded ExamAllQuestionsFragment, which is
 * added as a child under the tag "mExamAllQuesFrag". The filter button opens a popup with three
 * items. Tapping any of them dismisses the popup and broadcasts an ACTION_FILTER_QUES intent whose
 * "filter" extra names the chosen set. reloadAllQues() refreshes the child list and then
 * broadcasts the ALL_QUES filter. The back button clears MainActivity.examMode and asks the host
 * activity to switch to page 202.
 */
package com.obdera.chinaacc.ebook.exam.ui;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.exam.ui.base.ExamBaseFragment;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;

/**
 * 题目详情页，可通过弹出菜单筛选题目
 */
public class ExamAllQuesDetailFragment extends ExamBaseFragment {
    private ImageView backBtn;          // 返回按钮
    private ImageView filterBtn;        // 过滤选择按钮
    private TextView titleText;

    private ExamAllQuestionsFragment allQuesFrag;   // 题目列表fragment

    /**
     * Built lazily on the first tap of the filter button and reused afterwards, so the item
     * listeners and background are set up once.
     */
    private PopupWindow filterPopup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.frag_exam_all_ques_detail, container, false);

        backBtn = (ImageView) view.findViewById(R.id.iv_head_left);
        filterBtn = (ImageView) view.findViewById(R.id.iv_head_right);
        titleText = (TextView) view.findViewById(R.id.tv_head_title);

        backBtn.setVisibility(View.VISIBLE);
        filterBtn.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.VISIBLE);
        filterBtn.setImageResource(R.drawable.exam_btn_choose_selector);
        titleText.setText("题目详情");

        // Must run after the findViewById calls above, because the listeners are attached to
        // backBtn and filterBtn, which would still be null before them.
        setupListeners();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The tag here must match the one used in ft.add() below; otherwise the existing child
        // would not be found and a second list would be stacked in the container.
        allQuesFrag = (ExamAllQuestionsFragment) getChildFragmentManager()
                .findFragmentByTag("mExamAllQuesFrag");
        if (allQuesFrag != null) {
            return;
        }
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // A list fragment is created and added only when none was restored. isRecycleBin false
        // means the normal question list.
        allQuesFrag = new ExamAllQuestionsFragment();
        Bundle args = new Bundle();
        args.putBoolean("isRecycleBin", false);
        allQuesFrag.setArguments(args);

        ft.add(R.id.ques_container, allQuesFrag, "mExamAllQuesFrag");
        // commit() is asynchronous, so allQuesFrag is assigned at once even though its view is
        // created later.
        ft.commit();
    }

    private void setupListeners() {
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast below assumes the host is MainActivity; any other host would throw
                // ClassCastException.
                MainActivity.examMode = false;
                // 跳转到页面202
                ((MainActivity) activity).switchPage(202);
            }
        });

        filterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterPopup(v);
            }
        });
    }

    private void showFilterPopup(View anchor) {
        if (filterPopup == null) {
            View contentView = View.inflate(activity, R.layout.exam_myques_popup, null);

            // Converts 200dp to pixels for the popup width; for example, a display density of 2.0
            // gives 400 px.
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    200, activity.getResources().getDisplayMetrics());

            // The last argument makes the popup focusable, so it takes key events such as back
            // while it is shown.
            filterPopup = new PopupWindow(contentView, width, ViewGroup.LayoutParams.WRAP_CONTENT,
                    true);

            TextView allQues = (TextView) contentView.findViewById(R.id.exam_myques_popup_all);
            TextView myCollects = (TextView) contentView.findViewById(R.id.exam_myques_popup_collect);
            TextView myErrQues = (TextView) contentView.findViewById(R.id.exam_myques_popup_error);

            FilterItemClickListener clickListener = new FilterItemClickListener();
            allQues.setOnClickListener(clickListener);
            myCollects.setOnClickListener(clickListener);
            myErrQues.setOnClickListener(clickListener);

            // An empty background drawable is set so that, on older platform versions, touching
            // outside the popup or pressing back dismisses it.
            filterPopup.setBackgroundDrawable(new BitmapDrawable());
        }

        // Opens the popup below the filter button that was tapped, reusing the same instance on
        // every tap.
        filterPopup.showAsDropDown(anchor);
    }


    /**
     * 响应筛选的点击处理器，根据点击项的id发送带不同filter内容的广播
     */
    private final class FilterItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // If the tapped view matches none of the three ids, filter stays null and the
            // broadcast carries a null "filter" extra.
            String filter = null;
            switch (v.getId()) {
                case R.id.exam_myques_popup_all:
                    filter = "ALL_QUES";
                    break;
                case R.id.exam_myques_popup_collect:
                    filter = "MEMBER_FAV_QUES";
                    break;
                case R.id.exam_myques_popup_error:
                    filter = "MEMBER_MIS_QUES";
                    break;
            }

            // The popup is closed before the broadcast goes out, so the popup is already gone when
            // the filter is applied.
            filterPopup.dismiss();
            sendFilterBroadcast(filter);
        }
    }

    /**
     * allQuesFrag is set only in onActivityCreated(), so this must not run before onActivityCreated(). The list is reloaded and
     * the filter is reset to all questions.
     */
    public void reloadAllQues() {
        // The list is refreshed first and the ALL_QUES broadcast follows, so any filter chosen
        // earlier in the popup is cleared.
        allQuesFrag.onRefresh();
        sendFilterBroadcast("ALL_QUES");
    }

    /**
     * 给AllQuesFragment发送筛选标识的广播
     */
    private void sendFilterBroadcast(String filter) {
        // Receivers must register for this exact action string and read the "filter" extra.
        Intent intent = new Intent("com.obdera.chinaacc.ACTION_FILTER_QUES");
        intent.putExtra("filter", filter);
        activity.sendBroadcast(intent);
    }

}
