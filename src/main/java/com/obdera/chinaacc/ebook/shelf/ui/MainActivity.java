/*
 * Hosts the app's main pages as fragments in one content area and swaps them in response to
 * side-menu choices, new intents and the back key. switchPage decides whether a request re-selects
 * the current page or moves to another one, and showPage does the work in one transaction. It
 * hides the outgoing page's fragment, then creates or shows the target and calls setCurrentPage.
 * Page ids use their last digit as the tab, so 102, 202 and 302 all mean the exam tab. Which exam
 * fragment appears depends on the static examMode flag and the stored exam ebook id. When a
 * fragment that already exists is shown again, it is refreshed after a 500 ms delay through the
 * handler.
 */
package com.obdera.chinaacc.ebook.shelf.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.ui.PurchasedBooksFragment;
import com.obdera.chinaacc.ebook.app.ui.RecommendAppFragment;
import com.obdera.chinaacc.ebook.app.ui.ShelfMainFragment;
import com.obdera.chinaacc.ebook.exam.ui.ExamAllBookFragment;
import com.obdera.chinaacc.ebook.exam.ui.ExamAllQuesDetailFragment;
import com.obdera.chinaacc.ebook.exam.ui.ExamBookDetailFragment;
import com.obdera.chinaacc.ebook.faq.ui.FaqHostFragment;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtil;

/**
 * 功能：首页框架Activity
 * 
 */
public class MainActivity extends BaseUiActivity implements View.OnClickListener {

  FrameLayout rootView;
  /**
   * Static, so the flag is shared by every instance; it is set true in onResume and false in
   * onPause.
   */
  public static boolean resumed = false;
  /**
   * Static flag that decides, together with the stored exam ebook id, which exam fragment showPage
   * puts up. onKeyDown clears it to leave exam mode.
   */
  public static boolean examMode = false;

  public ShelfMainFragment shelfFragment; // 首页frag
  private FaqHostFragment faqFragment; // 提问frag
  private ExamAllBookFragment examFragment; // 考试frag
  private ExamBookDetailFragment practiceFragment; // 我的练习frag
  private ExamAllQuesDetailFragment modeFragment; // 考试模式frag
  private PurchasedBooksFragment historyFragment; // 历史记录frag
  private RecommendAppFragment downloadFragment; // 下载中心frag

  /**
   * Tab number 1 to 5 of the page on screen; hideFragments reads it to know which fragment to
   * hide.
   */
  private int currentPage;
  /**
   * Holds pageCode / 10 of the last exam view shown (10, 20 or 30), used to pick the slide
   * direction and read by onKeyDown.
   */
  private int lastPage;
  /**
   * Shelf tab to switch to once the shelf is shown, taken from the new intent; -1 means none is
   * pending.
   */
  int pendingTarget;

  private FragmentManager fragmentManager;

  @SuppressLint("HandlerLeak")
  public Handler handler = new Handler() {
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
    }
  };

  @SuppressLint("NewApi")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Logger.info("MainActivity", "onCreate");
    this.requestWindowFeature(Window.FEATURE_NO_TITLE); /** 隐藏标题部分 **/
    this.setContentView(R.layout.activity_main);
    this.rootView = (FrameLayout) findViewById(R.id.rootview);
    setupViews();
    // Must be set before showPage, which begins its transaction on this manager.
    this.fragmentManager = getSupportFragmentManager(); /** fragment管理器 **/
    // -1 opens the shelf page (1) with no slide animation.
    showPage(-1);
  }

  @Override
  protected void onResume() {
    super.onResume();
    resumed = true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    resumed = false;
  }

  /** 设置当前主页面 **/
  private void setCurrentPage(int pageId) {
    this.currentPage = pageId;
    // Keeps the side menu's selected tab in step with the visible page.
    settingFragment.selectTab(pageId);
  }

  public int getCurrentPage() {
    return currentPage;
  }

  /** The FAQ page's head-left button opens the side menu, as on the other pages. */
  public void onFaqBack() {
    toggleMenu();
  }

  /** 设置滑入滑出 **/
  @Override
  public void switchPage(int pageId) {
    // Compares only the last digit, so 202 matches an exam page already on screen: with the menu
    // closed this reaches showPage(202), which rechecks examMode and the ebook id to pick the exam
    // view.
    if (pageId % 10 == currentPage) {
      if (this.getSlidingMenu().isMenuShowing()) {
        showContent();
        return;
      }
      if (pageId == 1) {
        // The shelf is already visible, so the pending tab is applied without rebuilding the page.
        if (shelfFragment != null && pendingTarget != -1) {
          shelfFragment.refreshShelf();
          shelfFragment.switchTab(pendingTarget);
          pendingTarget = -1;
        }
      } else if (pageId % 10 == 2) {
        showPage(pageId);
      }
    } else {
      if (pageId == 1) {
        showPage(1);
      } else if (pageId % 10 == 2) {
        showPage(pageId);
      } else if (pageId == 3) {
        showPage(3);
      } else if (pageId == 4) {
        showPage(4);
      } else if (pageId == 5) {
        showPage(5);
      }
    }
    if (this.getSlidingMenu().isMenuShowing()) {
      showContent();
    }
  }

  /**
   * 接收不同Fragment中startActivityForResult的结果
   * 
   * @param requestCode 请求代码，用于标识不同的返回
   * @param resultCode 结果代码
   * @param data 携带的数据
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Result 101 broadcasts a refresh action and does not call super; every other code goes to
    // super.
    switch (requestCode) {
    case 101:
      sendBroadcast(new Intent("com.obdera.chinaacc.exam.ACTION_REFRESH"));
      break;
    default:
      super.onActivityResult(requestCode, resultCode, data);
      break;
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    Logger.info("MainActivity", "onNewIntent");
    // Extra "1" carries the shelf tab (default -1), and target_name carries the page id (default
    // 1, the shelf).
    pendingTarget = intent.getIntExtra("1", -1);
    switchPage(intent.getIntExtra("target_name", 1));
  }

  private void setupViews() {
  }

  @Override
  public void onClick(View v) {
  }

  /** 显示相应界面 **/
  private void showPage(int pageId) {
    int len, pageCode;
    FragmentTransaction ft = fragmentManager.beginTransaction();
    /** 设置动画 **/
    if (pageId == -1) {
      // 设置默认为课程tab
      pageId = 1;
    } else if (pageId < 6) {
      // Only plain ids below 6 get the animation here; exam codes such as 202 get theirs inside
      // case 2.
      ft.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left);
    }
    /** 隐藏以创建的fragment **/
    if (pageId % 10 != 2)
      hideFragments(ft);
    // The switch uses the last digit, so 2, 102, 202 and 302 all reach the exam case.
    switch (pageId % 10) {
    case 1: // 首页
      // Clearing the exam ebook id means the next visit to the exam tab opens on the all-books
      // list.
      AppPreferences.getInstance().setExamEbookId("");
      if (shelfFragment == null) {
        shelfFragment = new ShelfMainFragment();
        ft.add(R.id.content, shelfFragment);
      } else {
        ft.show(shelfFragment);
        // The shelf is refreshed 500 ms after it is shown, and any pending tab is applied after
        // the refresh.
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            // 显示刷新
            shelfFragment.refreshShelf();
            if (shelfFragment != null && pendingTarget != -1) {
              shelfFragment.switchTab(pendingTarget);
              pendingTarget = -1;
            }
          }
        }, 500);
      }
      setCurrentPage(1);
      break;
    case 2: // 考试
      getSlidingMenu().setSlidingEnabled(true);
      // Example: with examMode false and a stored ebook id, pageCode is 202, so len is 20.
      if (examMode) {
        pageCode = 302;
      } else if (!StringUtil.isEmpty(AppPreferences.getInstance().getExamEbookId())) {
        pageCode = 202;
      } else {
        pageCode = 102;
      }
      len = pageCode / 10;
      /** 保留上一个tab标识号码 **/
      if (lastPage <= len) {
        ft.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left);
      } else {
        ft.setCustomAnimations(R.anim.in_from_left, R.anim.out_to_right);
      }
      // Hiding happens here because it was skipped above for exam ids, and it runs after the exam
      // animations are set.
      hideFragments(ft);
      lastPage = len;

      // With an ebook id, the mode or practice detail fragment appears; without one, the all-books
      // list appears.
      if (!StringUtil.isEmpty(AppPreferences.getInstance().getExamEbookId())) {
        if (examMode) {
          if (modeFragment == null) {
            modeFragment = new ExamAllQuesDetailFragment();
            ft.add(R.id.content, modeFragment);
          } else {
            ft.show(modeFragment);
            modeFragment.reloadAllQues();
          }
        } else {
          if (practiceFragment == null) {
            practiceFragment = new ExamBookDetailFragment();
            ft.add(R.id.content, practiceFragment);
          } else {
            ft.show(practiceFragment);
            practiceFragment.refreshCurrentTab();
          }
        }

      } else {
        if (examFragment == null) {
          examFragment = new ExamAllBookFragment();
          ft.add(R.id.content, examFragment);
        } else {
          ft.show(examFragment);
          examFragment.onRefresh();
        }
      }
      setCurrentPage(2);
      break;
    case 3: // 提问
      getSlidingMenu().setSlidingEnabled(true);
      if (faqFragment == null) {
        faqFragment = new FaqHostFragment();
        ft.add(R.id.content, faqFragment);
      } else {
        ft.show(faqFragment);
      }
      setCurrentPage(3);
      break;
    case 4: // 历史记录
      AppPreferences.getInstance().setExamEbookId("");
      getSlidingMenu().setSlidingEnabled(true);
      if (historyFragment == null) {
        historyFragment = new PurchasedBooksFragment();
        ft.add(R.id.content, historyFragment);
      } else {
        ft.show(historyFragment);
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            historyFragment.refresh();
          }
        }, 500);
      }
      setCurrentPage(4);
      break;
    case 5: // 下载中心
      AppPreferences.getInstance().setExamEbookId("");
      getSlidingMenu().setSlidingEnabled(true);
      if (downloadFragment == null) {
        downloadFragment = new RecommendAppFragment();
        ft.add(R.id.content,downloadFragment);
      } else {
        ft.show(downloadFragment);
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            downloadFragment.loadApps();
          }
        }, 500);
      }
      setCurrentPage(5);
      break;
    }
    // Lets the transaction go through even after state was saved, for example when called from
    // onNewIntent; the change is then not kept in the saved state.
    ft.commitAllowingStateLoss();
  }

  /** 隐藏以创建的fragment **/
  private void hideFragments(FragmentTransaction ft) {
    // currentPage still holds the outgoing page here, because showPage calls setCurrentPage only
    // after hiding, so only that page's fragments are hidden.
    if (shelfFragment != null && currentPage == 1) {
      ft.hide(shelfFragment);
    }
    if (faqFragment != null && currentPage == 3) {
      ft.hide(faqFragment);
    }
    if (historyFragment != null && currentPage == 4) {
      ft.hide(historyFragment);
    }
    if (examFragment != null && currentPage == 2) {
      ft.hide(examFragment);
    }
    if (practiceFragment != null && currentPage == 2) {
      ft.hide(practiceFragment);
    }
    if (modeFragment != null && currentPage == 2) {
      ft.hide(modeFragment);
    }
    if (downloadFragment != null && currentPage == 5) {
      ft.hide(downloadFragment);
    }
  }

  @Override
  protected void exitApp() {
    // Lets the shelf fragment act before the app exits.
    if (shelfFragment != null) {
      shelfFragment.onAppExit();
    }
    super.exitApp();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (KeyEvent.KEYCODE_BACK == keyCode) {
      if (!this.getSlidingMenu().isMenuShowing()) {
        if (currentPage == 2) {
          // A lastPage of 10 means the all-books list is showing. In exam mode, back returns to
          // the practice view (202) instead of opening the exit dialog.
          if (lastPage != 10) {
            if (examMode) {
              examMode = false;
              switchPage(202);
              return true;
            }
            if (!StringUtil.isEmpty(AppPreferences.getInstance().getUid())) {
            }
          }
        }
      }
    }
    // Every other case, including the shelf and an open menu, goes to the shared back handling.
    return handleBackKey(keyCode, event);
  }

  /**
   * 设置是否允许侧拉菜单
   * 
   * @param isEnabled 是否启用左右可拉开的功能
   */
  public void setSlidingMenuEnabled(boolean isEnabled) {
    // Enabling is always applied, but disabling only takes effect on the shelf page.
    if (isEnabled || currentPage == 1)
      getSlidingMenu().setSlidingEnabled(isEnabled);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Drops the pending 500 ms refreshes so none of them runs against fragments after the activity
    // is destroyed.
    handler.removeCallbacksAndMessages(null);
  }
}
