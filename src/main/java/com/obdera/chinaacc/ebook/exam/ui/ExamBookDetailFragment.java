/*
 * Shows a book detail screen with two tabs in book_detail_container. One tab is the catalog
 * (ExamBookCategoryFragment); the other is the recycle bin (an ExamAllQuestionsFragment created
 * with isRecycleBin true). A tab click restyles the two buttons and calls switchTab(). switchTab()
 * adds or shows the chosen fragment, hides the previous one (currentFrag) in the same transaction,
 * and shows the clear button only on the recycle-bin tab. Clearing asks for confirmation, then
 * sends a KillQuesRequest through Volley. When the response code is "1", recycled questions are
 * deleted locally on a worker thread and the list is refreshed on the UI thread.
 */
package com.obdera.chinaacc.ebook.exam.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.exam.adapter.ExamChapterAdapter;
import com.obdera.chinaacc.ebook.exam.data.ExamDao;
import com.obdera.chinaacc.ebook.exam.net.KillQuesRequest;
import com.obdera.chinaacc.ebook.exam.net.QuesListLoader;
import com.obdera.chinaacc.ebook.exam.ui.answercard.ConfirmDialogFragment;
import com.obdera.chinaacc.ebook.exam.ui.base.ExamBaseFragment;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.util.TimeUtil;

import java.util.Map;

/**
 * 题库详情页，包含目录和回收站两个标签
 */
public class ExamBookDetailFragment extends ExamBaseFragment {
    private ImageView backBtn;
    private ImageView clearBtn;
    private Button allQuesBtn;
    private Button collectorBtn;

    /**
     * -1 equals View.NO_ID, which no tab button has, so the first tab click always passes the
     * change check.
     */
    private int selectedTabId = -1;

    private ExamBookCategoryFragment categoryFrag;
    private ExamAllQuestionsFragment allQuesFrag;

    /**
     * The fragment shown by the last switchTab(). The next switch hides it, and it is null before
     * the first switch.
     */
    private Fragment currentFrag;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_book_detail, container, false);

        allQuesBtn = (Button) view.findViewById(R.id.exam_btn_allques);
        collectorBtn = (Button) view.findViewById(R.id.exam_btn_collector);
        backBtn = (ImageView) view.findViewById(R.id.exam_title_back);
        clearBtn = (ImageView) view.findViewById(R.id.exam_title_clear);

        setupListeners();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On the first call selectedTabId is still -1, so refreshCurrentTab() goes through
        // performClick() on the catalog tab.
        refreshCurrentTab();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setupListeners() {
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 清除保存的题库id
                AppPreferences.getInstance().setExamEbookId("");
                // 跳转到页面102
                ((MainActivity) activity).switchPage(102);
            }
        });

        TabClickListener clickListener = new TabClickListener();
        allQuesBtn.setOnClickListener(clickListener);
        collectorBtn.setOnClickListener(clickListener);

        //清空回收站
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // allQuesFrag stays null until the recycle-bin tab has been opened once. Until
                // then, and while the list is empty, the toast is shown instead of the dialog.
                if (allQuesFrag != null && allQuesFrag.getQuestionCount() > 0) {
                    showClearRecycleDialog();
                } else {
                    Toast.makeText(activity, "回收站是空的", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    //清除回收站
    private void showClearRecycleDialog() {
        // The left button confirms ("确定") and the right button cancels. Only onLeftClick() starts
        // the clearing.
        ConfirmDialogFragment confirm = new ConfirmDialogFragment();
        confirm.setTitle("提示", 0);
        confirm.setContent("是否清空回收站题目？", 0);
        confirm.setLeftButton("确定", 0);
        confirm.setRightButton("取消", 0);
        confirm.setListener(new ConfirmDialogFragment.ConfirmListener() {
            @Override
            public void onRightClick() {
            }

            @Override
            public void onLeftClick() {
                // The overlay is shown before the request starts; the response and error handlers
                // hide it again.
                showLoadingFragment(R.id.book_detail_container);
                clearRecycleBin();
            }

            @Override
            public void onCancel() {
            }
        });
        confirm.show(getChildFragmentManager(), "clearRecycleDialog");
    }

    private void clearRecycleBin() {
        if (NetworkUtil.isNetworkAvailable(activity)) {
            // Declared final so that the response listener and the worker thread below can use it.
            final String uid = PageExtra.getUserId();

            String time = TimeUtil.getCurrentTime();
            // The hash covers uid, time and the personal key joined without separators. The same
            // time string is sent in the "time" header, so the hash and the header come from one
            // reading of the clock.
            String pkey = HashUtil.digest(uid + time + AppConfig.getPersonalKey());

            final String url = AppConfig.getMemberApi() + AppConstants.QUES_RECYCLE_PATH;
            KillQuesRequest request = new KillQuesRequest(url,
                    new Response.Listener<Map<String, Object>>() {

                        @Override
                        public void onResponse(Map<String, Object> result) {
                            // The code is compared as a string. Any value other than "1",
                            // including a missing code, takes the failure branch.
                            String code = (String) result.get("code");
                            //刷新题目
                            if ("1".equals(code)) {
                                // The local deletion runs on a new thread to keep the database
                                // work off the UI thread. The toast, overlay and list refresh are
                                // posted back through clearBtn, because they must run on the main
                                // thread.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        ExamDao examDao = new ExamDao();
                                        examDao.clearRecycledQuestions(uid);
                                        clearBtn.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(activity, "操作成功", Toast.LENGTH_SHORT).show();
                                                hideLoadingFragment();
                                                // 重新加载
                                                allQuesFrag.onRefresh();
                                            }
                                        });
                                    }
                                }.start();
                            } else {
                                Toast.makeText(activity, "清空失败", Toast.LENGTH_SHORT).show();
                                hideLoadingFragment();
                            }
                        }

                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    Toast.makeText(activity, "清空失败", Toast.LENGTH_SHORT).show();
                    hideLoadingFragment();
                }

            });

            // The parameters are written into the map returned by getHeaders(). If that call
            // throws, the exception is printed and the request is still queued.
            Map map = null;
            try {
                map = request.getHeaders();
                map.put("time", time);
                map.put("uid", uid);
                map.put("questionID", "");
                map.put("ebookID", "");
                map.put("operateType", "3");
                map.put("pkey", pkey);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Logs the request as a URL built from the base address and the same parameter map.
            Logger.log("clearRecycle", "clearRecycle url = " + StringUtil.buildUrl(url, map));
            // Queued on the application's shared Volley queue, which delivers the listener
            // callbacks on the main thread.
            BaseApplication.getInstance().getRequestQueue().add(request);

        } else {
            Toast.makeText(activity, "网络不可用", Toast.LENGTH_SHORT).show();
        }

    }


    private final class TabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int currentTabId = v.getId();
            // Tapping the tab that is already selected does nothing. refreshCurrentTab() gets
            // around this check by calling switchTab() directly.
            if (selectedTabId != currentTabId) {
                selectedTabId = currentTabId;
                switch (currentTabId) {
                    case R.id.exam_btn_allques:
                        allQuesBtn.setBackgroundResource(R.drawable.title_tab_left_selected);
                        allQuesBtn.setTextColor(getResources().getColor(R.color.white));

                        collectorBtn.setBackgroundResource(R.drawable.title_tab_right_normal);
                        collectorBtn.setTextColor(getResources().getColor(R.color.c_0099ff));
                        break;

                    case R.id.exam_btn_collector:
                        allQuesBtn.setBackgroundResource(R.drawable.title_tab_left_normal);
                        allQuesBtn.setTextColor(getResources().getColor(R.color.c_0099ff));

                        collectorBtn.setBackgroundResource(R.drawable.title_tab_right_selected);
                        collectorBtn.setTextColor(getResources().getColor(R.color.white));
                        break;
                }

                switchTab();
            }
        }
    }

    /**
     * 根据当前选择的Tab，切换到相应的Fragment页面
     */
    private void switchTab() {
        // 检查当前选中的tab项，隐藏之前选中的Fragment，显示新的Fragment
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        // currentFrag still points at the previous tab here and is updated only after the commit.
        // That is why the hide below removes the old fragment rather than the new one.
        switch (selectedTabId) {
            case R.id.exam_btn_allques:
                showCategoryTab(ft);
                break;
            case R.id.exam_btn_collector:
                showAllQuesTab(ft);
                break;
        }

        if (currentFrag != null) {
            ft.hide(currentFrag);
        }

        // commit() is asynchronous; in the catalog branch, categoryFrag.reload() has already been
        // called before this commit.
        ft.commit();

        switch (selectedTabId) {
            case R.id.exam_btn_allques:
                currentFrag = categoryFrag;
                clearBtn.setVisibility(View.GONE);
                break;
            case R.id.exam_btn_collector:
                currentFrag = allQuesFrag;
                clearBtn.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * 显示习题分类视图
     */
    private void showCategoryTab(FragmentTransaction ft) {
        // setCustomAnimations() applies only to operations added after it, so it must come before
        // the add or show below.
        ft.setCustomAnimations(R.anim.in_from_left, R.anim.out_to_right);

        categoryFrag = (ExamBookCategoryFragment) getChildFragmentManager().findFragmentByTag("mExamBookCategoryFrag");
        if (categoryFrag == null) {
            categoryFrag = new ExamBookCategoryFragment();
            ft.add(R.id.book_detail_container, categoryFrag, "mExamBookCategoryFrag");
        } else {
            // For an existing instance, the catalog data is reloaded each time the tab is shown
            // again.
            ft.show(categoryFrag);
            // 重新加载数据
            categoryFrag.reload();
        }
    }

    /**
     * 显示回收站题目的Fragment
     */
    private void showAllQuesTab(FragmentTransaction ft) {
        ft.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left);

        allQuesFrag = (ExamAllQuestionsFragment) getChildFragmentManager().findFragmentByTag("mExamAllQuesFrag");

        // 设置题目加载参数
        ExamChapterAdapter.ExamLaunchParams.loadType = QuesListLoader.QueryType.BOOK_ID;
        // Shared static fields are set to load by book, using the bank id currently stored in
        // AppPreferences, every time this tab is shown, before the list is added or refreshed.
        ExamChapterAdapter.ExamLaunchParams.loadId = AppPreferences.getInstance()
                .getExamEbookId();

        if (allQuesFrag == null) {
            allQuesFrag = new ExamAllQuestionsFragment();
            Bundle args = new Bundle();
            args.putBoolean("isRecycleBin", true);
            allQuesFrag.setArguments(args);
            ft.add(R.id.book_detail_container, allQuesFrag, "mExamAllQuesFrag");
        } else {
            ft.show(allQuesFrag);
            // A list that was already added is refreshed each time the tab is shown again, for
            // example after items were moved to the recycle bin elsewhere.
            allQuesFrag.onRefresh();
        }
    }

    /**
     * 刷新当前选中的标签页：目录标签已选中时直接重新切换，否则模拟点击目录标签
     */
    public void refreshCurrentTab() {
        // When the catalog is already selected, performClick() would be ignored by the
        // unchanged-tab check, so switchTab() is called directly. currentFrag is cleared first so
        // the catalog fragment is not both shown and hidden in one transaction.
        if (R.id.exam_btn_allques == selectedTabId) {
            currentFrag = null;
            switchTab();
        } else {
            // On other tabs this runs TabClickListener, which also restyles the buttons before
            // switching.
            allQuesBtn.performClick();
        }
    }
}
