/*
 * Runs the book reader screen. It finds the book's catalog on external storage or downloads it,
 * then loads one chapter's HTML on a background HtmlLoadThread and shows it in a ReadView with
 * menus, popups and a status strip. Background work reports back through uiHandler message codes,
 * and refreshPageInfo moves back to the UI thread. The opening position comes from a saved read
 * record, an intent chapter index, a search result or a FAQ action, chosen by the static flags
 * needLoadFromBookmark and faqJump. Read-aloud splits page text into segments and chains them
 * through message 512.
 */
package com.obdera.chinaacc.ebook.read.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.app.util.EventTracker;
import com.obdera.chinaacc.ebook.app.util.ScreenUtil;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.AppBaseActivity;
import com.obdera.chinaacc.ebook.app.ui.LoginActivity;
import com.obdera.chinaacc.ebook.app.ui.ReadBuyActivity;
import com.obdera.chinaacc.ebook.faq.db.FaqFetcher;
import com.obdera.chinaacc.ebook.faq.prefs.FaqPrefs;
import com.obdera.chinaacc.ebook.faq.entity.Faq;
import com.obdera.chinaacc.ebook.faq.ui.OneBookFaqsAct;
import com.obdera.chinaacc.ebook.read.adapter.ThemeAdapter;
import com.obdera.chinaacc.ebook.read.data.ActionCache;
import com.obdera.chinaacc.ebook.read.data.BookCatalog;
import com.obdera.chinaacc.ebook.read.data.ChapterContent;
import com.obdera.chinaacc.ebook.read.data.Note;
import com.obdera.chinaacc.ebook.read.data.ReadAction;
import com.obdera.chinaacc.ebook.read.data.ReadPage;
import com.obdera.chinaacc.ebook.read.data.ReadRecordDao;
import com.obdera.chinaacc.ebook.read.data.ReaderStyle;
import com.obdera.chinaacc.ebook.read.data.SelectionManager;
import com.obdera.chinaacc.ebook.read.media.DisplayUtil;
import com.obdera.chinaacc.ebook.read.media.SpeechPlayer;
import com.obdera.chinaacc.ebook.read.layout.PageElement;
import com.obdera.chinaacc.ebook.read.service.SyncActionService;
import com.obdera.chinaacc.ebook.read.task.HtmlContentLoader;
import com.obdera.chinaacc.ebook.read.task.HtmlContentTask;
import com.obdera.chinaacc.ebook.read.view.BottomBarView;
import com.obdera.chinaacc.ebook.read.view.FaqPopup;
import com.obdera.chinaacc.ebook.read.view.ReadFlags;
import com.obdera.chinaacc.ebook.read.view.ReadSettingPopup;
import com.obdera.chinaacc.ebook.read.view.ReadView;
import com.obdera.chinaacc.ebook.read.view.SoundOutBar;
import com.obdera.chinaacc.ebook.read.view.TitleBar;
import com.obdera.chinaacc.ebook.scan.ui.CommonFaqAskActivity;
import com.obdera.chinaacc.ebook.shelf.db.BookShelfDao;
import com.obdera.chinaacc.ebook.shopping.request2.FileSaveRequest;
import com.obdera.chinaacc.ebook.shopping.ui.OrderActivity;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.widget.ToastUtil;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SynthesizerListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ReadActivity extends AppBaseActivity {
    /**
     * Static, so it outlives the activity. onDestroy does not clear it, and onResume finishes the
     * screen when it is empty.
     */
    public static String bookId;
    public static String bookName;
    /**
     * Page background, decoded at screen size in initData and replaced on theme changes.
     * getBackgroundBitmap re-decodes it when it is null or recycled, and onDestroy recycles and
     * nulls it together with the other three static bitmaps.
     */
    public static Bitmap backgroundBitmap;
    public static Bitmap notePointBitmap;
    public static Bitmap questionPointBitmap;
    public static Bitmap waveLineBitmap;
    /**
     * Root folders for purchased and trial book files on external storage. The load methods read a
     * chapter from <dir>/<bookId>/htm/<last path segment of contentPath>, picking the folder by
     * isBuy.
     */
    public static final String buyBookDir = Environment
            .getExternalStorageDirectory().getAbsolutePath() + "/"
            + AppConfig.getBookPath();
    public static final String freeBookDir = Environment
            .getExternalStorageDirectory().getAbsolutePath() + "/"
            + AppConfig.getTryPath();
    public static String logTag = "ReadActivity";
    /**
     * Set from the intent in initData and forced true for FAQ launches; it picks the storage
     * folder, the prefetch rule and whether progress is synced.
     */
    public static boolean isBuy = false;
    /**
     * When true, HtmlLoadThread opens the chapter at ReadView.getHtmlIndex() on page 0 through
     * loadRestoredHtml, which clears the flag again.
     */
    public static boolean needLoadFromBookmark = false;
    /**
     * When true, HtmlLoadThread seeks to savedPid/savedOffset inside chapter pageIndex through
     * loadHtmlFromFaq. Set by FAQ launches and by results that carry a pageIndex extra; onDestroy
     * clears it.
     */
    public static boolean faqJump = false;
    /**
     * savedOffset, savedPid and pageIndex describe a jump target: a chapter index plus a paragraph
     * id and a character offset inside it.
     */
    private int savedOffset = 0;
    private String savedPid = "";
    private int pageIndex = 0;
    public boolean isSpeaking = false;
    private Faq newFaq;
    /**
     * Holds whatever DisplayUtil.getScreenOffTimeout returned at startup; restoreBrightness writes
     * it back in onPause.
     */
    private int savedBrightness;
    private BookCatalog bookContext;
    private ReadRecordDao readDataStore = new ReadRecordDao();
    /**
     * Chapter index the next HtmlLoadThread should load; -1 means none is chosen, so the thread
     * falls through to the saved read position.
     */
    private int currentHtmlIndex = -1;

    private FrameLayout rootLayout;
    private LinearLayout bootPageView;
    private LinearLayout preReadView;
    private ReadView readView;
    private ReadView.ActionListener readViewListener;
    private LinearLayout noteView;
    private FaqPopup faqPopup;
    private ReadSettingPopup popupMenu;
    private TitleBar topBar;
    private BottomBarView toolBar;
    private SoundOutBar syncPanel;

    private View progressView;
    private View progressLayout;
    private TextView pageIndexText;
    private TextView timeText;
    private TextView batteryText;
    private TextView chapterNameText;
    private Button loadFailButton;

    /**
     * Background being replaced by a theme change. It stays alive until the new page is drawn
     * (messages 255/256), then it is recycled.
     */
    private Bitmap previousBitmap;
    /**
     * Last level in percent, 50 until the first battery broadcast. It is kept so that theme
     * changes can repaint the icon in the new colour set.
     */
    private int batteryLevel = 50;

    /**
     * Eleven icons, for 0%, 10% … 100%. updateBatteryIcon picks index (level + 5) / 10, so 47%
     * gives 52 / 10 = 5 (the 50% icon) and 100% gives 10, the last entry.
     */
    private int[] batteryIconsDark = {R.drawable.battery0,
            R.drawable.battery10, R.drawable.battery20, R.drawable.battery30,
            R.drawable.battery40, R.drawable.battery50, R.drawable.battery60,
            R.drawable.battery70, R.drawable.battery80, R.drawable.battery90,
            R.drawable.battery100};
    private int[] batteryIconsLight = {R.drawable.white_battery0,
            R.drawable.white_battery10, R.drawable.white_battery20,
            R.drawable.white_battery30, R.drawable.white_battery40,
            R.drawable.white_battery50, R.drawable.white_battery60,
            R.drawable.white_battery70, R.drawable.white_battery80,
            R.drawable.white_battery90, R.drawable.white_battery100};

    /**
     * Night-mode value last applied here; onRestart compares it with the stored preference to see
     * whether it was changed on another screen.
     */
    private boolean nightModeSaved;

    /**
     * Page text split on "</labelId>" into segments, with speechLabelIndex pointing at the segment
     * being spoken; -1 means none.
     */
    private String[] speechLabels = null;
    private int speechLabelIndex = -1;
    private SpeechCallback speechCallback;
    /**
     * Wait used while the next page is not ready during read-aloud. Message 512 raises it by 3000
     * for each retry and stops reading once it reaches 12000.
     */
    private int speechDelay = 3000;
    private final int defaultSpeechDelay = 3000;
    private ImageLoader imageLoader = ImageLoader
            .getInstance();
    private DisplayImageOptions imageOptions;
    private LinearLayout loadingLayout;
    private ImageView loadingIcon;
    private TextView loadingText;
    RotateAnimation loadingAnimation;
    /**
     * Set by the load methods when they catch an exception. They send 257 themselves, so
     * HtmlLoadThread skips sending 255/256.
     */
    boolean loadFailed = false;

    /**
     * Dismisses the first-run guide. Nulling bootPageView lets onKeyDown hand Back to the reader
     * again.
     */
    private View.OnClickListener bootPageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            rootLayout.removeView(bootPageView);
            bootPageView = null;
        }
    };

    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The branch is chosen by the button label, which showLoadError sets, so these strings
            // must match that method exactly.
            if (loadFailButton.getText().equals("获取目录失败，点击重试。")) {
                // Catalog failure: the whole catalog lookup or download starts again behind the
                // loading spinner.
                loadBookCatalog();
                readView.setVisibility(View.INVISIBLE);
                showLoadingDialog();
                loadFailButton.setVisibility(View.INVISIBLE);
            } else if (loadFailButton.getText().equals("获取内容失败，点击重试。")) {
                // Content failure: the current chapter's content is fetched again through
                // HtmlContentTask when the index is in range. Otherwise the label is downgraded to
                // a catalog failure, so the next tap reloads the catalog.
                List<ChapterContent> list = BookCatalog.getInstance().getPages();
                if (list != null && ReadView.getHtmlIndex() >= 0
                        && ReadView.getHtmlIndex() < list.size()) {
                    readView.setVisibility(View.INVISIBLE);
                    loadFailButton.setVisibility(View.INVISIBLE);
                    showLoadingDialog();
                    new HtmlContentTask(uiHandler, isBuy, (ChapterContent) BookCatalog
                            .getInstance().getPages().get(ReadView.getHtmlIndex())).start();
                } else {
                    loadFailButton.setText("获取目录失败，点击重试。");
                }
            } else if (loadFailButton.getText().equals("非试读章节，点击去购买。")) {
                // Chapter not in the trial: the user goes to ordering, or to login first, with the
                // book id, and this reader closes.
                if (PageExtra.isLoggedIn()) {
                    Intent intent = new Intent(activity, OrderActivity.class);
                    intent.putExtra("selectBooks", bookId);
                    activity.startActivity(intent);
                } else {
                    Intent intent = new Intent(activity, LoginActivity.class);
                    intent.putExtra("selectBooks", bookId);
                    activity.startActivity(intent);
                }
                activity.finish();
            }
        }
    };

    private TitleBar.TitleBarListener topBarListener = new TitleBar.TitleBarListener() {

        @Override
        public void onBackClick(View v) {
            // Saves the position before closing, so loadInitialHtml can reopen there next time.
            readView.saveReadPosition();
            finish();
        }

        @Override
        public void onTitleTouch(View v) {
            hideMenus();

        }

        @Override
        public void onSettingClick(View v) {
            readView.saveReadPosition();
            EventTracker.trackYdFh(activity);
            if (popupMenu != null && popupMenu.isShowing()) {
                popupMenu.dismiss();
            } else {
                // The popup is anchored below readView and shifted up by the screen height minus
                // the title bar's first child. For example, a 1920 px screen and a 150 px bar give
                // an offset of -1770, so the popup starts just under the bar.
                int h = ScreenUtil.getScreenSize(activity)[1];
                h -= topBar.getTitleBarView().getChildAt(0).getHeight();
                popupMenu.showAsDropDown(readView, 0, -h);
            }

        }

        @Override
        public void onSoundClick(View v) {
            EventTracker.trackYdLd01(activity);
            // Read-aloud starts only when it is not already running and the network is up. It
            // reads the text of ReadPage 2, the page on screen.
            if (!isSpeaking) {
                if (!NetworkUtil.isConnected(activity)) {
                    ToastUtil.showToast(activity, "网络当前有问题，请检查网络");
                } else {
                    isSpeaking = true;
                    hideMenus();
                    String text = ReadPage.getInstance(2).getText();
                    Logger.info("soundplay", this.getClass().getSimpleName() + ":" + text);
                    parseSpeechLabels(text);
                    if (speechLabels != null) {
                        // Moves the index from -1 to 0, matching segment 0 used just below.
                        // Message 512 advances it from there.
                        speechLabelIndex++;
                        // Each segment is split on "<labelId>": element 0 is spoken, and the whole
                        // array goes to readView for highlighting. "A<labelId>p1" gives ["A",
                        // "p1"], so "A" is spoken.
                        String[] s = speechLabels[0].split("<labelId>");
                        readView.setHintLines(s);
                        if (speechCallback == null) {
                            speechCallback = new SpeechCallback();
                        }
                        SpeechPlayer.getInstance(activity).speak(s[0], speechCallback);
                        Toast.makeText(activity, "开始朗读全文", Toast.LENGTH_SHORT).show();
                    }
                }
            }

        }

        @Override
        public void onSearchClick(View v) {
            Intent intent = new Intent(activity, SearchActivity.class);
            intent.putExtra("bookId", bookId);
            startActivityForResult(intent, 1987);
        }

        @Override
        public void onAddmarkClick(View v) {
            readView.createNote();
            // The toast and highlight use the state after createNote, so one button both adds and
            // removes a bookmark.
            topBar.setAddmarkHighlighted(readView.hasPendingSelection());
            Toast.makeText(activity, readView.hasPendingSelection() ? "成功标记书签" : "已取消书签", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFaqClick(View v) {
            // Books that are not bought open the buy screen instead of the FAQ list. Both use
            // request code 1987, so onActivityResult handles the return.
            if (!isBuy) {
                EventTracker.trackYdGm01(activity);
                Toast.makeText(activity, R.string.please_buy_book, Toast.LENGTH_SHORT)
                        .show();
                Intent intent = new Intent(activity, ReadBuyActivity.class);
                intent.putExtra("bookid", bookId);
                startActivityForResult(intent, 1987);
            } else {
                Intent intent = new Intent(activity, OneBookFaqsAct.class);
                // The FAQ list gets the catalog's cacheKey as its book id, not the static bookId.
                intent.putExtra("bookId", BookCatalog.getInstance().cacheKey);
                intent.putExtra("target_name", 3);
                startActivityForResult(intent, 1987);
            }
        }

        @Override
        public void onBuyClick(View v) {
            EventTracker.trackYdSdwc01(activity);
            Intent intent = new Intent(ReadActivity.this, ReadBuyActivity.class);
            intent.putExtra("bookid", bookId);
            startActivityForResult(intent, 1987);
        }

    };

    ReadFlags.ReadMarker readFlagsCallback = new ReadFlags.ReadMarker() {
    };

    private ReadSettingPopup.SettingChangeListener toolBarListener = new ReadSettingPopup.SettingChangeListener() {
        @Override
        public void onSettingChanged(boolean themeChanged, boolean needHtmlReload) {
            // Recorded first so that onRestart does not apply the same night-mode change a second
            // time.
            nightModeSaved = AppPreferences.getInstance().isNightModel();
            readView.setAnimType(AppPreferences.getInstance().getModelOfTurnPage());
            // Reload path: every laid-out page is dropped and the chapter is laid out again by
            // HtmlLoadThread. With currentHtmlIndex at -1 and no jump flags set, the thread
            // reopens at the saved read position, which onSettingClick stores before the popup
            // opens.
            if (needHtmlReload) {
                if (themeChanged) {
                    updateTextColors();
                    if (AppPreferences.getInstance().isNightModel()) {
                        rootLayout.setBackgroundResource(R.drawable.black);
                    } else {
                        rootLayout.setBackgroundResource(ThemeAdapter.themeBackgrounds[AppPreferences.getInstance().getReadTheme()]);
                    }

                    int nBkResID = AppPreferences.getInstance().isNightModel() ? R.drawable.black
                            : ThemeAdapter.themeBackgrounds[AppPreferences.getInstance().getReadTheme()];
                    // The old background is kept until message 255 or 256 arrives, because
                    // readView may still draw with it while the new layout loads.
                    previousBitmap = backgroundBitmap;
                    backgroundBitmap = DisplayUtil.decodeSampledBitmap(nBkResID,
                            ReaderStyle.screenWidth, ReaderStyle.screenHeight, ReadActivity.this);
                    ReaderStyle.resetPaints();

                    ReadPage.recycleAll();
                    updateBatteryIcon(batteryLevel);
                }

                currentHtmlIndex = -1;

                readView.setVisibility(View.INVISIBLE);

                ReadPage.recycleAll();

                SelectionManager.clearAll();

                BookCatalog.getInstance().clearPageRefs();
                ReaderStyle.resetCache();
                new HtmlLoadThread().start();
            } else if (themeChanged) {
                updateTextColors();
                if (AppPreferences.getInstance().isNightModel()) {
                    rootLayout.setBackgroundResource(R.drawable.black);
                } else {
                    rootLayout.setBackgroundResource(ThemeAdapter.themeBackgrounds[AppPreferences.getInstance().getReadTheme()]);
                }

                int nBkResID = AppPreferences.getInstance().isNightModel() ? R.drawable.black
                        : ThemeAdapter.themeBackgrounds[AppPreferences.getInstance().getReadTheme()];
                readView.setVisibility(View.INVISIBLE);
                previousBitmap = backgroundBitmap;
                backgroundBitmap = DisplayUtil.decodeSampledBitmap(nBkResID,
                        ReaderStyle.screenWidth, ReaderStyle.screenHeight, activity);
                ReaderStyle.resetPaints();

                ReadPage.recycleAll();
                readView.setPageIndex(ReadView.getPageIndex());
                refreshPageInfo();
                readView.invalidate();
                readView.setVisibility(View.VISIBLE);
                if (previousBitmap != null) {
                    previousBitmap.recycle();
                    previousBitmap = null;
                }
                updateBatteryIcon(batteryLevel);
            }
        }

    };

    /**
     * Converts the broadcast's level/scale pair to a percent; level 3 with scale 4 gives 3 * 100 /
     * 4 = 75.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                updateBatteryIcon(level * 100 / scale);
            }
        }
    };

    /**
     * Background loader for the current chapter. It picks one of four load methods, and those call
     * refreshPageInfo, which posts to the UI thread. It then reports 255 (loaded) or 256 (not
     * loaded) to uiHandler, unless an exception already sent 257.
     */
    class HtmlLoadThread extends Thread {

        public void run() {
            Logger.debug(logTag, "getCruHtmlInfoTask run...");
            loadFailed = false;
            showLoadingDialog();
            boolean bool = false;
            // Order matters: a bookmark open beats a FAQ jump, a FAQ jump beats a chosen chapter,
            // and with none of these the saved read position or chapter 0 is used.
            if (ReadView.getHtmlIndex() != -1 && needLoadFromBookmark) {
                bool = loadRestoredHtml();
            } else if (ReadView.getHtmlIndex() != -1 && faqJump) {
                bool = loadHtmlFromFaq();
            } else if (currentHtmlIndex >= 0 && currentHtmlIndex < BookCatalog.getInstance().getPages().size()) {
                bool = loadHtmlAtIndex();
            } else {
                bool = loadInitialHtml();
            }
            Logger.debug(logTag, "getCruHtmlInfoTask run...isSuecce = " + bool);
            if (!loadFailed) {
                if (bool) {
                    uiHandler.sendEmptyMessage(255);
                } else {
                    uiHandler.sendEmptyMessage(256);
                }
            }
            super.run();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Applies a night-mode change made on another screen as a theme-only change and refreshes
        // the bottom bar's mode icon.
        if (AppPreferences.getInstance().isNightModel() != nightModeSaved) {
            toolBarListener.onSettingChanged(true, false);
            toolBar.updateModeIcon();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Re-entry with a new target: "search" supplies chapter, offset and paragraph id directly,
        // and "faq" looks them up from the stored action for oid. Both need the catalog already
        // loaded.
        String from = intent.getStringExtra("from");
        String oid = intent.getStringExtra("oid");
        String stringExtra = "";
        if (StringUtil.isNotEmpty(from) && from.equals("search")
                && BookCatalog.getInstance().getPages().size() > 0) {
            pageIndex = intent.getIntExtra("pageIndex", -1);
            savedOffset = intent.getIntExtra("offset", 0);
            stringExtra = intent.getStringExtra("pid");
        } else if (StringUtil.isNotEmpty(from) && from.equals("faq") && StringUtil.isNotEmpty(oid)
                && BookCatalog.getInstance().getPages().size() > 0) {
            String userId = PageExtra.getUserId();
            ReadAction action = readDataStore.getActionByUserAndOid(userId, oid);
            if (action != null) {
                pageIndex = action.htmlIndex;
                savedOffset = action.startOffSet;
                stringExtra = action.startLabel;
            }
        }
        // The jump is done synchronously here, without HtmlLoadThread, so it relies on the target
        // chapter's labels already being available from getLabels.
        if (pageIndex >= 0 && StringUtil.isNotEmpty(stringExtra)) {
            readView.setHtmlIndex(pageIndex);
            int idx = -1;
            // Finds the page holding paragraph stringExtra at savedOffset. The first page that
            // starts on a later paragraph, or later in the same paragraph, ends the search and the
            // page before it is used. Example: page starts (p1,0), (p3,0), (p3,200) with target
            // (p3,150) give idx 1.
            for (int i = 0; i < ((ChapterContent) BookCatalog.getInstance().getPages().get(ReadView.getHtmlIndex())).getLabels(activity).size(); i++) {
                int j = ((ChapterContent) BookCatalog.getInstance().getPages().get(ReadView.getHtmlIndex())).labels.get(i).startIndex;
                if (ActionCache.compareChapterIds(((PageElement) ((ChapterContent) BookCatalog.getInstance().getPages().get(ReadView.getHtmlIndex())).getChapters(activity).get(j)).source, stringExtra) == 0) {
                    if (((ChapterContent) BookCatalog.getInstance().getPages().get(ReadView.getHtmlIndex())).labels.get(i).startOffset > savedOffset) {
                        idx = i - 1;
                        break;
                    }
                } else if (ActionCache.compareChapterIds(((PageElement) ((ChapterContent) BookCatalog.getInstance().getPages().get(ReadView.getHtmlIndex())).getChapters(activity).get(j)).source, stringExtra) > 0) {
                    idx = i - 1;
                    break;
                }
            }
            // When no later page is found, the target is on the last page of the chapter.
            int index = idx == -1 ? ((ChapterContent) BookCatalog.getInstance().getPages().get(ReadView.getHtmlIndex())).labels.size() - 1 : idx;
            readView.setPageIndex(index);
            refreshPageInfo();
            // Reloads the three action caches for the user and drops page images, so notes and
            // questions saved on other screens appear on the redrawn page.
            ActionCache.getInstance(1).load(PageExtra.getUserId());
            ActionCache.getInstance(2).load(PageExtra.getUserId());
            ActionCache.getInstance(3).load(PageExtra.getUserId());
            ReadPage.recycleAll();
            readView.setPageIndex(ReadView.getPageIndex());
            readView.setVisibility(View.VISIBLE);
            readView.invalidate();
            readView.pendingPids = "";
            readView.bookmarkPids = null;
            topBar.setAddmarkHighlighted(readView.hasPendingSelection());
            loadFailButton.setVisibility(View.INVISIBLE);
            readView.resetSelection();
            hideLoadingDialog();
        }

        super.onNewIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for as long as the reader window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        // Without a book id nothing can be loaded, so the user gets a hint and the screen closes.
        if (!StringUtil.isEmpty(bookId)) {
            boolean isBought = new BookShelfDao(activity).isBookPurchased(PageExtra.getUserId(), bookId);
            // A mismatch between the shelf record and the current flag sets isBuy to true, and the
            // buy button is hidden to match.
            if (isBuy != isBought) {
                isBuy = true;
            }

            topBar.setBuyBookHidden(isBuy);

            applyTheme();

            // Removes any pending tick first, so only one 30-second clock chain runs; onPause
            // removes it again.
            uiHandler.removeMessages(428);
            uiHandler.sendEmptyMessage(428);

            readView.onResume();
        } else {
            Toast.makeText(activity, "无法加载图书 " + "请从书架重新打开阅读", Toast.LENGTH_SHORT).show();
            finish();
        }
        // Asks for fresh FAQ answers, then redraws the badge from the stored count.
        FaqFetcher.getInstance(getApplicationContext()).requestFaqAnswers();
        updateFaqBadge();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Writes back the saved screen value, pauses the view, stops the clock and, if reading
        // aloud, pauses speech and shows the speech panel.
        restoreBrightness();
        readView.onPause();
        uiHandler.removeMessages(428);
        showSpeechPanel();
        super.onPause();
    }

    @Override
    protected void onStart() {
        // Registered in onStart and unregistered in onStop, so the pair stays balanced. The
        // battery broadcast is sticky, so the current level arrives right after registering.
        registerReceiver(batteryReceiver, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Pushes reading progress to the sync service when leaving. onSyncStart does the same with
        // "synctime_read_in".
        syncReadProgress("synctime_read_out");
        unregisterReceiver(batteryReceiver);
        readView.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Releases static and singleton reader state. The static flags and bitmaps would otherwise
        // carry over into the next ReadActivity.
        readView.release();
        needLoadFromBookmark = false;
        faqJump = false;
        if (backgroundBitmap != null) {
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }
        if (notePointBitmap != null) {
            notePointBitmap.recycle();
            notePointBitmap = null;
        }
        if (questionPointBitmap != null) {
            questionPointBitmap.recycle();
            questionPointBitmap = null;
        }
        if (waveLineBitmap != null) {
            waveLineBitmap.recycle();
            waveLineBitmap = null;
        }
        // Page images, the catalog, the action caches and the selection singletons are all reset,
        // so the next book starts empty.
        ReadPage.recycleAll();
        BookCatalog.reset();
        ActionCache.clearAll();
        SelectionManager.clearAll();
        SelectionManager.getInstance().clearSelection();
        isSpeaking = false;
        SpeechPlayer.stopAll();
        stopSpeech();
        super.onDestroy();
        // Drops pending clock ticks, load results and speech steps, so none reach views of a
        // destroyed activity.
        uiHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void initViews() {

        // Spinner animation: one full turn per second around the icon's centre, repeated without
        // end.
        loadingAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        loadingAnimation.setDuration(1000);
        LinearInterpolator lin = new LinearInterpolator();
        loadingAnimation.setInterpolator(lin);
        loadingAnimation.setRepeatCount(Integer.MAX_VALUE);

        rootLayout = (FrameLayout) findViewById(R.id.root_view);
        // Starts the catalog load before the overlays are built. showOpeningPage reads
        // bookContext, which is set here only when the catalog was found locally. After a network
        // fetch it is still null and only the first-run guide can appear.
        loadBookCatalog();

        showOpeningPage();

        nightModeSaved = AppPreferences.getInstance().isNightModel();
        if (AppPreferences.getInstance().isNightModel()) {
            rootLayout.setBackgroundResource(R.drawable.black);
        } else {
            rootLayout.setBackgroundResource(ThemeAdapter.themeBackgrounds[AppPreferences.getInstance().getReadTheme()]);
        }
        // Callbacks from ReadView. Every screen started from here uses request code 1987, so
        // onActivityResult handles their results.
        readViewListener = new ReadView.ActionListener() {

            @Override
            public void onTap() {
                // A tap toggles both bars; opening them also hides a visible FAQ/note popup.
                if (isToolBarVisible()) {
                    hideMenus();
                } else {
                    if (faqPopup != null && faqPopup.isShowing()) {
                        faqPopup.hide();
                    }
                    showMenus();
                }
            }

            @Override
            public void onNoteAction(int state, Note note) {
                EventTracker.trackYdBjbj(activity);
                Intent intent = new Intent(activity, NoteActivity.class);
                intent.putExtra("state_key", state);
                intent.putExtra("note", note);
                activity.startActivityForResult(intent, 1987);
            }

            @Override
            public void onChapterBoundary(boolean isNotBuy) {
                // At a chapter boundary the reader either sends the user to buy the book or just
                // refreshes the status strip for the new position.
                if (isNotBuy) {
                    Intent intent = new Intent(ReadActivity.this, ReadBuyActivity.class);
                    intent.putExtra("bookid", bookId);
                    startActivityForResult(intent, 1987);
                } else {
                    refreshPageInfo();
                }
            }

            @Override
            public void onAskRequested() {
                createFaqFromPage();
            }

            @Override
            public void showFaqList(ArrayList<Faq> params) {
                // One FaqPopup is created lazily, attached to the root once and reused for both
                // FAQ and note lists.
                if (faqPopup != null) {
                    faqPopup.setFaqs(params);
                } else {
                    faqPopup = new FaqPopup(activity, readViewListener);
                    faqPopup.attachTo(rootLayout);
                    faqPopup.setFaqs(params);
                }
            }

            @Override
            public void showNoteList(ArrayList<Note> params) {
                if (faqPopup != null) {
                    faqPopup.setNotes(params);
                } else {
                    faqPopup = new FaqPopup(activity, readViewListener);
                    faqPopup.attachTo(rootLayout);
                    faqPopup.setNotes(params);
                }
            }

            @Override
            public void onQuestionAction(int state, String note) {
                Intent i = new Intent(activity, NoteActivity.class);
                i.putExtra("state_key", state);
                Note tmpNote = new Note();
                tmpNote.parseContent(note);
                i.putExtra("note", tmpNote);
                activity.startActivityForResult(i, 1987);
            }

            @Override
            public void onTouchEnd() {
                // The speech panel is created on first use, added hidden at the bottom of the root
                // layout, and shared with showSpeechPanel.
                if (syncPanel == null) {
                    syncPanel = new SoundOutBar(activity);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.BOTTOM;
                    rootLayout.addView(syncPanel.getBar(), params);
                    syncPanel.getBar().setVisibility(View.GONE);
                }
                // A touch while reading aloud toggles the panel: hiding it resumes speech, showing
                // it pauses speech.
                if (syncPanel.getBar().getVisibility() == View.VISIBLE) {
                    SpeechPlayer.getInstance(activity).resumeSpeaking();
                    syncPanel.hide();
                } else {
                    SpeechPlayer.getInstance(activity).pauseSpeaking();
                    syncPanel.show();
                }
            }
        };
        // readView must already be assigned, which happens in initData after setContentView.
        readView.setReadViewActionListener(readViewListener);
        // Status strip (progress, clock, battery, chapter name), added above the reader. The retry
        // button lives in it too and starts invisible until showLoadError shows it.
        progressView = LayoutInflater.from(activity).inflate(
                R.layout.view_read_progress, null);
        progressLayout = progressView.findViewById(R.id.progress_lay);
        progressLayout.setVisibility(View.INVISIBLE);
        loadFailButton = (Button) progressView.findViewById(R.id.load_fail);
        loadFailButton.setOnClickListener(retryClickListener);
        pageIndexText = (TextView) progressView
                .findViewById(R.id.page_index);
        timeText = (TextView) progressView.findViewById(R.id.time);
        batteryText = (TextView) progressView
                .findViewById(R.id.battery);
        chapterNameText = (TextView) progressView
                .findViewById(R.id.chapter_name);

        String colorText;
        // Night mode uses a fixed grey; otherwise the colour comes from the theme table by theme
        // index. updateTextColors repeats this rule on theme changes.
        if (AppPreferences.getInstance().isNightModel()) {
            colorText = "#bcbfbe";
        } else {
            colorText = ThemeAdapter.textColors[AppPreferences.getInstance().getReadTheme()];
        }
        int themeColor = Color.parseColor(colorText);
        pageIndexText.setTextColor(themeColor);
        timeText.setTextColor(themeColor);
        batteryText.setTextColor(themeColor);
        chapterNameText.setTextColor(themeColor);
        rootLayout.addView(progressView);
        // The title bar fills the window but starts GONE; showMenus and hideMenus toggle it
        // together with the bottom bar.
        topBar = new TitleBar(activity);
        topBar.setListener(topBarListener);
        topBar.setBuyBookHidden(isBuy);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.TOP;
        rootLayout.addView(topBar.getTitleBarView(), params);
        topBar.getTitleBarView().setVisibility(View.GONE);
        toolBar = new BottomBarView(activity);
        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params2.gravity = Gravity.BOTTOM;
        rootLayout.addView(toolBar.getBar(), params2);
        toolBar.getBar().setVisibility(View.GONE);
        // The bottom bar and the settings popup share toolBarListener, so a change from either
        // re-lays out or redraws the page the same way.
        toolBar.setListener(toolBarListener);
        popupMenu = new ReadSettingPopup(activity);
        popupMenu.setListener(toolBarListener);

        loadingLayout = (LinearLayout) findViewById(R.id.read_progress);
        loadingIcon = (ImageView) findViewById(R.id.iv_loading);
        loadingText = (TextView) findViewById(R.id.tv_loading_text);
    }

    /**
     * Shows an intro before reading only while the shelf records no intro for this book. A remote
     * image (type "1") or web page (type "2") is shown first. Touching it removes it and moves on
     * to the first-run guide.
     */
    private void showOpeningPage() {
        BookShelfDao bookShelfDao = new BookShelfDao(this);
        bookShelfDao.initBookState(bookId);

        boolean introShown = bookShelfDao.isIntroShown(bookId);
        if (!introShown) {
            bootPageView = (LinearLayout) LayoutInflater.from(this).inflate(
                    R.layout.view_read_boot_page, null);
            if (bookContext != null) {

                //加载图书时候，状态改为1，下次进来就不需要显示启动页了
                bookShelfDao.setReadTimes(bookId, 1);

                preReadView = (LinearLayout) LayoutInflater.from(this).inflate(
                        R.layout.brfore_read_layout, null);

                ImageView imgView = (ImageView) preReadView.findViewById(R.id.imgpage);
                WebView webView = (WebView) preReadView.findViewById(R.id.redwebview);

                String type = bookContext.type;
                String padUrl = bookContext.padUrl;
                String pathUrl = bookContext.pathUrl;
                webView.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        rootLayout.removeView(preReadView);
                        showBootPage();
                        return false;
                    }

                });
                preReadView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        rootLayout.removeView(preReadView);
                        showBootPage();

                    }
                });
                // If a type is set but its URL is empty while the other URL is present, no intro
                // view is added and the guide is skipped.
                if ("1".equals(type) && StringUtil.isNotEmpty(padUrl)) { // 1 为图片类型
                    rootLayout.addView(preReadView);
                    imgView.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                    loadAnimatedImage(imgView, padUrl);

                } else if ("2".equals(type) && StringUtil.isNotEmpty(pathUrl)) { // 2 为html类型
                    rootLayout.addView(preReadView);
                    imgView.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                    webView.loadUrl(pathUrl);

                } else if (StringUtil.isEmpty(padUrl) && StringUtil.isEmpty(pathUrl)) {
                    showBootPage();
                }

            } else {
                showBootPage();
            }
        }
    }

    /**
     * The guide appears once per install, not per book: the first-run preference is cleared as
     * soon as the guide is added.
     */
    private void showBootPage() {
        if (AppPreferences.getInstance().isReadFirstRun()) {
            rootLayout.addView(bootPageView);
            AppPreferences.getInstance().setReadFirstRun(false);
            bootPageView.setOnClickListener(bootPageClickListener);
        }
    }

    /**
     * After the image loads, it is scaled from 0 up to the factors that stretch it to the window
     * over 2 seconds. A 540 px wide image on a 1080 px window scales to 2.0 horizontally, and the
     * end state is kept.
     */
    private void loadAnimatedImage(ImageView imgView, String url) {

        imageLoader.displayImage(url, imgView, imageOptions, new com.nostra13.universalimageloader.core.assist.ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view,
                                             com.nostra13.universalimageloader.core.assist.FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view,
                                             Bitmap loadedImage) {

                Bitmap bitmap = loadedImage;
                WindowManager windowManager = getWindowManager();
                int Bw = bitmap.getWidth();

                int width = windowManager.getDefaultDisplay().getWidth();
                int height = windowManager.getDefaultDisplay().getHeight();
                float w = (float) width / Bw;
                float h1 = (float) (height / width);
                float h = (float) height / bitmap.getHeight();
                ScaleAnimation animation = new ScaleAnimation(0f, w, 0f, h,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                animation.setDuration(2000);
                animation.setFillAfter(true);
                imgView.setAnimation(animation);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    /**
     * Updates the title bar and status strip for the current chapter/page on the UI thread. It is
     * safe to call from HtmlLoadThread. When the page is not laid out yet, it starts
     * HtmlContentTask for the chapter instead of showing it.
     */
    public void refreshPageInfo() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    Logger.debug(logTag, "HtmlOrPageChanged run...");
                    topBar.setAddmarkHighlighted(readView.hasPendingSelection());

                    // Book-wide percent when the catalog can compute it; otherwise the page within
                    // the chapter, e.g. page index 2 of 12 pages shows "本节第 3/12 页".
                    String formatProgress = BookCatalog.getInstance().formatProgress(ReadActivity.this, ReadView.getHtmlIndex(), ReadView.getPageIndex());
                    if (StringUtil.isNotEmpty(formatProgress)) {
                        pageIndexText.setText(formatProgress + "%");
                    } else {
                        pageIndexText.setText("本节第 " + (ReadView.getPageIndex() + 1)
                                + "/"
                                + BookCatalog.getInstance().getPages().get(ReadView.getHtmlIndex()).labels.size()
                                + " 页");
                    }
                    chapterNameText.setText(BookCatalog.getInstance().getPages().get(ReadView.getHtmlIndex()).coverUrl);
                    // The page is shown only when the position is valid and ReadPage 2 has status
                    // 1. Any other state hides the reader and fetches the chapter, and uiHandler's
                    // 430 case then starts HtmlLoadThread again.
                    if (BookCatalog.isValidPosition(activity, ReadView.getHtmlIndex(), ReadView.getPageIndex()) && ReadPage.getInstance(2).status == 1) {

                        readView.setVisibility(View.VISIBLE);
                        loadFailButton.setVisibility(View.INVISIBLE);
                        hideLoadingDialog();
                        readView.invalidate();
                    } else {
                        readView.setVisibility(View.INVISIBLE);
                        loadFailButton.setVisibility(View.INVISIBLE);
                        currentHtmlIndex = ReadView.getHtmlIndex();
                        new HtmlContentTask(uiHandler, isBuy, (ChapterContent) BookCatalog.getInstance().getPages().get(ReadView.getHtmlIndex())).start();
                    }

                } catch (Exception e) {
                    hideLoadingDialog();
                    Logger.debug(logTag,
                            "HtmlOrPageChanged..."
                                    + " exception = " + e.getMessage());
                }
            }

        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int tmpOffset = -1;
        // Result 2001 from the note screen carries the edited Note. Position 102 clears the
        // selection for that content and 101 only resets and redraws it.
        if (requestCode == 1987 && resultCode == 2001) {
            Note note = (Note) data.getSerializableExtra("note");
            if (note.position == 102) {
                readView.clearSelection(note.getNoteContent());
            } else if (note.position == 101) {
                readView.resetSelection();
                readView.invalidate();
            }
        }
        // Without a loaded catalog there is nothing to redraw or jump to.
        if (BookCatalog.getInstance().getPages().size() == 0) {
            return;
        }
        // -1 is Activity.RESULT_OK. With a pageIndex extra, the reader jumps through
        // HtmlLoadThread's FAQ branch; without one nothing is jumped to.
        if (requestCode == 1987 && data != null && resultCode == -1) {
            tmpOffset = data.getIntExtra("pageIndex", -1);
            if (tmpOffset != -1) {
                faqJump = true;
                pageIndex = data.getIntExtra("pageIndex", -1);
                savedOffset = data.getIntExtra("offset", 0);
                savedPid = data.getStringExtra("pid");
                readView.setHtmlIndex(pageIndex);
            }
        }
        // Each return from a child screen reloads notes, bookmarks and questions and redraws the
        // current page, because the child may have changed them.
        ActionCache.getInstance(1).load(PageExtra.getUserId());
        ActionCache.getInstance(2).load(PageExtra.getUserId());
        ActionCache.getInstance(3).load(PageExtra.getUserId());
        ReadPage.recycleAll();
        readView.setPageIndex(ReadView.getPageIndex());
        readView.setVisibility(View.VISIBLE);
        readView.invalidate();
        readView.pendingPids = "";
        readView.bookmarkPids = null;
        topBar.setAddmarkHighlighted(readView.hasPendingSelection());
        loadFailButton.setVisibility(View.INVISIBLE);
        readView.resetSelection();

        // A jump target starts a full reload through the FAQ branch. Result code 1 instead
        // re-reads the current chapter in place.
        if (tmpOffset != -1) {
            new HtmlLoadThread().start();
        } else if (resultCode == 1) {
            ReadPage.getInstance(2).reloadChapter(this);
            refreshPageInfo();
        }
        updateFaqBadge();
    }

    @Override
    protected void afterInit() {

    }

    @Override
    protected void initData() {
        try {
            // Screen size and density are stored in ReaderStyle before any bitmap is decoded or
            // any page is laid out, because both use them.
            int[] screenSize = ScreenUtil.getScreenSize(getApplicationContext());
            ReaderStyle.screenWidth = screenSize[0];
            ReaderStyle.screenHeight = screenSize[1];
            ReaderStyle.scale = getApplicationContext().getResources().getDisplayMetrics().density;
        } catch (Exception e) {
            e.printStackTrace();
        }
        String from = getIntent().getStringExtra("from");
        String oid = getIntent().getStringExtra("oid");
        String intentBookId = getIntent().getStringExtra("bookId");
        bookName = getIntent().getStringExtra("bookName");
        pageIndex = getIntent().getIntExtra("pageIndex", -1);
        isBuy = getIntent().getBooleanExtra("isBuy", false);
        if (StringUtil.isNotEmpty(from)) {
            // A FAQ launch replaces the book, chapter and position with those of the stored action
            // for oid and treats the book as bought.
            if (from.equals("faq") && StringUtil.isNotEmpty(oid)) {
                faqJump = true;
                String userId = PageExtra.getUserId();
                ReadAction action = this.readDataStore.getActionByUserAndOid(userId, oid);
                if (action != null) {
                    intentBookId = action.bookId;
                    pageIndex = action.htmlIndex;
                    savedOffset = action.startOffSet;
                    savedPid = action.startLabel;
                    isBuy = true;
                }
            }
        }
        if (StringUtil.isNotEmpty(intentBookId)) {
            bookId = intentBookId;
        }
        // Order matters: setContentView must come before readView is looked up, and the static
        // bitmaps must exist before the view draws.
        readBrightness();
        applyTheme();
        int useBound = AppPreferences.getInstance().isNightModel() ? R.drawable.black
                : ThemeAdapter.themeBackgrounds[AppPreferences.getInstance().getReadTheme()];
        backgroundBitmap = DisplayUtil.decodeSampledBitmap(useBound,
                ReaderStyle.screenWidth, ReaderStyle.screenHeight, this);
        notePointBitmap = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.btn_read_notepoint_normal);
        questionPointBitmap = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.btn_question_notepoint_normal);
        waveLineBitmap = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.read_img_waveline);
        setContentView(R.layout.activity_read_main);
        readView = (ReadView) findViewById(R.id.read);
        // Chapter 0 is the default; a supplied index overrides it below.
        readView.setHtmlIndex(0);
        needLoadFromBookmark = false;
        // A supplied chapter index opens that chapter at page 0 through HtmlLoadThread's bookmark
        // branch, unless this is a FAQ launch, which seeks through the FAQ branch.
        if (pageIndex != -1) {
            readView.setHtmlIndex(pageIndex);
            currentHtmlIndex = pageIndex;
            needLoadFromBookmark = !faqJump;
        }
    }

    @Override
    protected void initImageLoader() {
        // Intro images are cached in memory and on disk, stretched to the view and decoded as
        // RGB_565 to halve memory per pixel.
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory().cacheOnDisc().imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    /**
     * Book folder: external storage / (book or trial path, by isBuy) / bookId. Its catalog file is
     * searched for recursively.
     */
    private void loadBookCatalog() {
        Logger.debug(logTag, "initBookCatalog...");
        StringBuilder sbBookPath = new StringBuilder(Environment
                .getExternalStorageDirectory().toString()
                + File.separator
                + (isBuy ? AppConfig.getBookPath() : AppConfig.getTryPath())
                + File.separator + bookId);
        loadBookFromPath(sbBookPath.toString());
    }

    private void loadBookFromPath(String strPath) {
        Logger.debug(logTag, "getBookDirectory... strPath " + strPath);
        // A local catalog file is parsed at once. An empty parse deletes the file, so the next
        // retry downloads it again.
        File f = findLocalBookFile(strPath);
        if (f != null && f.exists()) {
            Logger.debug(logTag, "getBookDirectory... loading from local file");
            bookContext = BookCatalog.getInstance();
            bookContext.parseCatalog(f.getAbsolutePath(), bookId);
            if (bookContext.getPages() == null || BookCatalog.getInstance().getPages().size() == 0) {
                Logger.debug(logTag,
                        "解析目录数据失败");
                f.delete();
                showLoadError(true);
            } else {
                // applyFaqPosition must run after parsing, because it searches the parsed chapter
                // list.
                applyFaqPosition();
                new HtmlLoadThread().start();
            }
        } else {
            Logger.debug(logTag, "getBookDirectory... loading from net");
            // The request is signed with a hash of bookId, the current time and the personal key,
            // and the time is sent too so both sides hash the same string.
            String time = DateUtils.formatDateTime(new Date());
            String key = HashUtil.hash(bookId + time + AppConfig.getPersonalKey());
            Map<String, String> params = new HashMap<String, String>();
            params.put("pkey", key);
            params.put("time", time);
            params.put("ebookid", bookId);
            String requestUrl = AppConfig.getMemberApi()
                    + AppConstants.EBOOK_CATALOG_PATH;
            requestUrl = StringUtil.buildUrl(requestUrl, params);
            FileSaveRequest jsonObjectRequest = new FileSaveRequest(bookId,
                    PageExtra.isLoggedIn(), isBuy, requestUrl,
                    new Response.Listener<Boolean>() {
                        @Override
                        public void onResponse(Boolean result) {
                            // On success the whole lookup runs again, which now takes the
                            // local-file branch if the catalog was saved where findLocalBookFile
                            // searches.
                            if (result) {
                                Logger.debug(logTag,
                                        "获取书籍目录存储成功");
                                loadBookCatalog();
                            } else {
                                Logger.debug(logTag,
                                        "获取书籍目录存储失败");
                                showLoadError(true);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.debug(logTag, "获取书籍目录存储error");
                    showLoadError(true);
                }
            });
            BaseApplication.getInstance().getRequestQueue().add(jsonObjectRequest);
        }
    }

    /**
     * For FAQ launches whose stored action gave no chapter index, finds the chapter whose
     * chapterId matches the action's. The first match wins, and pageIndex stays -1 if none
     * matches.
     */
    private void applyFaqPosition() {
        String from;
        from = getIntent().getStringExtra("from");
        if (pageIndex == -1) {
            if (StringUtil.isNotEmpty(from) && from.equals("faq")) {
                String oid = getIntent().getStringExtra("oid");
                String userId = PageExtra.getUserId();
                ReadAction action = this.readDataStore.getActionByUserAndOid(userId, oid);
                if (action != null) {
                    List<ChapterContent> list = BookCatalog.getInstance().getPages();
                    if (list != null && list.size() > 0) {
                        for (int i = 0; i < list.size(); i++) {
                            if (action.chapterId.equals(list.get(i).chapterId)) {
                                pageIndex = i;
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Bookmark branch: reads and paginates chapter ReadView.getHtmlIndex() and opens it on its
     * first page. The flag is cleared on every path, so a later reload does not repeat the
     * bookmark open.
     */
    private boolean loadRestoredHtml() {
        String htmlPath;
        String[] splitPath;
        boolean isSuecce = false;
        if (BookCatalog.getInstance().getPages() == null || BookCatalog.getInstance().getPages().size() <= 0) {
            needLoadFromBookmark = false;
            return isSuecce;
        }
        try {
            String name = "";
            if (BookCatalog.getInstance().getPages().get(ReadView.getHtmlIndex()) != null
                    && BookCatalog.getInstance().getPages().get(ReadView.getHtmlIndex()).contentPath != null) {
                splitPath = BookCatalog.getInstance().getPages().get(ReadView.getHtmlIndex()).contentPath.split("/");
                if (splitPath != null && splitPath.length > 0) {
                    name = splitPath[splitPath.length - 1];
                }
            }
            // Only the file name of contentPath is used; any folders in it are dropped and the
            // file is looked up under <dir>/<bookId>/htm/.
            htmlPath = (isBuy ? buyBookDir : freeBookDir) + "/" + bookId + "/htm/" + name;
            String htmlContent = DisplayUtil.readHtml(htmlPath, isBuy);
            isSuecce = BookCatalog.getInstance().getPages().get(ReadView.getHtmlIndex()).loadLabels(activity, htmlContent);
            if (isSuecce) {
                readView.setPageIndex(0);
                refreshPageInfo();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug(logTag, "getCruHtmlInfoTask e = " + e.getMessage());
            // On an exception the spinner is hidden through 257 and loadFailed stops
            // HtmlLoadThread from also sending 256.
            loadFailed = true;
            uiHandler.sendEmptyMessage(257);
        }
        needLoadFromBookmark = false;
        return isSuecce;
    }

    /**
     * FAQ branch: paginates chapter pageIndex and seeks to the page holding savedPid at
     * savedOffset, using the same search as onNewIntent. A savedPid of "0" opens page 0.
     */
    private boolean loadHtmlFromFaq() {
        String htmlPath;
        String[] splitPath;
        boolean isSuecce = false;
        currentHtmlIndex = pageIndex;
        readView.setHtmlIndex(pageIndex);
        // A chapter index past the catalog end returns false, which HtmlLoadThread reports as 256.
        if (BookCatalog.getInstance().getPages() == null || BookCatalog.getInstance().getPages().size() <= ReadView.getHtmlIndex()) {
            return isSuecce;
        }
        try {
            String name = "";
            if (BookCatalog.getInstance().getPages().get(ReadView.getHtmlIndex()) != null
                    && BookCatalog.getInstance().getPages().get(ReadView.getHtmlIndex()).contentPath != null) {
                splitPath = BookCatalog.getInstance().getPages().get(ReadView.getHtmlIndex()).contentPath.split("/");
                if (splitPath != null && splitPath.length > 0) {
                    name = splitPath[splitPath.length - 1];
                }
            }
            htmlPath = (isBuy ? buyBookDir : freeBookDir) + "/" + bookId + "/htm/" + name;
            String htmlContent = DisplayUtil.readHtml(htmlPath, isBuy);
            isSuecce = BookCatalog.getInstance().getPages().get(ReadView.getHtmlIndex()).loadLabels(activity, htmlContent);
            if (isSuecce) {
                int idx = -1;
                if (savedPid == null || !savedPid.equalsIgnoreCase("0")) {
                    int size = BookCatalog.getInstance().getPages().get(ReadView.getHtmlIndex()).getLabels(activity).size();
                    for (int i = 0; i < size; i++) {
                        int j = BookCatalog.getInstance().getPages().get(ReadView.getHtmlIndex()).labels.get(i).startIndex;
                        if (ActionCache.compareChapterIds(((PageElement) BookCatalog.getInstance().getPages().get(ReadView.getHtmlIndex()).getChapters(activity).get(j)).source, savedPid) == 0) {
                            if (BookCatalog.getInstance().getPages().get(ReadView.getHtmlIndex()).labels.get(i).startOffset > savedOffset) {
                                idx = i - 1;
                                break;
                            }
                        } else if (ActionCache.compareChapterIds(((PageElement) BookCatalog.getInstance().getPages().get(ReadView.getHtmlIndex()).getChapters(activity).get(j)).source, savedPid) > 0) {
                            idx = i - 1;
                            break;
                        }
                    }
                    int index = idx == -1 ? BookCatalog.getInstance().getPages().get(ReadView.getHtmlIndex()).labels.size() - 1 : idx;
                    readView.setPageIndex(index);
                } else {
                    readView.setPageIndex(0);
                }
                refreshPageInfo();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug(logTag, "getHtmlInfoFromFaq run...ex = " + e.getMessage());
            // On an exception it falls back to page 0 of the chapter and clears faqJump.
            // loadFailed stays false, so HtmlLoadThread still sends 256.
            readView.setHtmlIndex(pageIndex);
            readView.setPageIndex(0);
            refreshPageInfo();
            faqJump = false;
        }
        return isSuecce;
    }

    /**
     * Chosen-chapter branch, used after refreshPageInfo or the retry button set currentHtmlIndex:
     * paginates that chapter and opens its first page.
     */
    private boolean loadHtmlAtIndex() {
        String htmlPath;
        String[] splitPath;
        boolean isSuecce = false;
        try {
            String name = "";
            if (BookCatalog.getInstance().getPages().get(currentHtmlIndex) != null
                    && BookCatalog.getInstance().getPages().get(currentHtmlIndex).contentPath != null) {
                splitPath = BookCatalog.getInstance().getPages().get(currentHtmlIndex).contentPath.split("/");
                if (splitPath != null && splitPath.length > 0) {
                    name = splitPath[splitPath.length - 1];
                }
            }
            htmlPath = (isBuy ? buyBookDir : freeBookDir) + "/" + bookId + "/htm/" + name;
            String htmlContent = DisplayUtil.readHtml(htmlPath, isBuy);
            isSuecce = BookCatalog.getInstance().getPages().get(currentHtmlIndex).loadLabels(activity, htmlContent);
            if (isSuecce) {
                readView.setHtmlIndex(currentHtmlIndex);
                readView.setPageIndex(0);
                refreshPageInfo();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug(logTag, "getCruHtmlInfoTask e = " + e.getMessage());
            loadFailed = true;
            uiHandler.sendEmptyMessage(257);
        }
        return isSuecce;
    }

    /**
     * Default branch: reopens the user's saved chapter and paragraph from readDataStore, or
     * chapter 0 when there is no record or needLoadFromBookmark is set.
     */
    private boolean loadInitialHtml() {
        String htmlPath;
        String[] splitPath;
        boolean isSuecce = false;
        Integer htmlIdx = null;
        Integer lastPid = null;
        Map<String, Object> readHistory = this.readDataStore.getReadPosition(PageExtra.getUserId(), bookId);
        // Both html_index and pid must be present; pid is stored as a string and parsed to an int.
        if (readHistory != null && readHistory.get("html_index") != null && readHistory.get("pid") != null) {
            htmlIdx = (Integer) readHistory.get("html_index");
            lastPid = Integer.parseInt((String) readHistory.get("pid"));
        }
        if (htmlIdx != null && lastPid != null && !needLoadFromBookmark) {
            currentHtmlIndex = htmlIdx;
            readView.setHtmlIndex(htmlIdx);
            if (BookCatalog.getInstance().getPages() != null && BookCatalog.getInstance().getPages().size() > htmlIdx) {
                try {
                    String name = "";
                    if (BookCatalog.getInstance().getPages().get(htmlIdx) != null
                            && BookCatalog.getInstance().getPages().get(htmlIdx).contentPath != null) {
                        splitPath = BookCatalog.getInstance().getPages().get(htmlIdx).contentPath.split("/");
                        if (splitPath != null && splitPath.length > 0) {
                            name = splitPath[splitPath.length - 1];
                        }
                    }
                    htmlPath = (isBuy ? buyBookDir : freeBookDir) + "/" + bookId + "/htm/" + name;
                    String htmlContent = DisplayUtil.readHtml(htmlPath, isBuy);
                    isSuecce = BookCatalog.getInstance().getPages().get(htmlIdx).loadLabels(activity, htmlContent);
                    if (isSuecce) {
                        int index = -1;
                        // pid 0 means the start of the chapter.
                        if (lastPid.intValue() == 0) {
                            readView.setPageIndex(0);
                            refreshPageInfo();
                        } else {
                            int size = BookCatalog.getInstance().getPages().get(ReadView.getHtmlIndex()).labels.size();
                            // Picks the page before the first one that starts after the saved
                            // paragraph. Page starts 0, 12, 30 with pid 20 stop at i = 2, so the
                            // page index is 1. If no page starts later, the last page is used.
                            for (int i = 0; i < size; i++) {
                                int paraIndex = BookCatalog.getInstance().getPages().get(ReadView.getHtmlIndex()).labels.get(i).startIndex;
                                if (paraIndex > lastPid.intValue()) {
                                    index = i - 1;
                                    break;
                                }
                            }
                            index = index == -1 ? size - 1 : index;
                            readView.setPageIndex(index);
                            refreshPageInfo();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.debug(logTag, "getCruHtmlInfoTask e = " + e.getMessage());
                    readView.setHtmlIndex(htmlIdx);
                    readView.setPageIndex(0);
                    loadFailed = true;
                    uiHandler.sendEmptyMessage(257);
                }
            }
        } else {
            Logger.debug(logTag, "getCruHtmlInfoTask run..Line 1134 else");
            if (BookCatalog.getInstance().getPages() != null && BookCatalog.getInstance().getPages().size() > 0) {
                currentHtmlIndex = 0;
                try {
                    String firstName = "";
                    if (BookCatalog.getInstance().getPages().get(0) != null
                            && BookCatalog.getInstance().getPages().get(0).contentPath != null) {
                        splitPath = BookCatalog.getInstance().getPages().get(0).contentPath.split("/");
                        if (splitPath != null && splitPath.length > 0) {
                            firstName = splitPath[splitPath.length - 1];
                        }
                    }
                    htmlPath = (isBuy ? buyBookDir : freeBookDir) + "/" + bookId + "/htm/" + firstName;
                    String htmlContent = DisplayUtil.readHtml(htmlPath, isBuy);
                    isSuecce = BookCatalog.getInstance().getPages().get(0).loadLabels(activity, htmlContent);
                    if (isSuecce) {
                        readView.setHtmlIndex(0);
                        readView.setPageIndex(0);
                        refreshPageInfo();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.debug(logTag, "getCruHtmlInfoTask run..Line 1200 ex = " + e.getMessage());
                    loadFailed = true;
                    uiHandler.sendEmptyMessage(257);
                }
            }
        }
        return isSuecce;
    }

    /**
     * Depth-first search under path for the catalog file, matching names lower-cased with the
     * default locale. It returns the first match, or null when nothing matches or path is not a
     * readable directory.
     */
    public File findLocalBookFile(String path) {
        File dir = new File(path);
        File localFile = null;
        File[] files = dir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    localFile = findLocalBookFile(files[i]
                            .getAbsolutePath());
                    if (localFile != null) {
                        break;
                    }
                } else {
                    String fileName = files[i].getName().toLowerCase(
                            Locale.getDefault());
                    if (AppConfig.getListFileName().equals(fileName)) {
                        String filePath = files[i].getAbsolutePath();
                        Logger.debug("getSDBookDirectory", "FilePath = " + filePath);
                        localFile = new File(filePath);
                        break;
                    }
                }
            }
        }
        return localFile;
    }

    private void updateTextColors() {
        String colorText;
        if (AppPreferences.getInstance().isNightModel()) {
            colorText = "#bcbfbe";
        } else {
            colorText = ThemeAdapter.textColors[AppPreferences.getInstance().getReadTheme()];
        }
        pageIndexText.setTextColor(Color.parseColor(colorText));
        timeText.setTextColor(Color.parseColor(colorText));
        batteryText.setTextColor(Color.parseColor(colorText));
        chapterNameText.setTextColor(Color.parseColor(colorText));
    }

    /**
     * Main-thread receiver for load results, the clock tick and read-aloud steps. Codes
     * 255/256/257 come from HtmlLoadThread and the load methods, 428 from onResume, and 512 from
     * SpeechCallback or its own retries.
     */
    protected Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 255:
                    Logger.debug("TAG", "CODE_OF_LOAD_COMPLETE");
                    readView.invalidate();
                    readView.setVisibility(View.VISIBLE);
                    loadFailButton.setVisibility(View.INVISIBLE);
                    hideLoadingDialog();
                    if (previousBitmap != null) {
                        previousBitmap.recycle();
                        previousBitmap = null;
                    }
                    // After a chapter is shown, the next and previous chapters are fetched in the
                    // background when the book is bought, when the neighbour's hidden flag is set,
                    // or when the entry is null.
                    if (BookCatalog.getInstance().getPages().size() > ReadView.getHtmlIndex() + 1) {
                        ChapterContent content = BookCatalog.getInstance().getPages().get(ReadView.getHtmlIndex() + 1);
                        if (content == null || (isBuy || content.hidden)) {
                            new HtmlContentLoader(isBuy, content).start();
                        }
                    }
                    if (BookCatalog.getInstance().getPages().size() > ReadView.getHtmlIndex() - 1 && ReadView.getHtmlIndex() >= 1) {
                        ChapterContent content = BookCatalog.getInstance().getPages().get(ReadView.getHtmlIndex() - 1);
                        if (content == null || (isBuy || content.hidden)) {
                            new HtmlContentLoader(isBuy, content).start();
                        }
                    }
                    break;
                case 256:
                    Logger.debug("TAG", "CODE_OF_LOAD_FAIL");
                    // showLoadError(false) sets the label that tells the retry button whether to
                    // refetch content or send the user to buy.
                    showLoadError(false);
                    readView.setVisibility(View.VISIBLE);
                    refreshPageInfo();
                    if (previousBitmap != null) {
                        previousBitmap.recycle();
                        previousBitmap = null;
                    }
                    break;
                case 257:
                    hideLoadingDialog();
                    break;
                case 428:
                    updateClock();
                    // Reposts itself every 30 seconds while the screen is resumed; onPause removes
                    // it.
                    uiHandler.sendEmptyMessageDelayed(428, 30 * 1000);
                    break;
                case 430:
                    Logger.debug("TAG", "ReadConfig.GET_HTML_CONTENT_OK");
                    // Chapter content has been fetched, so the load thread runs again and now
                    // finds the content it needs.
                    new HtmlLoadThread().start();
                    break;
                case 431:
                    Logger.debug("TAG", "ReadConfig.GET_HTML_CONTENT_FAIL");
                    showLoadError(false);
                    break;
                case 512:
                    // Next read-aloud step after a segment finished; ignored once isSpeaking was
                    // cleared by Back or a stop.
                    if (isSpeaking) {
                        if (speechCallback == null) {
                            speechCallback = new SpeechCallback();
                        }
                        // Segments remain on this page: the next one is spoken and highlighted.
                        if (speechLabels.length > speechLabelIndex + 1) {
                            String[] s = speechLabels[++speechLabelIndex]
                                    .split("<labelId>");
                            readView.setHintLines(s);
                            SpeechPlayer.getInstance(activity).speak(s[0],
                                    speechCallback);
                            break;
                        }
                        // Page finished: move on only when readView reports a next chapter and
                        // ReadPage 3's status is not 3. Otherwise reading stops below.
                        if (readView.checkNextChapter()
                                && ReadPage.getInstance(3).status != 3) {
                            // Next page not ready. The first pass turns the page, then it retries
                            // every 3 s while speechDelay grows 3000→6000→9000→12000, and at 12000
                            // reading stops. That is at most four checks.
                            if (ReadPage.getInstance(3).status != 1) {
                                // 下一页内容未就绪时延时重试，超过上限则停止朗读
                                if (speechDelay == defaultSpeechDelay) {
                                    readView.turnToNext();
                                    readView.setHintLines(null);
                                } else if (speechDelay >= 12000) {
                                    isSpeaking = false;
                                    SpeechPlayer.getInstance(activity).stopSpeaking();
                                    stopSpeech();
                                    ToastUtil.showToast(activity, "关闭朗读");
                                    syncPanel.hide();
                                    break;
                                }
                                speechDelay += defaultSpeechDelay;
                                uiHandler.sendEmptyMessageDelayed(512,
                                        3000);
                                break;
                            }
                            String text;
                            // After a delayed turn the new page is already ReadPage 2, so its text
                            // is read and speechDelay resets. On the normal path ReadPage 3's text
                            // is read and the page is turned now.
                            if (speechDelay > defaultSpeechDelay) {
                                text = ReadPage.getInstance(2).getText();
                            } else {
                                text = ReadPage.getInstance(3).getText();
                            }
                            // A page without text is skipped: turn the page and try again after 2
                            // s.
                            if (StringUtil.isEmpty(text)) {
                                readView.turnToNext();
                                uiHandler.sendEmptyMessageDelayed(512,
                                        2000);
                                break;
                            }
                            parseSpeechLabels(text);
                            speechLabelIndex = -1;
                            String[] s = speechLabels[++speechLabelIndex]
                                    .split("<labelId>");
                            readView.setHintLines(s);
                            if (speechDelay == defaultSpeechDelay) {
                                readView.turnToNext();
                            } else {
                                speechDelay = defaultSpeechDelay;
                            }
                            SpeechPlayer.getInstance(activity).speak(s[0],
                                    speechCallback);
                            break;
                        }
                        isSpeaking = false;
                        SpeechPlayer.getInstance(activity).stopSpeaking();
                        stopSpeech();
                        ToastUtil.showToast(activity, "关闭朗读");
                        syncPanel.hide();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Only completion matters: a segment that finished without error posts 512 to speak the next
     * one. On an error the chain stops, but isSpeaking stays set.
     */
    private class SpeechCallback implements SynthesizerListener {
        @Override
        public void onSpeakResumed() {
        }

        @Override
        public void onSpeakPaused() {
        }

        @Override
        public void onSpeakBegin() {
        }

        @Override
        public void onSpeakProgress(int progress, int beginPos, int endPos) {
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }

        @Override
        public void onCompleted(SpeechError error) {
            if (error == null) {
                uiHandler.sendEmptyMessage(512);
            }
        }

        @Override
        public void onBufferProgress(int percent, int beginPos, int endPos, String info) {

        }
    }

    private void updateClock() {
        // "hh" is the 12-hour clock, so 14:05 shows as 02:05.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm");
        timeText.setText(simpleDateFormat.format(new Date()));
    }

    /**
     * Hides both bars and closes the settings popup; the FAQ/note popup is handled by its callers.
     */
    public void hideMenus() {
        toolBar.hide();
        topBar.hide();
        if (popupMenu != null && popupMenu.isShowing()) {
            popupMenu.dismiss();
        }
    }

    public void showMenus() {
        toolBar.show();
        topBar.show();
    }

    /**
     * Bar visibility is judged by the bottom bar alone, because showMenus and hideMenus always
     * change both bars together.
     */
    public boolean isToolBarVisible() {
        return toolBar.getBar().getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onSyncStart() {
        syncReadProgress("synctime_read_in");
    }

    /**
     * Syncs only when online, when the PageExtra.isLoggedIn() check passes, for bought books
     * with a known id.
     */
    private void syncReadProgress(String syncType) {
        if (NetworkUtil.isConnected(activity) && PageExtra.isLoggedIn()
                && isBuy && StringUtil.isNotEmpty(bookId)) {
            Intent intent = new Intent(activity, SyncActionService.class);
            intent.putExtra("bookId", bookId);
            intent.putExtra("bookName", bookName);
            intent.putExtra("syncTime", syncType);
            activity.startService(intent);
        }
    }

    /**
     * isError true means the catalog failed. Otherwise the label depends on the chapter: bought
     * books or chapters with hidden set get a content retry, and other chapters get the buy
     * prompt. retryClickListener branches on these exact strings.
     */
    private void showLoadError(boolean isError) {

        topBar.setAddmarkHighlighted(false);
        if (isError) {
            Logger.debug(logTag, "获取目录失败，点击重试");
            loadFailButton.setText("获取目录失败，点击重试。");
        } else {
            if (currentHtmlIndex >= 0
                    && currentHtmlIndex < BookCatalog.getInstance().getPages()
                    .size()) {
                pageIndexText.setText("");
                chapterNameText.setText(BookCatalog.getInstance().getPages().get(currentHtmlIndex).coverUrl);
                if (isBuy
                        || BookCatalog.getInstance().getPages().get(currentHtmlIndex).hidden) {
                    Logger.debug(logTag, "获取内容失败，点击重试");
                    loadFailButton.setText("获取内容失败，点击重试。");
                } else {
                    Logger.debug(logTag, "非试读章节，点击去购买");
                    loadFailButton.setText("非试读章节，点击去购买。");
                }
            } else {
                Logger.debug(logTag, "获取内容失败，点击重试 line 1528");
                loadFailButton.setText("获取内容失败，点击重试。");
            }
        }
        // The reader stays visible behind the retry button, and the spinner is hidden.
        readView.setVisibility(View.VISIBLE);
        hideLoadingDialog();
        loadFailButton.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the question editor with the prepared Faq. Request code 256 skips the 1987 branches of
     * onActivityResult, but its common part still reloads the caches and redraws the page.
     */
    private void createAskFaq(Faq faq) {
        EventTracker.trackYdTw(activity);
        SelectionManager.getInstance().clearSelection();
        Bundle bundle = new Bundle();
        bundle.putString("askOrAgainAsk", "0");
        bundle.putString("faqType", "2");
        bundle.putSerializable("faq", faq);
        Intent intent = new Intent(activity, CommonFaqAskActivity.class);
        intent.putExtra("value", bundle);
        activity.startActivityForResult(intent, 256);
    }

    /**
     * Turns the current text selection into a question (action type 8). The action is added to the
     * default cache and saved locally, then a Faq filled from it opens the ask screen. A double
     * tap or any exception leaves without opening it.
     */
    private void createFaqFromPage() {
        EventTracker.trackYdAsk(activity);
        if (AppUtils.isDoubleClick()) {
            return;
        }
        try {
            // 保存Action对象到本地数据库
            ReadAction action = SelectionManager.getInstance().createNote(
                    PageExtra.getUserId(),
                    8);
            // The chapter index comes from the view, because the selection manager records only
            // positions inside the chapter.
            action.htmlIndex = ReadView.getHtmlIndex();
            action.type = 8;
            ActionCache.getDefault().questions.add(action);
            this.readDataStore.saveAction(action);

            // 创建FAQ对象
            this.newFaq = new Faq();
            newFaq.setOid(action.oid);
            newFaq.setBookName(action.createTime);
            newFaq.setAnswerDate(action.createTime);
            newFaq.setQuoteContent(action.signContent);
            newFaq.setIsAnswer("0");
            newFaq.setIsRead(bookName);
            newFaq.setChapterName(action.chapterName);
            newFaq.setSectionName(BookCatalog.getInstance().getPages()
                    .get(ReadView.getHtmlIndex()).contentName);
            newFaq.setQuestionId(bookId);
            newFaq.setFaqType(action.faqType);
            newFaq.setPieceId(action.pieceId);
            newFaq.setPieceName(action.pieceName);
            newFaq.setSectionId("" + action.chapterId);
            newFaq.setFaqTypeValue("2");
            newFaq.setIsTopic("1");
            newFaq.setStartPtag(action.startLabel);
            newFaq.setStartPosition(String.valueOf(action.startOffSet));
            newFaq.setEndPtag(action.endLabel);
            newFaq.setEndPosition(String.valueOf(action.endOffSet));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        createAskFaq(newFaq);
    }

    /**
     * Lazily decodes the background for the current theme when it is missing or was recycled by a
     * theme change or onDestroy.
     */
    public Bitmap getBackgroundBitmap() {
        if (backgroundBitmap == null || backgroundBitmap.isRecycled()) {
            int useBound = AppPreferences.getInstance().isNightModel() ? R.drawable.black
                    : ThemeAdapter.themeBackgrounds[AppPreferences.getInstance().getReadTheme()];
            backgroundBitmap = DisplayUtil.decodeSampledBitmap(useBound, ReaderStyle.screenWidth,
                    ReaderStyle.screenHeight, this);
        }
        return backgroundBitmap;
    }

    /**
     * Both loading helpers post to uiHandler, so HtmlLoadThread can call them from its own thread.
     */
    private void showLoadingDialog() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.debug(logTag, "showZBDialog--------------------------------");
                loadingIcon.startAnimation(loadingAnimation);
                loadingLayout.setVisibility(View.VISIBLE);
                loadingText.setText("正在加载中...");
            }
        });
    }

    private void hideLoadingDialog() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Null check covers a hide posted before initViews assigned the loading views.
                if (loadingLayout != null) {
                    Logger.debug(logTag, "hideZBDialog--------------------------------");
                    loadingLayout.setVisibility(View.GONE);
                    loadingIcon.clearAnimation();
                }
            }
        });
    }

    /**
     * Night mode and themes 1 and 3 use the light icons; the rest use the dark ones. The index
     * rounds to the nearest ten percent, as in the table comment.
     */
    private void updateBatteryIcon(int level) {
        batteryLevel = level;
        if (AppPreferences.getInstance().isNightModel()) {
            batteryText.setBackgroundResource(batteryIconsLight[(level + 5) / 10]);
        } else {
            if (AppPreferences.getInstance().getReadTheme() == 1
                    || AppPreferences.getInstance().getReadTheme() == 3) {
                batteryText.setBackgroundResource(batteryIconsLight[(level + 5) / 10]);
            } else {
                batteryText.setBackgroundResource(batteryIconsDark[(level + 5) / 10]);
            }
        }
    }

    /**
     * The badge shows the stored answer count, capped as "99+" above 99, and is hidden when the
     * count is 0 or PageExtra.isLoggedIn() is false.
     */
    public void updateFaqBadge() {
        if (!PageExtra.isLoggedIn()) {
            topBar.hideFaqNumber();
        } else {
            String s = FaqPrefs.getString(getApplicationContext(), bookId);
            // The count is stored as a string per book id and parsed here.
            int count = Integer.parseInt(s);
            Logger.debug("ReadActivity", "answerFaqCount = " + s);
            if (count > 0) {
                if (count > 99) {
                    topBar.setFaqNumber(String.valueOf("99+"));
                } else {
                    topBar.setFaqNumber(String.valueOf(count));
                }
            } else {
                topBar.hideFaqNumber();
            }
        }
    }

    private void readBrightness() {
        savedBrightness = DisplayUtil.getScreenOffTimeout(this);
    }

    private void applyTheme() {
        // Applies the brightness saved in the reader preferences; onResume repeats it after each
        // return to the screen.
        DisplayUtil.setScreenBrightness(this, AppPreferences.getInstance().getBrightness());
    }

    private void restoreBrightness() {
        DisplayUtil.setScreenOffTimeout(this, savedBrightness);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // While reading aloud, Back only stops speech and hides the panel; it does not
                // leave the screen.
                if (this.isSpeaking) {
                    SpeechPlayer.getInstance(activity).stopSpeaking();
                    stopSpeech();
                    ToastUtil.showToast(activity, "关闭朗读");
                    if (syncPanel != null && syncPanel.isShowing()) {
                        syncPanel.hide();
                    }
                    isSpeaking = false;
                    return true;
                }
                // With no intro or guide on screen, readView handles Back first. A false result
                // consumes the key. On true, open popups are closed one at a time, and only then
                // is the position saved and the screen finished by the superclass.
                if (bootPageView == null && preReadView == null) {
                    if (readView.onBackPressed()) {
                        if (popupMenu.isShowing()) {
                            popupMenu.dismiss();
                            return true;
                        } else if (faqPopup != null && faqPopup.isShowing()) {
                            faqPopup.hide();
                            return true;
                        } else if (noteView != null
                                && noteView.getParent() != null) {
                            rootLayout.removeView(noteView);
                            noteView = null;
                            return true;
                        }
                        readView.saveReadPosition();
                    } else {
                        return true;
                    }
                } else {
                    // Back on an intro or guide removes it and closes the reader.
                    if (bootPageView != null) {
                        rootLayout.removeView(bootPageView);
                        bootPageView = null;
                    }
                    if (preReadView != null) {
                        rootLayout.removeView(preReadView);
                        preReadView = null;
                    }
                    finish();
                    return true;
                }
                break;

            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Empty text leaves speechLabels as it was, so callers may speak segments from an earlier
     * page.
     */
    private void parseSpeechLabels(String text) {
        if (StringUtil.isNotEmpty(text)) {
            speechLabels = text.split("</labelId>");
        }
    }

    /**
     * Resets the segment index and removes the highlight; it does not stop the synthesizer itself.
     */
    public void stopSpeech() {
        try {
            speechLabelIndex = -1;
            readView.setHintLines(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used from onPause: when reading aloud, pauses speech and shows the panel, whose tap handler
     * (onTouchEnd) resumes it.
     */
    public void showSpeechPanel() {
        if (isSpeaking) {
            if (syncPanel == null) {
                syncPanel = new SoundOutBar(activity);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.BOTTOM;
                rootLayout.addView(syncPanel.getBar(), params);
                syncPanel.getBar().setVisibility(View.GONE);
            }
            SpeechPlayer.getInstance(activity).pauseSpeaking();
            syncPanel.show();
        }
    }

}
