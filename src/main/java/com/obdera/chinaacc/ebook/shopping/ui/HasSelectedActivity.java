/*
 * Shows the shopping cart. On each resume it reads the cart's book ids from ShopCartDao, signs
 * them and sends them to the server, then reloads the cart items: pruned by the DAO when the
 * server answers code 18, unchanged on code 19 or a network error. UI changes go through a Handler
 * built in loadData and also handed to SelectedBookAdapter: message 100 renders the list after
 * loading, 200 recomputes totals, and 300 deletes the item at arg1. Selection lives in the
 * adapter's checkedStates map, keyed by list position. updateSummary, toggleSelectAll and
 * submitOrder each rebuild selectedBooks from that map. Checkout needs a logged-in session and
 * passes the selected ids to OrderActivity.
 */
package com.obdera.chinaacc.ebook.shopping.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.app.util.EventTracker;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.AppBaseActivity;
import com.obdera.chinaacc.ebook.app.ui.LoginActivity;
import com.obdera.chinaacc.ebook.shopping.adapter.SelectedBookAdapter;
import com.obdera.chinaacc.ebook.shopping.model.CartItem;
import com.obdera.chinaacc.ebook.shopping.db.ShopCartDao;
import com.obdera.chinaacc.ebook.shopping.request2.BookOrderRequest;
import com.obdera.chinaacc.ebook.view.LoadErrLayout;
import com.obdera.chinaacc.ebook.view.animalistview.AnimaBaseAdapter;
import com.obdera.chinaacc.ebook.view.animalistview.AnimaListAdapter;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.util.VersionUtil;
import com.obdera.frame.util.AppContextHolder;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 已选图书
 */
public class HasSelectedActivity extends AppBaseActivity {
    /**
     * 上下文
     */
    private HasSelectedActivity activity;

    /**
     * 标题
     */
    private TextView titleView;
    /**
     * 已选图书总额
     */
    private TextView bookTotalView;
    /**
     * 全选
     */
    private TextView allSelectView;
    /**
     * 为您节省文字
     */
    private TextView saveMoneyView;
    /**
     * 结算
     */
    private Button payButton;
    /**
     * 返回
     */
    private ImageView backButton;
    /**
     * Loading panel shown by showLoading and hidden by hideLoading; bottomLayout and the list are
     * always switched the opposite way to it.
     */
    private LinearLayout progressLayout;
    private LinearLayout bottomLayout;
    private TextView loadingText;
    /**
     * 图书列表
     */
    private ListView selectListView;
    /**
     * 服务端返回的图书Ids
     */
    private List<String> fetchedBooks;
    /**
     * 图书集合
     */
    private List<CartItem> bookList;
    /**
     * 已选图书
     */
    private List<CartItem> selectedBooks;
    /**
     * 图书列表适配器
     */
    private SelectedBookAdapter adapter;
    /**
     * 数据库管理
     */
    private ShopCartDao cartManager;
    /**
     * 消息处理
     */
    private Handler handler;
    /**
     * 已选择图书Ids
     */
    private String bookIds = null;
    /**
     * 异常处理
     */
    private LoadErrLayout loadErrLayout;
    /**
     * LoadImage
     */
    private ImageView loadingImage;

    /**
     * selectedBooks is created here, not in initData, so it exists before any lifecycle callback;
     * it is only ever cleared and refilled, never reassigned.
     */
    public HasSelectedActivity() {
        selectedBooks = new ArrayList<CartItem>();
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_shop_hasselect);
    }

    @Override
    protected void initData() {
        activity = this;
        cartManager = new ShopCartDao(activity);
        fetchedBooks = new ArrayList<String>();
        // bookList starts empty rather than null, so size checks and the clear in the code 39
        // branch work before the first load finishes.
        bookList = new ArrayList<CartItem>();
    }

    @Override
    protected void initViews() {
        backButton = (ImageView) findViewById(R.id.head_left);
        backButton.setVisibility(View.VISIBLE);
        titleView = (TextView) findViewById(R.id.head_title);
        selectListView = (ListView) findViewById(R.id.selectlist);
        titleView.setText("购物车");
        progressLayout = (LinearLayout) findViewById(R.id.ll_progress);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom_ll);
        loadingImage = (ImageView) findViewById(R.id.iv_loading);
        loadingText = (TextView) findViewById(R.id.tv_loading_text);
        allSelectView = (TextView) findViewById(R.id.all_select);
        payButton = (Button) findViewById(R.id.topay);
        bookTotalView = (TextView) findViewById(R.id.booktotal);
        saveMoneyView = (TextView) findViewById(R.id.save_money);
        loadErrLayout = (LoadErrLayout) findViewById(R.id.LoadErrLayout);
        AppContextHolder.expandTouchArea(allSelectView, 50, 50, 50, 50);
    }

    @Override
    protected void initListeners() {
        allSelectView.setOnClickListener(this);
        backButton.setOnClickListener(this);
        payButton.setOnClickListener(this);
    }

    @Override
    protected void loadData() {
        // The handler is built on the thread running loadData; the worker thread and the adapter
        // post to it, so all list and view updates run here.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Every message first restores the list and bottom bar; updateEmptyState may hide
                // them again afterwards if the list has become empty.
                loadErrLayout.setVisibility(View.GONE);
                    bottomLayout.setVisibility(View.VISIBLE);
                    selectListView.setVisibility(View.VISIBLE);
                switch (msg.what) {
                    case 100:
                        hideLoading();
                        updateList();
                        updateSummary(100);
                        updateEmptyState();
                        break;
                    case 200:
                        updateSummary(200);
                        break;
                    case 300:
                        int position = msg.arg1;
                        // The book id is read before the list removal, since remove shifts later
                        // items down; the database row goes too, because reloads rebuild bookList
                        // from the DAO.
                        cartManager.removeFromCart(bookList.get(position).getBookId());
                        bookList.remove(position);
                        // Runs before notifyDataSetChanged so the checked states are renumbered to
                        // match the shifted positions when rows are redrawn.
                        updateSummary(300);
                        adapter.notifyDataSetChanged();
                        updateEmptyState();
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    /**
     * 空态更新
     */
    private void updateEmptyState() {
        // Null and empty are treated alike: the no-data page with the shop_no_order image replaces
        // the list and the checkout bar.
        if (bookList == null || bookList.size() < 1) {
            loadErrLayout.setVisibility(View.VISIBLE);
            loadErrLayout.setMessages("暂无数据", "");
            loadErrLayout.setFindVisible(false);
            loadErrLayout.setLoadImage(R.drawable.shop_no_order);
            bottomLayout.setVisibility(View.GONE);
            selectListView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from LoginActivity or OrderActivity, so the
        // cart is re-read and re-checked with the server each time.
        loadSelectedBooks();
    }

    private void loadSelectedBooks() {
        showLoading();
        bookIds = cartManager.getAllBookIds();
        // An empty id string means an empty cart: the screen shows a toast and closes without
        // sending any request.
        if (StringUtil.isNotEmpty(bookIds)) {
            requestBookList();
        } else {
            hideLoading();
            AppUtils.showToast(activity, R.drawable.tips_warning, R.string.hasselect_no_order);
            finish();
        }
    }

    private void updateList() {
        // On a reload the existing adapter keeps its checkedStates, so selections carry over by
        // position; only the first load builds the adapter.
        if (selectListView.getAdapter() != null && adapter != null) {
            adapter.setBooks(bookList);
        } else {
            adapter = new SelectedBookAdapter(bookList, activity, handler);
            AnimaBaseAdapter mAdapter = new AnimaListAdapter(adapter);
            mAdapter.setListView(selectListView);
            // Every position starts checked, e.g. three books give {0=true, 1=true, 2=true}, so
            // the first render shows everything selected.
            adapter.checkedStates.clear();
            for (int i = 0; i < bookList.size(); i++) {
                adapter.checkedStates.put(i, true);
            }
            selectListView.setAdapter(mAdapter);
        }
    }

    /**
     * 请求订单信息
     */
    private void requestBookList() {
        // When offline no request is made; the else branch shows a toast and closes the screen.
        if (NetworkUtil.isNetworkAvailable(activity)) {
            HashMap<String, String> mparams = new HashMap<String, String>();
            String time = DateUtils.formatDateTime(new Date());
            // pkey is a digest of the ids, this timestamp and the app sign key joined in that
            // order; the same time value is also sent on its own in the time parameter.
            mparams.put("pkey", HashUtil.digest(bookIds + time + AppConfig.getSignKey()));
            mparams.put("time", time);
            mparams.put("uid", PageExtra.getUserId());
            mparams.put("bookIDs", bookIds);
            mparams.put("version", VersionUtil.getVersionName(activity));
            mparams.put("platformSource", "1");
            String bookRequestPath2 = StringUtil.buildUrl(AppConfig.getApiHost() + AppConstants.SELECTED_BOOKS_PATH, mparams);
            BookOrderRequest request = new BookOrderRequest(
                    bookRequestPath2, new Response.Listener<HashMap<String, Object>>() {
                @Override
                public void onResponse(HashMap<String, Object> reslultMap) {
                    // A response with no code, or with a code other than 18, 19 or 39, changes
                    // nothing on screen.
                    if (reslultMap != null && reslultMap.get("code") != null) {
                        switch ((Integer) reslultMap.get("code")) {
                            case 18://成功
                                fetchedBooks = (List<String>) reslultMap.get("books");
                                // The DAO pruning and re-read run on a worker thread; message 100
                                // hands the result back to the handler, which hides the loader and
                                // renders.
                                new Thread() {
                                    public void run() {
                                        cartManager.removeExcept(fetchedBooks, bookIds);
                                        bookList = cartManager.getCartItems();
                                        handler.sendEmptyMessage(100);
                                    }
                                }.start();
                                break;
                            case 19://时间错误
                                // On a time error the locally stored cart is shown as is, without
                                // server pruning.
                                bookList = cartManager.getCartItems();
                                handler.sendEmptyMessage(100);
                                AppUtils.showToast(activity, R.drawable.tips_warning, R.string.please_date_fault);
                                break;
                            case 39://用户购物网站标识错误
                                // Code 39 empties both the stored cart and the in-memory list,
                                // then closes the screen.
                                cartManager.clearCart();
                                hideLoading();
                                bookList.clear();
                                AppUtils.showToast(activity, R.drawable.tips_warning, R.string.hasselected_user_shop_fault);
                                finish();
                                break;
                        }
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // A failed request falls back to the locally stored cart, the same as code 19.
                    bookList = cartManager.getCartItems();
                    handler.sendEmptyMessage(100);
                    AppUtils.showToast(activity, R.drawable.tips_warning, R.string.please_date_fault);
                }
            });
            BaseApplication.getInstance().getRequestQueue().add(request);
        } else {
            AppUtils.showToast(activity, R.drawable.tips_warning, R.string.please_online_fault);
            finish();
        }
    }

    /**
     * @param pointer 数据操作类型
     */
    private void updateSummary(int pointer) {
        // Rebuilds selectedBooks from checkedStates and then refreshes the total, savings,
        // pay-button count and all-select icon. Keys at or past bookList.size() are skipped, so
        // leftover entries never index past the list.
        selectedBooks.clear();
        if (pointer == 100 || pointer == 200) {
            for (Map.Entry<Integer, Boolean> entry : adapter.checkedStates.entrySet()) {
                int position = entry.getKey();
                if (position < bookList.size() && entry.getValue()) {
                    selectedBooks.add(bookList.get(position));
                }
            }
        } else if (pointer == 300) {
            // Entries are renumbered 0, 1, 2… in the map's iteration order. For example, if the
            // deleted position's entry is gone, {0=true, 2=false} becomes {0=true, 1=false},
            // lining up with the shifted list.
            HashMap<Integer, Boolean> temp = new HashMap<Integer, Boolean>();
            int start = 0;
            for (Map.Entry<Integer, Boolean> entry : adapter.checkedStates.entrySet()) {
                boolean ischeck = entry.getValue();
                temp.put(start, ischeck);
                start++;
            }
            adapter.checkedStates = temp;
            for (Map.Entry<Integer, Boolean> entry : adapter.checkedStates.entrySet()) {
                int position = entry.getKey();
                if (position < bookList.size() && entry.getValue()) {
                    selectedBooks.add(bookList.get(position));
                }
            }
        }

        double booktotal = 0.0;
        double savemoney = 0.0;
        if (selectedBooks.size() > 0) {
            for (CartItem cartItem : selectedBooks) {
                // Prices are stored as strings and parsed here; a price that is not a number
                // string throws NumberFormatException.
                booktotal += Double.parseDouble(cartItem.getBookPrice());
                savemoney += cartItem.getSavedAmount();
            }
            allSelectView.setBackgroundResource(R.drawable.shop_all_choose);
        } else {
            allSelectView.setBackgroundResource(R.drawable.shop_all_normal);
        }
        // Up to two decimals with no trailing zeros, e.g. 25.0 gives "25", 12.5 gives "12.5" and
        // 19.999 rounds to "20".
        DecimalFormat decimalFormat = new DecimalFormat("0.##");
        String bookto = decimalFormat.format(booktotal);
        bookTotalView.getPaint().setFakeBoldText(true);
        bookTotalView.setText("\u00A5" + bookto);
        payButton.setText("结算（" + selectedBooks.size() + "本）");
        String format = decimalFormat.format(savemoney);
        // The savings line is shown only when the summed saving is nonzero.
        if (savemoney != 0) {
            saveMoneyView.setVisibility(View.VISIBLE);
            saveMoneyView.setText("共节省\u00A5" + format);
        } else {
            saveMoneyView.setVisibility(View.GONE);
        }
        // This final check overrides the icon set above; with an empty list both sizes are 0, so
        // the chosen icon is set.
        if (selectedBooks.size() < bookList.size()) {
            allSelectView.setBackgroundResource(R.drawable.shop_all_normal);
        } else if (selectedBooks.size() == bookList.size()) {
            allSelectView.setBackgroundResource(R.drawable.shop_all_choose);
        }
    }

    /**
     * 点击事件
     *
     * @param v 点击事件
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.all_select:
                toggleSelectAll();
                break;
            case R.id.topay:
                // The click is tracked before the login check, so it is recorded whether or not
                // checkout proceeds.
                EventTracker.trackGwcZf(activity);
                // Checkout goes ahead only when PageExtra.isLoggedIn() and getSessionId() is
                // non-empty; otherwise the login page opens.
                if (PageExtra.isLoggedIn() && StringUtil.isNotEmpty(PageExtra.getSessionId())) {
                    //前往订单确认页面
                    submitOrder();
                } else {
                    // 未登录，提示先登录 前往登录
                    AppUtils.showToast(activity, R.drawable.tips_warning, R.string.shopping_hasselect_nologin);
                    // After logging in and coming back, onResume reloads the cart.
                    Intent intent = new Intent(activity, LoginActivity.class);
                    startActivity(intent);
                    activity.overridePendingTransition(R.anim.activity_left_in, R.anim.activity_anim);
                }
                break;
            case R.id.head_left:// 返回
                EventTracker.trackGwcFh(activity);
                // The transition is set just before finishing so the screen slides out to the
                // right.
                activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                activity.finish();
                break;
        }
    }

    /**
     * Toggles selection. If any book is unchecked, every position becomes checked; if all are
     * checked, every position becomes unchecked. The count uses the same position guard as
     * updateSummary.
     */
    private void toggleSelectAll() {
        // Before the first load there is no adapter, so a click does nothing.
        if (adapter != null) {
            selectedBooks.clear();
            for (Map.Entry<Integer, Boolean> entry : adapter.checkedStates.entrySet()) {
                int position = entry.getKey();
                boolean ischeck = entry.getValue();
                if (position < bookList.size() && ischeck) {
                    selectedBooks.add(bookList.get(position));
                }
            }
            if (selectedBooks.size() < bookList.size()) {
                for (int i = 0; i < bookList.size(); i++) {
                    adapter.checkedStates.put(i, true);
                }
                adapter.notifyDataSetChanged();
                allSelectView.setBackgroundResource(R.drawable.shop_all_choose);
            } else if (selectedBooks.size() == bookList.size()) {
                for (int i = 0; i < bookList.size(); i++) {
                    adapter.checkedStates.put(i, false);
                }
                adapter.notifyDataSetChanged();
                allSelectView.setBackgroundResource(R.drawable.shop_all_normal);
            }
        }
    }

    private void submitOrder() {
        // An empty or unloaded cart gives a toast instead of checkout.
        if (bookList == null || bookList.isEmpty()) {
            AppUtils.showToast(activity, R.drawable.tips_warning, R.string.hasselect_no_order);
        } else {
            selectedBooks.clear();
            // The selection is recomputed here because toggleSelectAll fills selectedBooks from
            // the states before it flips them.
            for (Map.Entry<Integer, Boolean> entry : adapter.checkedStates.entrySet()) {
                int position = entry.getKey();
                boolean ischeck = entry.getValue();
                if (position < bookList.size() && ischeck) {
                    selectedBooks.add(bookList.get(position));
                }
            }
            if (selectedBooks != null && selectedBooks.size() > 0) {
                String selectedBooksIds = "";
                Iterator<CartItem> iterator = selectedBooks.iterator();
                while (iterator.hasNext()) {
                    // Ids are joined with commas and the trailing comma is cut below, e.g. ids 12
                    // and 34 give "12,34," and then "12,34".
                    selectedBooksIds += iterator.next().getBookId() + ",";
                }
                if (selectedBooksIds.length() > 0 && selectedBooksIds.endsWith(",")) {
                    selectedBooksIds = selectedBooksIds.substring(0, selectedBooksIds.length() - 1);
                }
                Intent intent = new Intent(activity, OrderActivity.class);
                // The joined ids go to OrderActivity under the extra key selectBooks.
                intent.putExtra("selectBooks", selectedBooksIds);
                startActivity(intent);
            } else {
                AppUtils.showToast(activity, R.drawable.tips_warning, R.string.hasselect_no_select);
            }
        }
    }

    private void showLoading() {
        progressLayout.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.GONE);
        selectListView.setVisibility(View.GONE);
        loadingText.setText("正在加载中...");
        // The rotation pivots on the image's centre (0.5, 0.5 relative to itself), making one full
        // turn per 1000 ms at constant speed. It repeats Integer.MAX_VALUE times, so it spins
        // until hideLoading clears it.
        RotateAnimation mRotateAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateAnimation.setDuration(1000);
        mRotateAnimation.setInterpolator(new LinearInterpolator());
        mRotateAnimation.setRepeatCount(Integer.MAX_VALUE);
        loadingImage.startAnimation(mRotateAnimation);
    }

    private void hideLoading() {
        progressLayout.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.VISIBLE);
        selectListView.setVisibility(View.VISIBLE);
        loadingImage.clearAnimation();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued messages so a pending 100 from the worker thread, or a 300 from the
        // adapter, does not touch views after the screen is gone.
        handler.removeCallbacksAndMessages(null);
    }
}
