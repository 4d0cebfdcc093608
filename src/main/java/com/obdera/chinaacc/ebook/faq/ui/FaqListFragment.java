/*
 * Shows the user's FAQs, for all books or for one book id, from a local database that is filled
 * from paged server requests. On resume it shows a loading placeholder, uploads read answer ids,
 * loads local rows, then asks the server for rows 1 to pageEnd. A non-empty reply is saved by
 * FaqSaveTask on a new thread with this fragment's handler, and the handler reloads local rows
 * into the adapter on message 1. Pull-to-refresh and load-more call the same request with
 * different index windows, and loadMode tells the reply and error paths which window to advance or
 * roll back.
 */
package com.obdera.chinaacc.ebook.faq.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.constants.ApiConstants;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.faq.adapter.FaqAdapter;
import com.obdera.chinaacc.ebook.faq.db.FaqInitHelper;
import com.obdera.chinaacc.ebook.faq.db.FaqReleaseHelper;
import com.obdera.chinaacc.ebook.faq.db.FaqSaveTask;
import com.obdera.chinaacc.ebook.faq.db.FaqUploader;
import com.obdera.chinaacc.ebook.faq.db.UserFaqDao;
import com.obdera.chinaacc.ebook.faq.entity.Faq;
import com.obdera.chinaacc.ebook.faq.request.FaqGetAllListRequest;
import com.obdera.chinaacc.ebook.view.LoadErrLayout;
import com.obdera.chinaacc.ebook.view.LoadingFragment;
import com.obdera.chinaacc.ebook.view.xlist.XListView;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.Logger;
import com.obdera.frame.utils.NetUtil;
import com.obdera.frame.utils.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Faq 列表
 */
@SuppressLint("ValidFragment")
public class FaqListFragment extends Fragment implements XListView.OnRefreshLoadListener {

    /**
     * Set in onCreateView; initView reads views from it, which is only possible once
     * onActivityCreated runs after view creation.
     */
    View rootView;
    /**
     * Set in onAttach and used by the request, the database helpers and the background threads.
     */
    private Context context;
    private ImageView headLeft;
    private TextView headTitle;
    /**
     * Null or empty means all books; it is only set by the one-argument constructor, so a list
     * rebuilt through the empty constructor shows all books.
     */
    private String bookId;
    /**
     * "0" for all books, "1" for one book; chosen once when the adapter is first created.
     */
    private String mode;

    private List<Faq> faqList;
    private XListView faqListView;
    private FaqAdapter faqAdapter;
    private LoadErrLayout loadErrLayout;
    private UserFaqDao faqDb;
    /**
     * One-based, inclusive server index window for the next load-more, starting at rows 1 to 10.
     */
    private int pageStart = 1;
    /**
     * Also the row limit for local reads, so the screen shows rows 1 to pageEnd.
     */
    private int pageEnd = 10;
    private final int MODE_REFRESH = 0;
    private final int MODE_LOAD_MORE = 1;
    private final int MODE_IDLE = 2;
    private BackListener backListener;
    /**
     * initView sets it to load-more, so the reply to the first request in onResume advances the
     * window as a load-more would.
     */
    private int loadMode = MODE_IDLE;

    String logTag = "FaqListActivity";
    /**
     * 显示菊花
     */
    private LoadingFragment placeholderFragment;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    /**
     * Needed by the framework to recreate the fragment; it leaves bookId null.
     */
    public FaqListFragment() {
    }

    @SuppressLint("ValidFragment")
    public FaqListFragment(String bookId) {
        this.bookId = bookId;
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.info(logTag, "onStart");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initData has to run first, because initView and onResume use the DAO it creates.
        initData();
        initView();
        setListeners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.info(logTag, "onCreateView");
        rootView = inflater.inflate(R.layout.fragment_faqs_list, container, false);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.info(logTag, "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.info(logTag, "onStop");
    }

    protected void initData() {
        faqDb = new UserFaqDao();
        startDbInit();
    }

    protected void initView() {

        headLeft = (ImageView) rootView.findViewById(R.id.head_left);
        headLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backListener != null) {
                    backListener.onBack();
                }
            }
        });
        headLeft.setVisibility(View.VISIBLE);

        headTitle = (TextView) rootView.findViewById(R.id.head_title);
        headTitle.setText(R.string.my_faq);

        faqListView = (XListView) rootView.findViewById(R.id.faq_list);
        loadErrLayout = (LoadErrLayout) rootView.findViewById(R.id.LoadErrLayout);
        loadErrLayout.setVisibility(View.GONE);

        faqListView.setOnRefreshLoadListener(this);

        faqListView.setPullRefreshEnable(true);
        // Example: after setup onResume requests 1..10; a non-empty reply moves pageStart to 11
        // and pageEnd to 20, then the local reload shrinks pageEnd back to 10 if 10 or fewer rows
        // are stored.
        loadMode = MODE_LOAD_MORE;
    }

    @Override
    public void onResume() {
        Logger.info(logTag, "onResume");
        super.onResume();
        // The placeholder goes into a child container and is hidden again by the reply, error,
        // handler or offline path.
        showPlaceholder(R.id.faqs_content);
        // Answers read in the detail screen are reported when the list shows again.
        FaqUploader.getInstance(context.getApplicationContext()).uploadFaqIds();
        loadLocalData();
        if (NetUtil.isNetworkAvailable(context)) {
            // Puts the window's start at the last page shown, e.g. pageEnd 30 gives pageStart 21,
            // while the request asks for rows 1 to 30 to refresh everything on screen.
            pageStart = pageEnd - 9;
            requestFaqs(1, pageEnd);
        } else {
            hidePlaceholder();
        }

    }

    protected void setListeners() {
        faqListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Positions are offset by one, so the row at list position 1 is faqList index
                    // 0.
                    startActivity(new Intent(context, FaqDetailActivity.class).putExtra("flag", "1").putExtra("faq",
                            (Serializable) faqList.get(position - 1)));
                    // A "0" flag is changed to "2" in memory and redrawn at once, without waiting
                    // for a reload.
                    if ("0".equals(faqList.get(position - 1).getIsReadFlag())) {
                        faqList.get(position - 1).setIsReadFlag("2");
                        faqAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        // Refresh asks only for rows 1 to 10 and leaves the window alone, since the reply advances
        // it only in load-more mode.
        faqListView.markRefreshStart();
        loadMode = MODE_REFRESH;
        requestFaqs(1, 10);
    }

    @Override
    public void onLoadMore() {
        loadMode = MODE_LOAD_MORE;
        // Requests one page of ten from pageStart, e.g. rows 11 to 20.
        requestFaqs(pageStart, pageStart + 10 - 1);
    }

    private void updateAdapter() {
        // The cast requires the DAO to return an ArrayList.
        faqList = removeDuplicates((ArrayList<Faq>) faqList);
        if (faqAdapter == null) {
            if (StringUtil.isEmpty(bookId)) {
                mode = "0";
            } else {
                mode = "1";
            }
            faqAdapter = new FaqAdapter(context, faqList, mode);
            faqListView.setAdapter(faqAdapter);
        } else {
            faqAdapter.setFaqs(faqList);
        }
    }

    /**
     * Removes later rows whose row id matches an earlier one, keeping the first, in place and in
     * quadratic time; j is stepped back because the next row shifts into the removed slot.
     * Example: ids A,B,A,A become A,B; an empty list skips the loops.
     */
    private ArrayList removeDuplicates(ArrayList<Faq> all) {
        for (int i = 0; i < all.size() - 1; i++) {
            for (int j = i + 1; j < all.size(); j++) {
                if (all.get(i).getRowId().equals(all.get(j).getRowId())) {
                    all.remove(j);
                    j--;
                }
            }
        }
        return all;
    }

    /**
     * Reads at most pageEnd rows, for one book or for all, and decides between the list and the
     * empty view.
     */
    private void loadLocalData() {
        if (StringUtil.isEmpty(bookId)) {
            Logger.debug(logTag, "method...getLocalDbData all");
            faqList = faqDb.getFaqs(String.valueOf(pageEnd));
        } else {
            Logger.debug(logTag, "method...getLocalDbData bookId = " + bookId);
            faqList = faqDb.getFaqsByBook(bookId, String.valueOf(pageEnd));
        }
        if (faqList != null) {
            Logger.debug(logTag, "getLocalDbData list.size = " + faqList.size());
            // Shrinks pageEnd when stored rows do not reach the last page, e.g. pageEnd 30 with 18
            // rows becomes 20; it drops by only ten per call.
            if (faqList.size() <= pageEnd - 10) {
                pageEnd -= 10;
            }
            // Load-more is offered only when at least one full page of ten rows is stored.
            if (faqList.size() >= 10) {
                faqListView.setPullLoadEnable(true);
                loadErrLayout.setVisibility(View.GONE);
                faqListView.setVisibility(View.VISIBLE);
            } else {
                faqListView.setPullLoadEnable(false);
                if (faqList.size() == 0) {
                    // The empty view appears after 2000 ms; onDestroy clears callbacks still
                    // pending.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadErrLayout.setVisibility(View.VISIBLE);
                            loadErrLayout.setLoadImage(R.drawable.faq_no_ask);
                            loadErrLayout.setMessages("还没有提问哦", "马上阅读书籍，提出自己的问题吧");
                            loadErrLayout.setFindVisible(false);
                        }
                    }, 2000);
                    faqListView.setVisibility(View.GONE);
                } else {
                    loadErrLayout.setVisibility(View.GONE);
                    faqListView.setVisibility(View.VISIBLE);
                }
            }
            updateAdapter();
        } else {
            // 假如本地没有数据,就显示空视图
            showEmptyView();
        }

    }

    /**
     * Used when the DAO returns null; it hides the list and shows the empty message after the same
     * 2000 ms delay.
     */
    private void showEmptyView() {
        faqListView.setPullLoadEnable(false);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadErrLayout.setVisibility(View.VISIBLE);
                loadErrLayout.setVisibility(View.VISIBLE);
                loadErrLayout.setMessages("还没有提问哦", "马上阅读书籍，提出自己的问题吧");
                loadErrLayout.setFindVisible(false);
                loadErrLayout.setLoadImage(R.drawable.faq_no_ask);
            }
        }, 2000);
        faqListView.setVisibility(View.GONE);

    }

    Response.Listener<List<Faq>> responseListener = new Response.Listener<List<Faq>>() {

        @Override
        public void onResponse(List<Faq> list) {
            // Volley delivers replies on the main thread, so the views can be changed here
            // directly.
            hidePlaceholder();
            // A null list clears the list state without reloading, while an empty list also
            // reloads local rows.
            if (list == null) {
                Logger.debug(logTag, "参数错误");
                faqListView.reset();
                faqListView.stopRefresh();
                faqListView.stopLoadMore();
            } else if (list.size() == 0) {
                Logger.debug(logTag, "无提问数据");
                faqListView.reset();
                faqListView.stopRefresh();
                faqListView.stopLoadMore();
                loadLocalData();

            } else {
                Logger.debug(logTag, "list.size = " + list.size());
                // 先存入本地库，存完后由 handler 重新读取本地数据
                new Thread(new FaqSaveTask(context, handler, list)).start();
                // Example: after a load-more of 11 to 20, pageStart becomes 21 and pageEnd 30; the
                // local reload then shrinks pageEnd to 20 if only 20 rows are stored.
                if (loadMode == MODE_LOAD_MORE) {
                    pageStart += 10;
                    pageEnd = pageStart + 9;
                }
                // Fewer than ten rows means the server has no further page, and the footer says
                // so.
                if (list.size() < 10) {
                    faqListView.setFootViewText("数据已加载完成");
                }
            }

        }

    };

    Response.ErrorListener errorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            error.printStackTrace();
            Logger.error(logTag, "onErrorResponse");
            hidePlaceholder();
            faqListView.stopRefresh();
            faqListView.stopLoadMore();
            // A failed load-more widens the local read by ten rows instead, so rows already stored
            // still appear.
            if (loadMode == MODE_LOAD_MORE) {
                pageEnd += 10;
                loadMode = MODE_IDLE;
                loadLocalData();
            }
        }
    };
    /**
     * Built without a looper argument, so it uses the looper of the main thread that creates the
     * fragment; only what == 1 is handled.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1: {

                hidePlaceholder();

                faqListView.stopRefresh();
                faqListView.stopLoadMore();
                loadLocalData();
                break;
            }
            }
            super.handleMessage(msg);
        }

    };

    /**
     * Sends the user id, the formatted date as time, and a hash of user id, date and private key
     * as pkey; the date is sent so both sides hash the same string.
     */
    private void requestFaqs(int startIndex, int endIndex) {
        if (NetUtil.isNetworkAvailable(context)) {
            String key = "";
            String formatDate = DateUtils.formatDate(new Date());
            key = HashUtil.hash(PageExtra.getUserId() + formatDate + AppConfig.getPrivateKey());
            String url = AppConfig.getApiUrl() + ApiConstants.FAQ_LIST_PATH;
            FaqGetAllListRequest request = new FaqGetAllListRequest(url, responseListener, errorListener);
            try {

                Map<String, String> params;
                // Parameters are put into the map getParams returns before the request is queued,
                // so the request sends that same map.
                params = request.getParams();

                params.put("pkey", key);
                params.put("time", formatDate);
                params.put("uid", PageExtra.getUserId());
                if (!StringUtil.isEmpty(bookId)) {
                    params.put("productID", bookId);
                }
                params.put("startIndex", String.valueOf(startIndex));
                params.put("endIndex", String.valueOf(endIndex));
                Logger.info(logTag, "FaqGetAllListRequest url = " + StringUtil.buildUrl(url, params));
            } catch (AuthFailureError e) {
                e.printStackTrace();
            }

            BaseApplication.getInstance().getRequestQueue().add(request);
        } else {
            hidePlaceholder();
            faqListView.stopRefresh();
            faqListView.stopLoadMore();
            if (loadMode == MODE_LOAD_MORE) {
                pageEnd += 10;
                loadLocalData();
            } else if (loadMode == MODE_REFRESH) {
                AppUtils.showToast(context, R.drawable.tips_warning, R.string.please_online_fault);
            }
            loadMode = MODE_IDLE;
        }

    }

    /**
     * Releases the database helper off the main thread and drops delayed empty-view callbacks, so
     * they cannot run after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.info(logTag, "onDestroy");
        faqListView.reset();
        new Thread() {
            public void run() {
                FaqReleaseHelper.getInstance(context).release();
            };
        }.start();
        handler.removeCallbacksAndMessages(null);

    }

    /**
     * Runs database setup on a separate thread, so it is not awaited before the first local read.
     */
    private void startDbInit() {
        new Thread() {
            public void run() {
                FaqInitHelper.getInstance(context).init();
            };
        }.start();

    }

    /**
     * Adds the loading fragment on the first call and only shows it again afterwards; transaction
     * errors are printed and ignored.
     */
    protected void showPlaceholder(int id) {
        // 显示等待视图
        try {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            if (placeholderFragment == null) {
                placeholderFragment = new LoadingFragment();
                transaction.add(id, placeholderFragment);
            } else {
                transaction.show(placeholderFragment);
            }
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Skipped while the activity is finishing; a null activity or a placeholder never added ends
     * in the catch.
     */
    protected void hidePlaceholder() {
        try {
            if (!getActivity().isFinishing()) {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.hide(placeholderFragment);
                transaction.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 接口，当点击返回键时调用
     *
     */
    interface BackListener {
        /**
         * Implemented by the hosts that put this list on screen, which decide how to leave it.
         */
        void onBack();
    }

    /**
     * 自定义Listener
     *
     */
    public void setBackListener(BackListener listener) {
        // With no listener set, the header back button does nothing.
        this.backListener = listener;
    }
}
