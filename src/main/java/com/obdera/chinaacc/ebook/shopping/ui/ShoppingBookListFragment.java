/*
 * Shows the store's books as a tabbed pager with one page per book, drawn from each major's
 * current and previous book, and stores the selected page's book id in AppPreferences as the lead
 * major. onActivityCreated finds the views, reads the stored id, and calls setupPager, which fills
 * bookList and pageBooks from MajorDao and then builds the adapter and tab indicator. A key in
 * pageBooks and an index in bookList mean the same position, so the tabs, the pages and the grid
 * menu all use one numbering. The host activity must be a MainActivity, and onResume casts the
 * parent fragment to ShelfMainFragment. A popup grid jumps to a page, a cart button opens the
 * selected list, flyToCart animates a drawable toward the cart, and showIndicator and
 * hideIndicator slide the tab row in and out.
 */
package com.obdera.chinaacc.ebook.shopping.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.database.MajorDao;
import com.obdera.chinaacc.ebook.app.entity.BookInfo;
import com.obdera.chinaacc.ebook.app.entity.ReadingState;
import com.obdera.chinaacc.ebook.app.ui.ShelfMainFragment;
import com.obdera.chinaacc.ebook.app.util.EventTracker;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.chinaacc.ebook.shopping.adapter.MajorAdapter;
import com.obdera.chinaacc.ebook.shopping.helper.CartBadgeHelper;
import com.obdera.chinaacc.ebook.view.viewPageindicator.TabPageIndicator;

import java.util.ArrayList;

/**
 * 书城的书列表
 */
public class ShoppingBookListFragment extends Fragment {
    /**
     * Lead major id read in onActivityCreated; loadBookList compares it with each loaded book id
     * to choose the starting page.
     */
    private String currentClassId;
    private TabPageIndicator tabIndicator;
    private ViewPager viewPager;
    /**
     * Majors returned by MajorDao; each one supplies a current book and an optional previous book.
     */
    private ArrayList<ReadingState> categoryList;
    private MajorDao categoryManager;
    /**
     * Same books as pageBooks, in the same order; the menu grid and the tab selection callback
     * index this list.
     */
    private ArrayList<BookInfo> bookList;
    /**
     * Index of the last book whose id matched currentClassId; it stays at its old value (0 on a
     * new instance) when nothing matches.
     */
    private int currentPosition;
    /**
     * Keys run 0..n-1 with no gaps, so get(position) works like list access for the adapter.
     */
    private SparseArray<BookInfo> pageBooks;
    /**
     * Set in onAttach; a host of any other type fails the cast there with ClassCastException.
     */
    private MainActivity activity;
    // 菜单界面
    View menuView;
    RelativeLayout switchMajorView;
    private MajorAdapter majorAdapter;
    private GridView majorGrid;
    private ImageView openMenuButton;
    // PagerAdapter
    private FragmentPagerAdapter pagerAdapter;
    // 是否需要刷新
    boolean needsRefresh;
    // 屏幕宽度
    private int screenWidth;
    /**
     * Width of the tab strip's inner layout, measured on each global layout and compared with
     * screenWidth.
     */
    private int indicatorWidth;
    View rootView;
    private ImageView cartButton;
    private RelativeLayout cartLayout;
    private TextView cartCountText;
    // 菜单弹出显示窗口
    PopupWindow majorMenuPopup;
    private LinearLayout indicatorLayout;
    private ViewGroup overlayLayout;
    // 指示器高度
    int indicatorHeight;
    /**
     * Both animations are kept so each show or hide call can see whether the other one is still
     * running.
     */
    TranslateAnimation showAnimation;
    TranslateAnimation hideAnimation;

    public interface OnPageSelectedListener {
        void onPageSelected(int position);
    }

    /**
     * Told about a tab selection after the lead major id is saved; may be null.
     */
    private OnPageSelectedListener pageSelectedListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (MainActivity) activity;
        // 统计
        EventTracker.trackScList(this.activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // The view is inflated once and reused, so the widgets found later are the same objects
        // each time the view is recreated.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.shopping_book_list_new, null);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // findViews must come first: bindClickListeners uses openMenuButton, and setupPager uses
        // indicatorLayout, both set there.
        findViews();
        bindClickListeners();
        // Must be read before setupPager, because loadBookList compares book ids against it.
        currentClassId = AppPreferences.getInstance().getLeadMajorId();
        // Fresh collections on every call, so a repeated onActivityCreated does not append the
        // same books a second time.
        pageBooks = new SparseArray<BookInfo>();
        categoryList = new ArrayList<ReadingState>();
        categoryManager = new MajorDao(activity);
        bookList = new ArrayList<BookInfo>();
        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        tabIndicator = (TabPageIndicator) rootView.findViewById(R.id.indicator);
        setupPager();
    }

    /**
     * 装配viewpager, 加载书列表
     */
    public void setupPager() {
        // Must run before the adapter exists, because getCount and getPageTitle read pageBooks.
        loadBookList();
        pagerAdapter = new MajorPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new PageChangeListener());
        // 两边预加载
        viewPager.setOffscreenPageLimit(2);
        // 设置初始页
        tabIndicator.setViewPager(viewPager, currentPosition);
        // Hides the tab row when exactly one page exists. An empty list skips this, and has no
        // book at currentPosition to keep as the lead major.
        if (pageBooks == null || pageBooks.size() == 1) {
            indicatorLayout.setVisibility(View.GONE);
        }
        // 设置主修专业id
        if (pageBooks.size() > 0) {
            // Example: if the stored id matched bookList[3], currentPosition is 3 and the same id
            // is written back; if nothing matched, the page-0 book becomes the lead major.
            AppPreferences.getInstance().setLeadMajorId(
                    pageBooks.get(currentPosition).getBookId());
        }
        // 监听页面变化
        tabIndicator
                .setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // 设置主修专业id
                        AppPreferences.getInstance().setLeadMajorId(
                                bookList.get(position).getBookId());
                        if (indicatorLayout.getVisibility() == View.GONE
                                && pageBooks.size() > 1) {
                        }
                        if (pageSelectedListener != null) {
                            pageSelectedListener.onPageSelected(position);
                        }

                    }
                });
    }

    /**
     * 加载书籍列表
     */
    public void loadBookList() {
        // The cast requires the DAO to return an ArrayList at run time.
        categoryList = (ArrayList<ReadingState>) categoryManager
                .getAllMajors();
        if (categoryList != null && categoryList.size() > 0) {
            // Page keys are the positions in bookList, so pages and tabs stay contiguous even
            // when a major has no previous book.
            int count = categoryList.size();
            // Example: majors A (current a1, previous a0) and B (current b1, no previous) give
            // bookList [a1, a0, b1] with keys 0, 1 and 2; if currentClassId equals a0's id,
            // currentPosition becomes 1.
            for (int i = 0; i < count; i++) {
                BookInfo currentBook = categoryList.get(i).getCurrentBook();
                // A major with no current book adds nothing, even if it has a previous book.
                if (currentBook != null) {
                    pageBooks.put(bookList.size(), currentBook);
                    bookList.add(currentBook);
                    if (currentBook.getBookId().equals(currentClassId)) {
                        currentPosition = bookList.size() - 1;
                    }
                    BookInfo previousBook = categoryList.get(i)
                            .getPreviousBook();
                    if (previousBook != null) {
                        pageBooks.put(bookList.size(), previousBook);
                        bookList.add(previousBook);
                        if (previousBook.getBookId().equals(currentClassId)) {
                            currentPosition = bookList.size() - 1;
                        }
                    }
                }
            }
        }
    }

    /**
     * 标记刷新状态
     */
    public void markPendingRefresh() {
        // Before setupPager has run there is no adapter, so the call does nothing and the flag
        // stays unset.
        if (pagerAdapter != null) {
            // instantiateItem reads the flag and reloads the pages the pager brings back after the
            // data-change notice.
            needsRefresh = true;
            pagerAdapter.notifyDataSetChanged();
        }
    }

    class MajorPagerAdapter extends FragmentPagerAdapter {

        public MajorPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page receives the book's name and id plus the total page count.
            BookListFragment bookListFragment = new BookListFragment();
            Bundle bundle = new Bundle();
            bundle.putString("className", pageBooks.get(position).getBookName());
            bundle.putString("classID", pageBooks.get(position).getBookId());
            bundle.putInt("count", pageBooks.size());
            bookListFragment.setArguments(bundle);
            return bookListFragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tab titles come from the same map as the pages, so titles and pages stay paired by
            // position.
            return pageBooks.get(position).getBookName();
        }

        @Override
        public int getCount() {
            return pageBooks == null ? 0 : pageBooks.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE：每次都重建页面
            return -2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The cast holds because getItem only creates BookListFragment pages.
            BookListFragment fragment = (BookListFragment) super
                    .instantiateItem(container, position);
            // 有刷新要求 则重新加载界面
            if (needsRefresh) {
                fragment.reload();
            }
            return fragment;
        }

    }

    public class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int positionOffset,
                                   float positionOffsetPixels, int s) {
            if (indicatorLayout.getVisibility() == View.GONE) {
            }
        }

        @Override
        public void onPageSelected(int position) {
            if (indicatorLayout.getVisibility() == View.GONE) {
            }

        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Screen width is read again on each resume, so it matches the current orientation.
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        // The callback runs after layout, when the widths and heights it reads have their final
        // values.
        tabIndicator.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        indicatorWidth = tabIndicator.getIcsLinearLayout()
                                .getWidth();
                        // When the tabs are wider than the screen, some titles are off screen, so
                        // the menu button is shown; the shown code never hides it again.
                        if (indicatorWidth > screenWidth) {
                            // 过宽 显示菜单键
                            if (openMenuButton.getVisibility() == View.GONE) {
                                openMenuButton.setVisibility(View.VISIBLE);
                            }
                        }
                        int height = indicatorLayout.getHeight();
                        // showMajorMenu uses this as a negative y offset; it stays 0 until the
                        // first layout pass.
                        indicatorHeight = height;
                    }
                });
        // 刷新购物车
        CartBadgeHelper.updateCount(activity, cartCountText, cartLayout);
        ((ShelfMainFragment)getParentFragment()).updateSlidingMenu();
    }

    /**
     * 显示专业菜单
     */
    public void showMajorMenu() {
        // Inflated once and reused on every later call.
        if (menuView == null) {
            menuView = LayoutInflater.from(activity).inflate(
                    R.layout.more_major, null);
            majorGrid = (GridView) menuView.findViewById(R.id.major_menu);
            switchMajorView = (RelativeLayout) menuView
                    .findViewById(R.id.switch_major);
        }
        if (majorMenuPopup == null) {
            majorMenuPopup = new PopupWindow(menuView,
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // On older platform versions a PopupWindow needs a background for outside touches and
            // the back key to dismiss it.
            majorMenuPopup.setBackgroundDrawable(new BitmapDrawable());
            majorMenuPopup.setOutsideTouchable(true);
            majorMenuPopup.setFocusable(true);
            majorMenuPopup.setContentView(menuView);
            majorMenuPopup.setAnimationStyle(R.style.mypopwindow_anim_style);
        }
        // Tapping the switch area in the menu only closes the popup.
        switchMajorView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                majorMenuPopup.dismiss();
            }
        });
        majorMenuPopup.showAsDropDown(
                rootView.findViewById(R.id.indicator_rl), 0, -indicatorHeight);
        majorMenuPopup.update();
        // Runs after the popup is shown, so the grid marks the lead major as it is now.
        refreshMajorMenu();
    }

    /**
     * 刷新菜单内容
     */
    public void refreshMajorMenu() {
        if (majorAdapter == null) {
            // The adapter shares bookList, so a grid position is also a page position and can go
            // straight to setCurrentItem.
            majorAdapter = new MajorAdapter(activity, bookList);
            majorGrid.setAdapter(majorAdapter);
            majorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    BookInfo item = bookList.get(position);
                    // Saved before the page changes, so the lead major is stored even if the pager
                    // is already on that page.
                    AppPreferences.getInstance().setLeadMajorId(
                            item.getBookId());
                    tabIndicator.setCurrentItem(position);
                    majorMenuPopup.dismiss();
                }
            });
        }
        // Marks the lead major again each time the menu opens, because tabs may have changed it
        // since.
        majorAdapter.setSelectedMajor(AppPreferences.getInstance()
                .getLeadMajorId());
        majorAdapter.notifyDataSetChanged();
    }

    public void findViews() {
        openMenuButton = (ImageView) rootView
                .findViewById(R.id.open_major_menu);
        cartButton = (ImageView) rootView.findViewById(R.id.shopping_cart_iv);
        cartCountText = (TextView) rootView
                .findViewById(R.id.shopping_cart_book_count);
        cartLayout = (RelativeLayout) rootView
                .findViewById(R.id.shopping_cart_rl);
        // The cart button and the menu button share clickListener, which tells them apart by view
        // id.
        cartButton.setOnClickListener(clickListener);

        indicatorLayout = (LinearLayout) rootView
                .findViewById(R.id.indicator_rl);
    }

    public void bindClickListeners() {
        openMenuButton.setOnClickListener(clickListener);
    }

    /**
     * 刷新购物车的个数
     */
    public void refreshCartBadge() {
        CartBadgeHelper.updateCount(activity, cartCountText, cartLayout);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // 统计
            EventTracker.trackScGwc(activity);
            if (view.getId() == R.id.open_major_menu) {
                showMajorMenu();
            } else if (view.getId() == R.id.shopping_cart_iv) {
                openCart();
            }
        }
    };

    /**
     * 打开购物车 展示已选课程
     */
    private void openCart() {
        Intent intent = new Intent(activity, HasSelectedActivity.class);
        startActivity(intent);
    }

    /**
     * Length in milliseconds of both the scale and the move in flyToCart.
     */
    private int animDuration = 800;

    /**
     * Adds a transparent layer filling the window's decor view, so the flying image can be placed
     * in window coordinates over all other content.
     */
    private ViewGroup createOverlayLayout() {
        final Window window = activity.getWindow();
        ViewGroup decor = (ViewGroup) window.getDecorView();
        LinearLayout decorChild = new LinearLayout(activity);
        decorChild.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        decorChild.setId(Integer.MAX_VALUE);
        decorChild.setBackgroundResource(android.R.color.transparent);
        decor.addView(decorChild);
        return decorChild;
    }

    /**
     * Adds v to p and places it with left and top margins; in the full-size overlay, margins (x,
     * y) put it at that point of the window.
     */
    private View placeView(ViewGroup p, View v, int[] loc) {
        int x = loc[0];
        int y = loc[1];
        p.addView(v);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = x;
        lp.topMargin = y;
        v.setLayoutParams(lp);

        return v;
    }

    /**
     * 飞回购物车的动画
     */
    public void flyToCart(Drawable draw, int[] startLocation) {
        final ImageView iview = new ImageView(activity);
        iview.setImageDrawable(draw);

        overlayLayout = null;
        overlayLayout = createOverlayLayout();

        // startLocation is read as window coordinates, like the result of getLocationInWindow.
        View view = placeView(overlayLayout, iview, startLocation);
        int[] cart = new int[2];
        cartButton.getLocationInWindow(cart);

        // endY is the cart's y minus the start y, so the image ends level with the cart; example:
        // start y 500 and cart y 40 give endY -460. endX is the cart's x as it is.
        int endX = cart[0];
        int endY = cart[1] - startLocation[1];
        TranslateAnimation translateAnimationX = new TranslateAnimation(0, endX,
                0, endY);
        translateAnimationX.setDuration(animDuration);
        // Shrinks from 1.5x to 0.1x around a pivot at 10% of the image's width and height; type 1
        // is Animation.RELATIVE_TO_SELF.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.5f, 0.1f, 1.5f,
                0.1f, 1, 0.1f, 1, 0.1f);
        scaleAnimation.setDuration(animDuration);
        scaleAnimation.setFillAfter(true);
        // false lets each child animation keep its own interpolator.
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.setFillAfter(false);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(translateAnimationX);
        view.startAnimation(animationSet);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hides the image and clears the overlay's children once the move ends.
                iview.setVisibility(View.GONE);
                overlayLayout.removeAllViews();
            }
        });
    }

    /**
     * 判断是否是第一页
     */
    public boolean isFirstPage() {
        boolean isFirst = false;
        // A pager that does not exist yet (before onActivityCreated) counts as being on the first
        // page.
        if (viewPager == null || viewPager.getCurrentItem() == 0) {
            isFirst = true;
        }
        return isFirst;
    }

    public void setPageSelectedListener(OnPageSelectedListener pageSelected) {
        this.pageSelectedListener = pageSelected;
    }

    /**
     * 显示指示器（显示动画）
     */
    public void showIndicator() {
        // 隐藏动画执行中
        if (hideAnimation != null && hideAnimation.hasStarted()
                && !hideAnimation.hasEnded()) {
            // A running hide is cancelled first, so showing wins over an earlier hide.
            hideAnimation.cancel();
        }
        // 正在执行显示动画
        if (showAnimation != null && showAnimation.hasStarted()
                && !showAnimation.hasEnded()) {
            // A show that is already running is left alone instead of being restarted.
            return;
        }
        // 未显示时执行显示动画
        if (indicatorLayout.getVisibility() != View.VISIBLE) {
            // Slides from one own height above into place; VISIBLE is set only in onAnimationEnd,
            // and the visibility tests elsewhere depend on that.
            showAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, -1,
                    Animation.RELATIVE_TO_SELF, 0);
            showAnimation.setDuration(200);
            showAnimation.setAnimationListener(new Animation.AnimationListener() {


                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    indicatorLayout.setVisibility(View.VISIBLE);

                }
            });
            // The layout keeps its old visibility while the slide runs.
            indicatorLayout.startAnimation(showAnimation);
        }

    }

    /**
     * 隐藏指示器（隐藏动画）
     */
    public void hideIndicator() {
        // 执行显示动画
        if (showAnimation != null && showAnimation.hasStarted()
                && !showAnimation.hasEnded()) {
            // A running show is cancelled first, so hiding wins over an earlier show.
            showAnimation.cancel();
        }
        // 正在执行隐藏动画
        if (hideAnimation != null && hideAnimation.hasStarted()
                && !hideAnimation.hasEnded()) {
            // A hide that is already running is left alone instead of being restarted.
            return;
        }
        // 未隐藏时执行隐藏动画
        if (indicatorLayout.getVisibility() != View.GONE) {

            // Slides from its place to one own height above; GONE is set only at the end, so the
            // layout stays VISIBLE during the 200 ms slide.
            hideAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, -1);
            hideAnimation.setDuration(200);
            hideAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    indicatorLayout.setVisibility(View.GONE);
                }

            });
            indicatorLayout.startAnimation(hideAnimation);

        }
    }

}
