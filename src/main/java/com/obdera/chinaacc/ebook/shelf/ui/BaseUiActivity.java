/*
 * Sets up the home screen's sliding-menu frame and the back-key and exit handling that subclasses
 * build on. onCreate removes the title bar, registers the activity with the application's activity
 * manager, builds the settings fragment and places it in the menu behind the content. The
 * stateSaved flag is set when state is saved and cleared on resume, and onBackPressed reads it.
 * Key-ups are always consumed, and handleBackKey turns an unhandled back key into an exit
 * confirmation dialog whose confirm button ends the app through exitApp.
 */
package com.obdera.chinaacc.ebook.shelf.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.ui.ModelApplication;
import com.obdera.chinaacc.ebook.app.util.EventTracker;
import com.obdera.chinaacc.ebook.exam.ui.answercard.ConfirmDialogFragment;
import com.obdera.chinaacc.ebook.view.slidingmenu.SlidingFragmentActivity;
import com.obdera.chinaacc.ebook.view.slidingmenu.SlidingMenu;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.AppUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * 功能：首页框架Activity
 */
public class BaseUiActivity extends SlidingFragmentActivity {
  /**
   * While true, onBackPressed skips the superclass step but still unregisters the activity from
   * the activity manager.
   */
  public boolean stateSaved;

  public SettingFragment settingFragment;
  private ModelApplication app;
  ConfirmDialogFragment exitDialog;
  private BaseUiActivity activity;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Runs before super.onCreate and before setupSlidingMenu sets any content view, because a
    // window feature can only be requested before content is added.
    this.requestWindowFeature(Window.FEATURE_NO_TITLE); /** 隐藏标题部分 **/
    super.onCreate(savedInstanceState);
    Logger.debug("main", "BaseUiActivity");
    /** 初始化 **/
    initialize();
    /** 初始化滑动菜单 **/
    setupSlidingMenu(savedInstanceState);
  }

  /**
   * The superclass is not called, so no fragment or view state is written to the bundle.
   * stateSaved is cleared again in onResume.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // 不调用父类实现，只记录状态已保存
    stateSaved = true;
  }

  @Override
  public void onBackPressed() {
    // Skipping the superclass once state is saved avoids fragment back-stack work after
    // onSaveInstanceState, which FragmentActivity rejects.
    if (!stateSaved) {
      super.onBackPressed();
    }
    BaseApplication application = (BaseApplication) getApplication();
    application.getActivityManager().removeActivity(this);
  }

  /** 初始化 **/
  private void initialize() {
    activity = this;
    app = ((ModelApplication) this.getApplication());
    // Built before setupSlidingMenu, which places this fragment into menu_frame.
    settingFragment = new SettingFragment(this.activity, app);
    // Registered here and removed again in onBackPressed and onDestroy.
    app.getActivityManager().addActivity(this);
  }

  /** 设置跳转到各个tab的入口 **/
  public void switchPage(int pageId) {}

  /**
   * 设置滑动菜单
   */
  private void setupSlidingMenu(Bundle savedInstanceState) {
    this.setBehindContentView(R.layout.menu_frame);
    getSupportFragmentManager().beginTransaction()
        .replace(R.id.menu_frame, settingFragment)
        .commit();
    SlidingMenu sm = this.getSlidingMenu();
    sm.setShadowWidthRes(R.dimen.shadow_width);
    sm.setShadowDrawable(R.drawable.bookshelf_baseuiact_shadow);
    sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
    sm.setFadeDegree(0.25f);
    sm.setBehindScrollScale(0.25f);
    sm.setTouchModeAbove(1);
  }

  @Override
  protected void onResume() {
    super.onResume();
    stateSaved = false;
    // Umeng session tracking needs onResume and onPause calls in pairs, so this matches the call
    // in onPause.
    MobclickAgent.onResume(activity);
  }

  @Override
  protected void onPause() {
    super.onPause();
    MobclickAgent.onPause(activity);
  }

  /** 退出提示对话框 **/
  protected void showExitDialog() {
    exitDialog = new ConfirmDialogFragment();
    exitDialog.setTitle("退出提示", 0);
    exitDialog.setContent("您真的要退出吗?", 0);
    exitDialog.setLeftButton("确定", 0);
    exitDialog.setRightButton("取消", 0);
    exitDialog.setListener(new ConfirmDialogFragment.ConfirmListener() {

      // The left button is the confirm (确定) choice: it records the event, drops the dialog
      // reference and exits. The right (取消) button does nothing here.
      @Override
      public void onLeftClick() {
        EventTracker.trackSysc01(activity);
        exitDialog = null;
        exitApp();
      }

      @Override
      public void onCancel() {
        exitDialog = null;

      }

      @Override
      public void onRightClick() {}
    });
    exitDialog.show(getSupportFragmentManager(), "exitExamDialog");
  }

  protected void exitApp() {
    AppUtil.exit(activity);
  }

  /** 处理返回键 **/
  protected boolean handleBackKey(int keyCode, KeyEvent event) {
    // super.onKeyUp gives the parent's own result, since this class's onKeyUp always returns true.
    // Only a back key the parent leaves unhandled opens the exit dialog; any other key goes to
    // super.onKeyDown.
    boolean ret = super.onKeyUp(keyCode, event);
    if (keyCode == KeyEvent.KEYCODE_BACK && !ret) {
      // 退出
      showExitDialog();
      ret = true;
    } else {
      ret = super.onKeyDown(keyCode, event);
    }
    return ret;
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // Consumes every key-up, so key handling happens on key-down, where MainActivity routes keys
    // through handleBackKey.
    return true;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    app.getActivityManager().removeActivity(this);
  }

}
