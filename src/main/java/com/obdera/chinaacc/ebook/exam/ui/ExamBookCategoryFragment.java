/*
 * Shows the catalog of the current question bank, with its cover, name, question count and an
 * expandable chapter list. The data comes from a MemberQuesLoader with loader id 0. Loading starts
 * in onActivityCreated() and is restarted through reload(), which runs either from the
 * ACTION_REFRESH receiver that lives from onCreate() to onDestroy() or from the parent tab. Each
 * result toggles three child areas: the loading overlay, an ExamStartFragment tagged
 * "mStartExamFrag", and a NoQuestionFragment tagged "mNoQuesFrag", which is shown when the result
 * is null. The switch button clears the stored bank id and moves the activity to page 102.
 */
package com.obdera.chinaacc.ebook.exam.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.exam.adapter.ExamChapterAdapter;
import com.obdera.chinaacc.ebook.exam.model.ExamEbook;
import com.obdera.chinaacc.ebook.exam.net.MemberQuesLoader;
import com.obdera.chinaacc.ebook.exam.net.QuesListLoader;
import com.obdera.chinaacc.ebook.exam.ui.base.ExamBaseFragment;
import com.obdera.chinaacc.ebook.exam.ui.dialog.NoQuestionFragment;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;

/**
 * 题库的目录页，显示书籍信息和章节列表
 */
public class ExamBookCategoryFragment extends ExamBaseFragment implements LoaderManager.LoaderCallbacks<ExamEbook> {
    /**
     * Static options shared by every instance. img_book is shown while the cover loads and when
     * loading fails. RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888. Images are
     * cached in memory and on disk. The view is reset before each load, so an old cover is not
     * left showing.
     */
    public static DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .showStubImage(R.drawable.img_book)
            .showImageOnFail(R.drawable.img_book)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .cacheInMemory().cacheOnDisc().imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY).resetViewBeforeLoading()
            .build();

    private ImageView bookIcon;
    private TextView bookNameText;
    private Button switchButton;
    private TextView quesCountText;

    private ExpandableListView catalogList;
    private ExamChapterAdapter adapter;

    /**
     * Refreshed by a tag lookup each time it is shown. hideStartExamFrag() relies on this field,
     * so it does nothing until a first non-null result has arrived.
     */
    private ExamStartFragment startExamFrag;

    /**
     * Created and registered in onCreate(); onDestroy() unregisters this same instance.
     */
    private CategoryRefreshReceiver refreshReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        refreshReceiver = new CategoryRefreshReceiver();
        IntentFilter intentFilter = new IntentFilter("com.obdera.chinaacc.exam.ACTION_REFRESH");
        // Registered here and unregistered in onDestroy(). Keep the two paired so each registration has
        // exactly one matching unregister.
        activity.registerReceiver(refreshReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.unregisterReceiver(refreshReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views looked up below stay valid only until the view is destroyed; onLoadFinished()
        // writes to them directly.
        View view = inflater.inflate(R.layout.frag_book_category, container, false);

        // 绑定各种视图控件
        bookIcon = (ImageView) view.findViewById(R.id.book_icon_iv);
        bookNameText = (TextView) view.findViewById(R.id.bookname_tv);
        switchButton = (Button) view.findViewById(R.id.book_switch_btn);
        quesCountText = (TextView) view.findViewById(R.id.book_ques_cnt_tv);
        catalogList = (ExpandableListView) view.findViewById(R.id.exam_catalog_list);
        // Must follow the lookup of switchButton, which it uses.
        setupSwitchButton();

        return view;
    }

    /**
     * 配置切换题库按钮点击处理事件，调用顶层类的页面跳转方法
     */
    private void setupSwitchButton() {
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 清除保存的题库id
                AppPreferences.getInstance().setExamEbookId("");
                // 跳转到页面102
                ((MainActivity) activity).switchPage(102);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // By this point onCreateView() has run, so catalogList exists. initLoader() below reuses
        // an existing loader with id 0 and redelivers its last result, whereas reload() always
        // restarts it.
        super.onActivityCreated(savedInstanceState);

        // 添加loading蒙版
        catalogList.post(new Runnable() {
            @Override
            public void run() {
                showLoadingFragment(R.id.rl_category_container);
            }
        });

        // 调用加载器
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Loader<ExamEbook> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored, so every restartLoader() call builds a fresh
        // MemberQuesLoader for the host activity.
        return new MemberQuesLoader(activity);
    }

    @Override
    public void onLoadFinished(Loader<ExamEbook> loader, ExamEbook data) {
        // A null result is treated as "no questions". It hides the list and the start area and
        // shows the no-question fragment.
        if (data != null) {
            // 获取数据成功，更新UI
            ImageLoader.getInstance().displayImage(data.getEbookIcon(), bookIcon, displayOptions, null);
            bookNameText.setText(data.getEbookName());
            // For example, a count of 35 gives "习题：35道"; %s formats the number through its string
            // form.
            String quesNumStr = String.format("习题：%s道", data.getQuesCnt());
            quesCountText.setText(quesNumStr);
            // A new adapter is built for every result, so the chapter list always reflects the
            // latest data and no old adapter is updated in place.
            adapter = new ExamChapterAdapter(activity, data.getChapters());
            catalogList.setAdapter(adapter);
            catalogList.setVisibility(View.VISIBLE);

            // 更新开始练习按钮题目数目
            showStartExamFrag(data);
            // 隐藏无题frag
            hideNoQuesFrag();
        } else {
            catalogList.setVisibility(View.GONE);
            hideStartExamFrag();
            // 显示无题页面
            showNoQuesFrag();
        }
        // Runs on both branches, so the overlay from onActivityCreated() or reload() is always removed once a
        // result arrives.
        hideLoadingFragment();
    }

    /**
     * 将开始练习按钮区域隐藏
     */
    private void hideStartExamFrag() {
        // 隐藏前提条件为startExamFrag不为空
        if (startExamFrag != null) {
            // commitAllowingStateLoss() is used because loader results can arrive after the
            // fragment's state has been saved, where a plain commit() would throw.
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.hide(startExamFrag);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * 显示开始练习按钮区域，并刷新相关参数
     * @param data 最新的一组参数
     */
    private void showStartExamFrag(ExamEbook data) {
        // The lookup finds an instance the child manager already holds, including one it restored,
        // before a new one is created.
        startExamFrag = (ExamStartFragment) getChildFragmentManager().findFragmentByTag("mStartExamFrag");
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (startExamFrag == null) {
            startExamFrag = new ExamStartFragment();
            Bundle args = new Bundle();
            // Frag片段作为页面须要的参数
            args.putInt("quesCnt", data.getQuesCnt());
            // A newly created ExamStartFragment gets no "filter" argument, so its filter starts as
            // null.
            args.putSerializable("loadType", QuesListLoader.QueryType.BOOK_ID);
            args.putString("loadID", data.getEbookID());
            startExamFrag.setArguments(args);

            // Added to start_exam_container, not to rl_category_container, which holds the overlay
            // and the no-question view.
            transaction.add(R.id.start_exam_container, startExamFrag, "mStartExamFrag");
        } else {
            // ExamStartFragment reads its arguments only once, in its onActivityCreated(). A reused instance
            // therefore gets the new values through its setters. Its filter is left as it was.
            startExamFrag.showQuesCount(data.getQuesCnt());
            startExamFrag.setLoadType(QuesListLoader.QueryType.BOOK_ID);
            startExamFrag.setLoadId(data.getEbookID());

            transaction.show(startExamFrag);
        }

        // The commit covers both branches, either adding the new fragment or showing the reused
        // one.
        transaction.commitAllowingStateLoss();
    }


    @Override
    public void onLoaderReset(Loader<ExamEbook> loader) {
        // do nothing
    }

    /**
     * Called by the refresh broadcast and when the catalog tab is shown again. Unlike onActivityCreated(), it adds
     * the overlay directly, not posted.
     */
    public void reload() {
        // 添加loading蒙版
        showLoadingFragment(R.id.rl_category_container);
        // 调用重新装载的方法
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * 显示无题区域的Fragment
     */
    private void showNoQuesFrag() {
        // The same tag lookup as in hideNoQuesFrag(), so both methods act on the same instance.
        NoQuestionFragment fragment = (NoQuestionFragment) getChildFragmentManager().findFragmentByTag("mNoQuesFrag");
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (fragment == null) {
            fragment = new NoQuestionFragment();
            Bundle args = new Bundle();

            // The arguments bundle is empty; it is set only so that getArguments() on the new
            // fragment is not null.
            fragment.setArguments(args);

            // Placed in rl_category_container, the same container the loading overlay uses.
            transaction.add(R.id.rl_category_container, fragment, "mNoQuesFrag");
        } else {
            transaction.show(fragment);
        }

        transaction.commitAllowingStateLoss();
    }

    /**
     * 隐藏掉noQuesFrag
     */
    private void hideNoQuesFrag() {
        // If no such fragment has been added yet, there is nothing to hide and no transaction is
        // started.
        NoQuestionFragment fragment = (NoQuestionFragment) getChildFragmentManager().findFragmentByTag("mNoQuesFrag");
        if (fragment != null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.hide(fragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Reloads on every ACTION_REFRESH broadcast received between onCreate() and onDestroy().
     */
    private final class CategoryRefreshReceiver extends BroadcastReceiver {
        /**
         * Registered without a handler, so onReceive() runs on the main thread, where reload() may
         * touch views and the LoaderManager.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // 重新加载数据，刷新界面
            reload();
        }
    }
}
