/*
 * Draws the current reading page and turns touch input into page turns, text selection, and taps
 * on images, exercises, media and saved marks. Pages live in three shared ReadPage slots (1 is the
 * previous page, 2 the shown page, 3 the next page), placed from the static htmlIndex and
 * pageIndex. setPageIndex shifts rendered bitmaps and SelectionManager instances between slots
 * when the new position matches a neighbour, and rebuilds them otherwise. onTouchEvent tracks the
 * drag in slideOffset and, by animType, turns at once, steps a slide through finishSlide and
 * uiHandler, or feeds PageScroller, whose scroller computeScroll polls until the curl ends. Menu
 * and panel clicks store marks through ReadRecordDao and ActionCache, and report results to the
 * host through ActionListener.
 */
package com.obdera.chinaacc.ebook.read.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.app.util.EventTracker;
import com.obdera.chinaacc.ebook.app.util.ScreenUtil;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.ReadBuyActivity;
import com.obdera.chinaacc.ebook.exam.ui.ExamExerciseAct;
import com.obdera.chinaacc.ebook.faq.entity.Faq;
import com.obdera.chinaacc.ebook.faq.ui.FaqDetailActivity;
import com.obdera.chinaacc.ebook.read.task.DownloadQueue;
import com.obdera.chinaacc.ebook.read.data.ActionCache;
import com.obdera.chinaacc.ebook.read.data.BookCatalog;
import com.obdera.chinaacc.ebook.read.data.LineSpan;
import com.obdera.chinaacc.ebook.read.data.Note;
import com.obdera.chinaacc.ebook.read.data.PageScroller;
import com.obdera.chinaacc.ebook.read.data.ReadAction;
import com.obdera.chinaacc.ebook.read.data.ReadPage;
import com.obdera.chinaacc.ebook.read.data.ReadRecordDao;
import com.obdera.chinaacc.ebook.read.data.Bookmark;
import com.obdera.chinaacc.ebook.read.data.ReaderStyle;
import com.obdera.chinaacc.ebook.read.data.SelectionManager;
import com.obdera.chinaacc.ebook.read.layout.ImageElement;
import com.obdera.chinaacc.ebook.read.layout.PageElement;
import com.obdera.chinaacc.ebook.read.layout.RecordElement;
import com.obdera.chinaacc.ebook.read.layout.TextElement;
import com.obdera.chinaacc.ebook.read.layout.VideoElement;
import com.obdera.chinaacc.ebook.read.media.SpeechPlayer;
import com.obdera.chinaacc.ebook.read.service.LaunchOtherApp;
import com.obdera.chinaacc.ebook.read.ui.ImageZoomAct;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.scan.player.PlayController;
import com.obdera.chinaacc.ebook.scan.player.entity.MediaItem;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.widget.ToastUtil;
import com.iflytek.cloud.SpeechError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * 阅读视图：显示文本
 */
@SuppressLint("NewApi")
public class ReadView extends View implements GestureDetector.OnGestureListener, DownloadQueue.DownloadListener {

    /**
     * Callbacks into the host screen. Only onTap and onTouchEnd are guarded by a null check, so a
     * listener has to be set before pages are turned, the chapter boundary is reached or marks are
     * tapped.
     */
    public interface ActionListener {
        void onTap();

        /**
         * Called with type 1 and the single note found under a tap or behind the panel's note row.
         */
        void onNoteAction(int type, Note note);

        /**
         * Called with type 2 and the selected text when the note button is pressed.
         */
        void onQuestionAction(int type, String text);

        void showFaqList(ArrayList<Faq> list);

        /**
         * Called with true when an unpurchased book reaches the last page of a chapter whose next
         * chapter is not hidden, and the turn is refused. Called with false after every page move
         * made by turnToNext or turnToPrev.
         */
        void onChapterBoundary(boolean self);

        void onAskRequested();

        void showNoteList(ArrayList<Note> listNote);

        void onTouchEnd();
    }

    /**
     * Read only by onStop; onResume sets it back to false.
     */
    @Deprecated
    public static boolean logDisabled = false;

    /**
     * Static position shared by all instances and by the static getters: htmlIndex indexes
     * BookCatalog's pages (chapters), and pageIndex indexes that chapter's labels (pages).
     */
    private static int htmlIndex = 0;
    private static int pageIndex = 0;

    /**
     * Matches found by hasPendingSelection, each written as "pid:offset;". While it is non-empty,
     * createNote hands the list to toggleBookmarks instead of adding a new bookmark. Every page
     * turn clears it.
     */
    public String pendingPids = "";
    /**
     * Cached "pid:offset" bookmark entries for the current chapter. Null means hasPendingSelection
     * reloads them through getBookMarkPids. Chapter changes and new bookmarks reset it to null.
     */
    public List<String> bookmarkPids;

    /**
     * Horizontal drag distance of the running page turn. Positive means dragging right toward the
     * previous page, negative means toward the next page, and 0 means no slide is in progress.
     */
    public int slideOffset = 0;

    /**
     * True while selected text is being spoken. The menu handler then leaves the selection in
     * place, and setHintLines clears it.
     */
    boolean speaking = false;

    /**
     * Used for highlighting only when it holds exactly two entries.
     */
    private String[] hintLines;

    private Context context;
    /**
     * Offset at the last redraw in slide mode 1, so a MOVE that leaves the offset unchanged does
     * not redraw.
     */
    private int lastSlideOffset = 0;

    private Paint paint;
    /**
     * Result of hitTestHandle on DOWN; 0 means no handle. Values 1 and 2 extend the selection
     * while dragging, and 3 is captured but does not extend. A menu click resets it to 0.
     */
    private int selectHandle;

    /**
     * Inflated on first use by showDelPanel and reused after that.
     */
    private FrameLayout delPanel;

    /**
     * Largest distance from the DOWN point on each axis during the current gesture. A release
     * counts as a tap only when both stay under touchSlop times ReaderStyle.scale.
     */
    private int maxMoveX;
    private int maxMoveY;

    private GestureDetector gestureDetector;

    private PageScroller pageCurl;

    /**
     * In mode 1 currentBitmap is drawn moving over slideBitmap. In mode 2 both are handed to the
     * curl. For a right drag they hold slot 1 and slot 2; for a left drag, slot 2 and slot 3.
     */
    private Bitmap currentBitmap;
    private Bitmap slideBitmap;

    /**
     * Selection handle images, loaded once in initView and recycled in release. They are not
     * loaded again afterwards.
     */
    private Bitmap markTopBitmap;
    private Bitmap markBottomBitmap;
    private SharePopupWindow popupWindow;

    /**
     * Set by onLongPress. The following MOVEs are ignored, and the UP only clears the flag, so a
     * long press never turns into a slide or a tap.
     */
    private boolean longPressed = false;

    private int downX = 0;
    private int downY = 0;

    /**
     * 0 turns the page on release without drawing the drag, 1 draws a flat slide, and 2 draws a
     * curl through PageScroller. The preference read in initView replaces this default.
     */
    private int animType = 2;

    /**
     * False while computeScroll is moving the curl. onDraw draws the centre bitmap only when this
     * is true.
     */
    boolean animIdle = true;

    /**
     * Scaled before every use. For example, scale 2 gives a 20 px threshold.
     */
    private int touchSlop = 10;

    private ReadRecordDao noteManager = new ReadRecordDao();

    private FrameLayout popupView;

    /**
     * Set when a MOVE has already turned the page or hit the chapter boundary, so the rest of that
     * gesture is swallowed.
     */
    private boolean suppressTouch = false;

    ActionListener actionListener;

    /**
     * Consulted first by onBackPressed.
     */
    ImageZoomListener backHandler;

    /**
     * Each constructor keeps the context, creates the shared Paint and runs initView, so all three
     * leave the view in the same state.
     */
    public ReadView(Context context) {
        super(context);
        this.context = context;
        paint = new Paint();
        initView();
    }

    public ReadView(Context context, AttributeSet attri) {
        super(context, attri);
        this.context = context;
        paint = new Paint();
        initView();
    }

    public ReadView(Context context, AttributeSet attri, int def) {
        super(context, attri, def);
        this.context = context;
        paint = new Paint();
        initView();
    }

    /**
     * 初始化视图相关信息
     */
    private void initView() {
        // Draws this view on a software layer from API 11 onward, where setLayerType exists.
        if (Build.VERSION.SDK_INT >= 11) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // Registers this view with the shared DownloadQueue, so image downloads started in
        // handleTapTags come back to onDownloadResult.
        DownloadQueue.getInstance().setListener(this);

        // The saved page-turn mode replaces the field's default of 2.
        animType = AppPreferences.getInstance().getModelOfTurnPage();
        slideOffset = 0;
        pageCurl = new PageScroller(getContext());

        gestureDetector = new GestureDetector(context, this);

        markTopBitmap = AppUtils.loadBitmapResource(getContext(), R.drawable.btn_read_mark_top);
        markBottomBitmap = AppUtils.loadBitmapResource(getContext(), R.drawable.btn_read_mark_bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws nothing of its own when the static position is not valid for the catalog.
        if (!BookCatalog.isValidPosition(getContext(), htmlIndex, pageIndex)) {
            super.onDraw(canvas);
            return;
        }
        // A drag in progress is drawn by drawSlide. Otherwise slot 2 must report status 1 and hold
        // a bitmap, or the method returns without calling super.
        if (slideOffset != 0) {
            // slide
            drawSlide(canvas, slideOffset);
        } else {
            // normal
            if (ReadPage.getInstance(2).status == 1 && ReadPage.getInstance(2).bitmap != null) {
                // The static centre bitmap is skipped while the curl animation runs, but the
                // handles and hint highlight are still drawn on top.
                if (animIdle && !ReadPage.getInstance(2).bitmap.isRecycled()) {
                    canvas.drawBitmap(ReadPage.getInstance(2).bitmap, 0, 0, paint);
                }
                SelectionManager.getInstance().drawHandles(canvas, markTopBitmap, markBottomBitmap);
                if (hintLines != null && hintLines.length == 2) {
                    SelectionManager.getInstance().highlightByKey(canvas, hintLines);
                }
            } else {
                return;
            }
        }
        super.onDraw(canvas);
    }

    /**
     * 滑动动画
     *
     * @param canvas 画布
     * @param offset 滑动偏移值
     */
    private void drawSlide(Canvas canvas, int offset) {
        // Right drags are shifted left by one screen width, so the previous page held in
        // currentBitmap slides in from off screen. For example, width 1080 and offset 300 draws it
        // at x = -780. Left drags draw the current page moving left by the raw negative offset
        // over the next page.
        if (offset > 0) {
            // slide from left to right
            offset = offset - ReaderStyle.screenWidth;
        }

        // Mode 1 draws the still page first and the moving page over it. Mode 2 leaves all drawing
        // to the curl. Mode 0 draws nothing during a drag.
        if (animType == 1) {
            if (slideBitmap != null && !slideBitmap.isRecycled()) {
                canvas.drawBitmap(slideBitmap, 0, 0, new Paint());
            }
            if (currentBitmap != null && !currentBitmap.isRecycled()) {
                canvas.drawBitmap(currentBitmap, offset, 0, new Paint());
            }
        } else if (animType == 2) {
            pageCurl.drawPage(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While the host activity is speaking, every event is swallowed. UP returns false after
        // telling the host the touch ended. The cast assumes the view lives in a ReadActivity.
        if (((ReadActivity) getContext()).isSpeaking) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (actionListener != null) {
                    actionListener.onTouchEnd();
                }
                return false;
            }
            // 不执行其他动作
            return true;
        }
        // reset
        if (suppressTouch) {
            // Ends the gesture whose MOVE already turned the page or raised the chapter boundary.
            // A fresh DOWN clears the flag and continues with normal handling.
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                suppressTouch = false;
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                suppressTouch = false;
            }
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // 重新按下时将移动的最大距离重置
            maxMoveX = 0;
            maxMoveY = 0;
        }
        // 按下时检查是否点中选区的把手
        if (event.getAction() == MotionEvent.ACTION_DOWN && SelectionManager.getInstance().hasSelection()) {
            // With a selection on screen, a DOWN on a handle starts a handle drag. A DOWN anywhere
            // else clears the selection and menu and returns false, so the framework stops sending
            // the rest of this gesture.
            selectHandle = SelectionManager.getInstance().hitTestHandle((int) event.getX(), (int) event.getY());
            if (selectHandle != 0) {
                return true;
            } else {
                SelectionManager.getInstance().clearSelection();
                removePopup();
                invalidate();
            }
            return false;
        }

        // 拖动选区的把手
        if (selectHandle > 0 && (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP)) {
            // The finger's y is shifted by the handle bitmap's height before extending: downward
            // for handle 1 and upward for handle 2. For example, height 40 and y 500 on handle 1
            // passes 540. The menu is hidden while dragging and shown again on UP.
            if (selectHandle != 3) {
                SelectionManager.getInstance().extendSelection(selectHandle, (int) event.getX(), (int) event.getY() + (selectHandle == 1
                        ? markTopBitmap.getHeight()
                        : -markTopBitmap.getHeight()));
                invalidate();
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                removePopup();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                showPopup();
            }
            return true;
        }

        // A DOWN while a curl is still moving stops the animation at once and completes the turn
        // it was heading for. A positive final X with a right drag turns back, and a negative one
        // with a left drag turns forward; otherwise the position stays. In modes 0 and 1 such a
        // DOWN is refused.
        if (event.getAction() == MotionEvent.ACTION_DOWN && slideOffset != 0) {
            if (animType != 2) {
                return false;
            }
            if (ReadPage.getInstance(2).status == 1 || ReadPage.getInstance(2).status == 2) {
                pageCurl.abortAnimation();
                animIdle = true;

                if (slideOffset > 0 && pageCurl.scroller.getFinalX() > 0) {
                    turnToPrev();
                } else if (slideOffset < 0 && pageCurl.scroller.getFinalX() < 0) {
                    turnToNext();
                }
                slideOffset = 0;
                lastSlideOffset = 0;
            }
        }
        // The DOWN point is the origin for slideOffset and for the maxMove tracking.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = (int) event.getX();
            downY = (int) event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Passes the release to the gesture detector and stops, so no tap or turn follows the
            // long press.
            if (longPressed) {
                longPressed = false;
                gestureDetector.onTouchEvent(event);
                return false;
            }

            // A release that never moved more than the slop on either axis is a tap. The tags
            // under the point are handled first, and onTap reaches the host only when none of them
            // used the tap.
            if (slideOffset == 0) {
                if (maxMoveX < (touchSlop * ReaderStyle.scale) && maxMoveY < (touchSlop * ReaderStyle.scale)) {
                    SparseArray<Object> tags = SelectionManager.getInstance().hitTest(getContext(), (int) event.getX(), (int) event.getY());
                    if (!handleTapTags(tags, (int) event.getY())) {
                        if (actionListener != null) {
                            actionListener.onTap();
                        }
                    }
                }
            } else if (animType == 1) {
                // Starts the stepped slide animation that carries the page the rest of the way.
                finishSlide();
            } else if (animType == 2) {
                // The curl decides from the release how to animate the finish; computeScroll then
                // completes the turn.
                pageCurl.onTouch(this, event, slideOffset);
            } else {
                // normal
                if (slideOffset < 0) {
                    //判断是否到了下一章
                    if (!ReadActivity.isBuy && BookCatalog.getInstance().getPages().get(htmlIndex).labels.size() - 1 <= pageIndex && BookCatalog.getInstance().getPages().size() > htmlIndex + 1 && !BookCatalog.getInstance().getPages().get(htmlIndex + 1).hidden) {
                        // Mode 0: an unpurchased book on its chapter's last page, with a visible
                        // following chapter, stops here and tells the host. Otherwise the page
                        // turns at once with no drawn animation.
                        actionListener.onChapterBoundary(true);
                        animIdle = true;
                        slideOffset = 0;
                        lastSlideOffset = 0;
                        return false;
                    }
                    turnToNext();
                } else if (slideOffset > 0) {
                    turnToPrev();
                }
                slideOffset = 0;
                lastSlideOffset = 0;
                invalidate();
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Moves after a long press are consumed without tracking, so a held press never
            // becomes a page slide.
            if (longPressed) {
                return true;
            }
            // Keeps the largest distance from the DOWN point on each axis. The tap test on release
            // and onLongPress both rely on it.
            maxMoveX = (int) (maxMoveX > Math.abs(downX - event.getX()) ? maxMoveX : Math.abs(downX - event.getX()));
            maxMoveY = (int) (maxMoveY > Math.abs(downY - event.getY()) ? maxMoveY : Math.abs(downY - event.getY()));
            // normal
            if (animType == 0) {
                // Mode 0: the first move past the slop fixes the direction. A neighbour slot with
                // status 1 or 2 starts the slide. Status 3 schedules message 1517 (first page) or
                // 1518 (last page) 300 ms later, replacing any queued one so repeated moves give
                // one message.
                if (slideOffset == 0) {

                    if ((event.getX() - downX) > touchSlop * ReaderStyle.scale) {
                        if (ReadPage.getInstance(1).status != 1 && ReadPage.getInstance(1).status != 2) {
                            if (ReadPage.getInstance(1).status == 3) {
                                uiHandler.removeMessages(1517);
                                uiHandler.sendEmptyMessageDelayed(1517, 300);
                                return false;
                            }
                        } else {
                            slideOffset = (int) (event.getX() - downX);
                        }
                    } else if ((event.getX() - downX) < -touchSlop * ReaderStyle.scale) {
                        if (ReadPage.getInstance(3).status != 1 && ReadPage.getInstance(3).status != 2) {
                            if (ReadPage.getInstance(3).status == 3) {
                                uiHandler.removeMessages(1518);
                                uiHandler.sendEmptyMessageDelayed(1518, 300);
                                return false;
                            }
                        } else {
                            slideOffset = (int) (event.getX() - downX);
                        }
                    }
                } else if (slideOffset > 0) {
                    // Once started, the offset follows the finger but is pinned to 1 or -1, so it
                    // cannot cross zero and switch direction. For example, a right slide whose
                    // finger goes back left of downX gives 1.
                    slideOffset = (int) (event.getX() - downX);
                    if (slideOffset <= 0) {
                        slideOffset = 1;
                    }
                } else if (slideOffset < 0) {
                    slideOffset = (int) (event.getX() - downX);
                    if (slideOffset >= 0) {
                        slideOffset = -1;
                    }
                }
            } else if (animType == 1) {
                // Mode 1 follows the same steps as mode 0 and also captures the two bitmaps for
                // drawSlide. A right drag moves the previous page over the current one; a left
                // drag moves the current page off the next one.
                if (slideOffset == 0) {

                    if ((event.getX() - downX) > touchSlop * ReaderStyle.scale) {
                        if (ReadPage.getInstance(1).status != 1 && ReadPage.getInstance(1).status != 2) {
                            if (ReadPage.getInstance(1).status == 3) {
                                uiHandler.removeMessages(1517);
                                uiHandler.sendEmptyMessageDelayed(1517, 300);
                                return false;
                            }
                        } else {
                            currentBitmap = ReadPage.getInstance(1).bitmap;
                            slideBitmap = ReadPage.getInstance(2).bitmap;
                            slideOffset = (int) (event.getX() - downX);
                        }
                    } else if ((event.getX() - downX) < -touchSlop * ReaderStyle.scale) {
                        if (!ReadActivity.isBuy && BookCatalog.getInstance().getPages().get(htmlIndex).labels.size() - 1 <= pageIndex && BookCatalog.getInstance().getPages().size() > htmlIndex + 1 && !BookCatalog.getInstance().getPages().get(htmlIndex + 1).hidden) {
                            // For left drags the purchase and chapter-boundary check runs before
                            // the next slot's status is looked at. suppressTouch discards the rest
                            // of the gesture.
                            actionListener.onChapterBoundary(true);
                            animIdle = true;
                            slideOffset = 0;
                            lastSlideOffset = 0;
                            suppressTouch = true;
                            return false;
                        }
                        if (ReadPage.getInstance(3).status != 1 && ReadPage.getInstance(3).status != 2) {
                            if (ReadPage.getInstance(3).status == 3) {
                                uiHandler.removeMessages(1518);
                                uiHandler.sendEmptyMessageDelayed(1518, 300);
                                return false;
                            }
                        } else {
                            currentBitmap = ReadPage.getInstance(2).bitmap;
                            slideBitmap = ReadPage.getInstance(3).bitmap;
                            slideOffset = (int) (event.getX() - downX);
                        }
                    }
                } else if (slideOffset > 0) {
                    slideOffset = (int) (event.getX() - downX);
                    if (slideOffset <= 0) {
                        slideOffset = 1;
                    }
                } else if (slideOffset < 0) {
                    slideOffset = (int) (event.getX() - downX);
                    if (slideOffset >= 0) {
                        slideOffset = -1;
                    }
                }
                // Redraws only when the offset actually changed since the last frame.
                if (lastSlideOffset != slideOffset) {
                    lastSlideOffset = slideOffset;
                    invalidate();
                }
            } else if (animType == 2) {
                // Mode 2 uses the same direction and status checks, and hands every move to the
                // curl.
                if (slideOffset == 0) {

                    if ((event.getX() - downX) > touchSlop * ReaderStyle.scale) {
                        if (ReadPage.getInstance(1).status != 1 && ReadPage.getInstance(1).status != 2) {
                            if (ReadPage.getInstance(1).status == 3) {
                                uiHandler.removeMessages(1517);
                                uiHandler.sendEmptyMessageDelayed(1517, 300);
                                return false;
                            }
                        } else {
                            // A previous slot with status 2 is turned to at once without curling,
                            // and the rest of the gesture is dropped.
                            if (ReadPage.getInstance(1).status == 2) {
                                turnToPrev();
                                invalidate();
                                suppressTouch = true;
                                return false;
                            }
                            currentBitmap = ReadPage.getInstance(1).bitmap;
                            slideBitmap = ReadPage.getInstance(2).bitmap;
                            slideOffset = (int) (event.getX() - downX);
                            // New bitmaps go to the curl only when both exist. setTouchStart and
                            // onTouch still run, so the curl starts tracking from this point
                            // either way.
                            if (currentBitmap != null && slideBitmap != null) {
                                pageCurl.setBitmaps(currentBitmap, slideBitmap);
                                invalidate();
                            }
                            pageCurl.setTouchStart(event.getX(), event.getY(), slideOffset);
                            pageCurl.onTouch(this, event, slideOffset);
                        }
                    } else if ((event.getX() - downX) < -touchSlop * ReaderStyle.scale) {
                        if (ReadPage.getInstance(3).status != 1 && ReadPage.getInstance(3).status != 2) {
                            if (ReadPage.getInstance(3).status == 3) {
                                uiHandler.removeMessages(1518);
                                uiHandler.sendEmptyMessageDelayed(1518, 300);
                                return false;
                            }
                        } else {
                            if (!ReadActivity.isBuy && BookCatalog.getInstance().getPages().get(htmlIndex).labels.size() - 1 <= pageIndex && BookCatalog.getInstance().getPages().size() > htmlIndex + 1 && !BookCatalog.getInstance().getPages().get(htmlIndex + 1).hidden) {
                                // In this mode the boundary check runs only after slot 3 is found
                                // ready (status 1 or 2).
                                actionListener.onChapterBoundary(true);
                                animIdle = true;
                                slideOffset = 0;
                                lastSlideOffset = 0;
                                suppressTouch = true;
                                return false;
                            }
                            // As on the previous side, status 2 in the next slot turns immediately
                            // without a curl.
                            if (ReadPage.getInstance(3).status == 2) {
                                turnToNext();
                                invalidate();
                                suppressTouch = true;
                                return false;
                            }
                            currentBitmap = ReadPage.getInstance(2).bitmap;
                            slideBitmap = ReadPage.getInstance(3).bitmap;
                            slideOffset = (int) (event.getX() - downX);
                            if (currentBitmap != null && slideBitmap != null) {
                                pageCurl.setBitmaps(currentBitmap, slideBitmap);
                                invalidate();
                            }
                            pageCurl.setTouchStart(event.getX(), event.getY(), slideOffset);
                            pageCurl.onTouch(this, event, slideOffset);
                        }
                    }
                } else if (slideOffset > 0) {
                    slideOffset = (int) (event.getX() - downX);
                    if (slideOffset <= 0) {
                        slideOffset = 1;
                    }
                    // Continues feeding the pinned offset to the curl as the finger moves.
                    pageCurl.onTouch(this, event, slideOffset);
                } else if (slideOffset < 0) {
                    slideOffset = (int) (event.getX() - downX);
                    if (slideOffset >= 0) {
                        slideOffset = -1;
                    }
                    pageCurl.onTouch(this, event, slideOffset);
                }
            }
        }

        // Every event that gets this far goes to the gesture detector, which is how onLongPress
        // fires. Returning true keeps the rest of the gesture coming.
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * 翻到下一页
     */
    public void turnToNext() {
        // Makes one of three moves. If slot 3 is not in status 1, it jumps to page 0 of the next
        // chapter. If the chapter has more pages, it advances one page and keeps bookmarkPids,
        // since the chapter is unchanged; for example, 5 labels and page 3 gives page 4. On the
        // last page it moves to the next chapter only when one exists and the current chapter has
        // pages. Chapter moves drop cached bookmarks and release distant chapters around the new
        // index.
        if (ReadPage.getInstance(3).status != 1) {
            pendingPids = "";
            bookmarkPids = null;
            setHtmlIndex(htmlIndex + 1);
            setPageIndex(0);
            BookCatalog.getInstance().releaseDistantPages(htmlIndex);
            actionListener.onChapterBoundary(false);
        } else if (BookCatalog.getInstance().getPages().get(htmlIndex).labels.size() - 1 > pageIndex) {
            pendingPids = "";
            setPageIndex(pageIndex + 1);
            actionListener.onChapterBoundary(false);
        } else {
            if (BookCatalog.getInstance().getPages().size() - 1 > htmlIndex && BookCatalog.getInstance().getPages().get(htmlIndex).labels.size() > 0) {
                pendingPids = "";
                bookmarkPids = null;
                setHtmlIndex(htmlIndex + 1);
                setPageIndex(0);
                BookCatalog.getInstance().releaseDistantPages(htmlIndex);
                actionListener.onChapterBoundary(false);
            }
        }
    }

    /**
     * 翻到上一页
     */
    public void turnToPrev() {
        // Mirrors turnToNext. When slot 1 is not in status 1 it lands on page 0 of the previous
        // chapter. From page 0 of a chapter it lands on the previous chapter's last page, counted
        // after the index has moved; for example, a 7-page chapter gives page 6.
        if (ReadPage.getInstance(1).status != 1) {
            pendingPids = "";
            bookmarkPids = null;
            setHtmlIndex(htmlIndex - 1);
            setPageIndex(0);
            BookCatalog.getInstance().releaseDistantPages(htmlIndex);
            actionListener.onChapterBoundary(false);
        } else if (pageIndex > 0) {
            pendingPids = "";
            setPageIndex(pageIndex - 1);
            actionListener.onChapterBoundary(false);
        } else {
            if (htmlIndex > 0 && BookCatalog.getInstance().getPages().get(htmlIndex).labels.size() > 0) {
                pendingPids = "";
                bookmarkPids = null;
                setHtmlIndex(htmlIndex - 1);
                setPageIndex(BookCatalog.getInstance().getPages().get(htmlIndex).getLabels(getContext()).size() - 1);
                BookCatalog.getInstance().releaseDistantPages(htmlIndex);
                actionListener.onChapterBoundary(false);
            }
        }
    }

    /**
     * onTouchEvent ignores the detector's return values. Of these callbacks, only onLongPress does
     * any work.
     */
    @Override
    public boolean onDown(MotionEvent arg0) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // Only fires if the finger has not drifted past the slop horizontally. It selects at the
        // press point, redraws, shows the menu and sets longPressed, so the coming UP is ignored.
        if (maxMoveX < touchSlop * ReaderStyle.scale) {
            longPressed = true;
            SelectionManager.getInstance().selectAt((int) e.getX(), (int) e.getY());
            invalidate();
            showPopup();
        }
    }

    @Override
    public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent arg0) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent arg0) {
        return false;
    }

    /**
     * One click handler serves both the selection menu and the mark panel, dispatching on view id.
     * The ask, note and look-note paths return early and leave the selection alone. Every other
     * path removes the menu and, unless speech is playing, clears the selection and rebuilds the
     * pages through resetSelection so added or removed marks appear.
     */
    private OnClickListener menuClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Clears the handle state so later moves are not treated as a handle drag.
            selectHandle = 0;
            if (v.getId() == R.id.ask_btn) {// 咨询
                EventTracker.trackYdWdtw(context);
                // Asking is allowed only for a purchased book. Otherwise a toast is shown and the
                // purchase screen opens for a result, carrying the book id.
                if (ReadActivity.isBuy) {
                    removePopup();
                    actionListener.onAskRequested();
                } else {
                    Toast.makeText(getContext(), R.string.please_buy_book, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(getContext(), ReadBuyActivity.class);
                    intent.putExtra("bookid", ReadActivity.bookId);
                    ((Activity) getContext()).startActivityForResult(intent, 1987);
                }
                return;
            } else if (v.getId() == R.id.note_btn) {// 笔记
                removePopup();
                // Only the action's selected text is used here. It goes to the host as question
                // action 2, and an empty selection only shows a toast.
                ReadAction action = SelectionManager.getInstance().createNote(getUid(), 4);
                if (StringUtil.isNotEmpty(action.signContent)) {
                    actionListener.onQuestionAction(2, action.signContent);
                } else {
                    ToastUtil.show(getContext(), "没有选中文字！！！");
                }
                return;
            } else if (v.getId() == R.id.high_btn) {// 标记
                // 添加到批注数据库
                EventTracker.trackYdBjgl(context);
                // The highlight is stamped with the chapter index and type 3. It is added to the
                // in-memory comment list and also saved through ReadRecordDao.
                ReadAction action = SelectionManager.getInstance().createNote(getUid(), 3);
                action.htmlIndex = htmlIndex;
                action.type = 3;
                ActionCache.getDefault().comments.add(action);
                noteManager.saveAction(action);

            } else if (v.getId() == R.id.line_btn) {// 波浪线
                EventTracker.trackYdBjblx(context);
                // 添加到波浪线数据库
                ReadAction action = SelectionManager.getInstance().createNote(getUid(), 2);
                // Same path as the highlight, with type 2 and the marks list.
                action.htmlIndex = htmlIndex;
                action.type = 2;
                ActionCache.getDefault().marks.add(action);
                noteManager.saveAction(action);
            } else if (v.getId() == R.id.sound_btn) {
                // Speech needs a network connection. Both speaking flags are set, so onTouchEvent
                // swallows touches and the selection stays on screen until the completion
                // callback.
                if (!NetworkUtil.isConnected(context)) {
                    ToastUtil.show(context, "网络当前有问题，请检查网络");
                } else {
                    ReadAction action = SelectionManager.getInstance().createNote(getUid(), 11);
                    if (StringUtil.isNotEmpty(action.signContent)) {
                        speaking = true;
                        ((ReadActivity) context).isSpeaking = true;
                        SpeechPlayer.getInstance(getContext().getApplicationContext()).speak(action.signContent, new SpeechPlayer.SimpleSynthesizerListener() {
                            @Override
                            public void onCompleted(SpeechError error) {
                                // Runs on completion whether or not an error is passed: it clears
                                // the selection, redraws, and drops both speaking flags.
                                SelectionManager.getInstance().clearSelection();
                                ReadView.this.invalidate();
                                ((ReadActivity) context).isSpeaking = false;
                                speaking = false;
                            }
                        });
                    } else {
                        ToastUtil.show(getContext(), "没有选中文字！！！");
                    }
                }
            } else if (v.getId() == R.id.look_faq) {// 查看问答
                removeDelPanel();
                // The tag holds the FAQ id placed there by showDelPanel. One result opens the
                // detail screen, several go to the host's list, and a null list does nothing.
                if (v.getTag() != null) {
                    ArrayList<Faq> list = noteManager.getFaqsByOid((String) v.getTag());
                    if (list != null) {
                        if (list.size() == 1) {
                            Intent intent = new Intent(getContext(), FaqDetailActivity.class);
                            intent.putExtra("faq", list.get(0));
                            getContext().startActivity(intent);
                        } else {
                            actionListener.showFaqList(list);
                        }
                    }
                }
            } else if (v.getId() == R.id.look_note) {// 查看笔记
                removeDelPanel();
                // Uses the same single-or-many split as FAQs, with the note id stored on the row.
                ArrayList<Note> list = noteManager.getNotesByActionOid((String) v.getTag());
                if (list != null) {
                    if (list.size() == 1) {
                        actionListener.onNoteAction(1, list.get(0));
                    } else {
                        actionListener.showNoteList(list);
                    }
                }
                return;
            } else if (v.getId() == R.id.delete_high) {// 删除标记
                removeDelPanel();
                if (v.getTag() != null) {
                    // Both delete rows remove the mark by the id in their tag. The shared
                    // resetSelection call below reloads ActionCache, so the removal shows after
                    // the redraw.
                    noteManager.removeActionByOid((String) v.getTag());
                }
            } else if (v.getId() == R.id.delete_wave) {// 删除波浪线
                removeDelPanel();
                if (v.getTag() != null) {
                    noteManager.removeActionByOid((String) v.getTag());
                }
            } else if (v.getId() == R.id.del) {
                // A click on the panel's background just closes it.
                removeDelPanel();
            }
            removePopup();
            if (!speaking) {
                SelectionManager.getInstance().clearSelection();
                resetSelection();
                invalidate();
            }
        }
    };

    private void removePopup() {
        // Detaches the menu but keeps the instance, so showPopup can reuse it.
        if (popupView != null && popupView.getParent() != null) {
            ((ViewGroup) popupView.getParent()).removeView(popupView);
        }
    }

    /**
     * 显示菜单PopWindow
     */
    private void showPopup() {
        // Places the menu from the selection's bounds: x is the midpoint, and w and h are the menu
        // size in scaled units (scale 2 gives 570 by 120). A selection shorter than h in the upper
        // half puts the menu below it, past the handle; in the lower half it goes above. Taller
        // selections get it centred on their middle. For example, top 400, bottom 450 and view
        // height 1800 gives 850 < 1800, so it goes below. All three horizontal cases set the same
        // top padding.
        if (SelectionManager.getInstance().hasSelection()) {
            int x = (SelectionManager.getInstance().selectionLeft + SelectionManager.getInstance().selectionRight) / 2;
            int top = SelectionManager.getInstance().selectionTop;
            int bottom = SelectionManager.getInstance().selectionBottom;
            // Done only on first inflation. Hiding the sound and ask buttons and trimming the bar
            // by 128 dp must not repeat on later calls, or the width would shrink again.
            if (popupView == null) {
                // 选中文字的菜单View
                popupView = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.view_popview, null);
                // 设置点击事件
                popupView.findViewById(R.id.ask_btn).setOnClickListener(menuClickListener);
                popupView.findViewById(R.id.note_btn).setOnClickListener(menuClickListener);
                popupView.findViewById(R.id.high_btn).setOnClickListener(menuClickListener);
                popupView.findViewById(R.id.line_btn).setOnClickListener(menuClickListener);
                popupView.findViewById(R.id.sound_btn).setOnClickListener(menuClickListener);
                LinearLayout layout = (LinearLayout) popupView.findViewById(R.id.ll_pop_bar);
                popupView.findViewById(R.id.sound_btn).setVisibility(View.GONE);
                popupView.findViewById(R.id.ask_btn).setVisibility(View.GONE);
                layout.getLayoutParams().width -= ScreenUtil.dip2px(getContext(), 128);
            }
            // Added only when not already attached. The parent is cast to ViewGroup, and the top
            // padding set above positions the menu inside a full-size frame.
            if (popupView.getParent() == null) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT);

                int w = (int) (285.0F * ReaderStyle.scale);
                int h = (int) (60.0F * ReaderStyle.scale);
                // 选中文本在屏幕上方时弹框位于文本之下，否则位于文本之上
                if ((bottom - top) < h) {// 未超过一行
                    if ((bottom + top) < getHeight()) {// 在屏幕上方，弹框在select文本下方
                        if (x - w / 2 < 0) {// 文字在左边
                            popupView.setPadding(0, bottom + markBottomBitmap.getHeight(), 0, 0);
                        } else if (x + w / 2 > getWidth()) {// 文字在右边
                            popupView.setPadding(0, bottom + markBottomBitmap.getHeight(), 0, 0);
                        } else {
                            popupView.setPadding(0, bottom + markBottomBitmap.getHeight(), 0, 0);
                        }
                    } else {// 在屏幕下方，弹框在select文本上方
                        if (x - w / 2 < 0) {// 文字在左边
                            popupView.setPadding(0, top - h - markBottomBitmap.getHeight(), 0, 0);
                        } else if (x + w / 2 > getWidth()) {// 文字在右边
                            popupView.setPadding(0, top - h - markBottomBitmap.getHeight(), 0, 0);
                        } else {
                            popupView.setPadding(0, top - h - markBottomBitmap.getHeight(), 0, 0);
                        }
                    }
                } else {// 弹框在中间
                    popupView.setPadding(0, top + (bottom - top) / 2 - h / 2, 0, 0);
                }

                ((ViewGroup) getParent()).addView(popupView, params);
            }
        }
    }

    /**
     * 清除选区内容,并重置内容
     */
    public void clearSelection(String pid) {
        // Rebuilds the pages from stored marks, then drops the selection and redraws.
        resetSelection();
        SelectionManager.getInstance().clearSelection();
        invalidate();
    }

    /**
     * 设置高亮显示内容两端
     */
    public void setHintLines(String[] lines) {
        // A null argument clears the highlight. While speech is playing, the current selection is
        // also cleared.
        if (lines != null) {
            hintLines = lines;
        } else {
            if (hintLines != null) {
                hintLines = null;
            }
        }
        if (speaking) {
            SelectionManager.getInstance().clearSelection();
        }
        invalidate();
    }

    /**
     * 处理点击位置上的TAG
     */
    private boolean handleTapTags(SparseArray<Object> tags, int offsetY) {
        // Checks the tags under a tap in a fixed order and lets the first match use the tap: image
        // (5), question (6), exercise (7), video element (9), record element (10), then the mark
        // ids (note 4, highlight 3, wave 2, FAQ 8). Returns false only when nothing actionable was
        // hit, so the caller can pass the tap to the host.
        if (tags.size() == 0) {
            return false;
        }
        // image
        Object tag = tags.get(5);
        if (tag != null && tag instanceof ImageElement) {
            ImageElement info = (ImageElement) tag;
            // The image path must be longer than three characters. A loaded image opens the zoom
            // screen using the book directory, the book id and the path without its first two
            // characters. For example, "../images/p1.png" gives bookId + "/images/p1.png".
            if (info != null && StringUtil.isNotEmpty(info.imagePath) && info.imagePath.length() > 3) {
                if (info.loaded) {
                    String path = (ReadActivity.isBuy ? ReadActivity.buyBookDir : ReadActivity.freeBookDir) + "/" + ReadActivity.bookId + info.imagePath.substring(2);
                    Intent intent = new Intent(getContext(), ImageZoomAct.class);
                    intent.putExtra("path", path);
                    context.startActivity(intent);
                } else {
                    if (NetworkUtil.isConnected(getContext())) {
                        Toast.makeText(getContext(), "图片获取中...", Toast.LENGTH_SHORT).show();
                        // The download key is "chapterIndex-source", for example "4-s12" for
                        // source s12 in chapter 4. onDownloadResult builds keys the same way to
                        // find which slot to reload. The URL and the saved file both use the image
                        // path with "../" removed.
                        String tg = htmlIndex + "-" + info.source;
                        String url = info.imageUrl;
                        String imgName = info.imagePath.replace("../", "");
                        url += imgName;
                        String path = (ReadActivity.isBuy ? ReadActivity.buyBookDir : ReadActivity.freeBookDir) + "/" + ReadActivity.bookId + "/" + imgName;
                        DownloadQueue.getInstance().enqueue(tg, url, path);
                    } else {
                        Toast.makeText(getContext(), "亲，请检查您的网络！", Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            }
        }
        // question element
        tag = tags.get(6);
        if (tag != null && tag instanceof String) {
            String key = (String) tag;
            if (StringUtil.isNotEmpty(key)) {
                // Question tags open the exercise screen as a paper id.
                openExercise(6, key);
                return true;
            }
        }
        // exercise
        tag = tags.get(7);
        if (tag != null && tag instanceof String) {
            String key = (String) tag;
            if (StringUtil.isNotEmpty(key)) {
                // Exercise tags open the same screen with a question id.
                openExercise(7, key);
                return true;
            }
        }
        // external resource
        tag = tags.get(9);
        if (tag != null && tag instanceof VideoElement) {
            VideoElement videoElement = (VideoElement) tag;
            if (videoElement != null) {
                // A video element is handed to LaunchOtherApp, and the tap is used.
                LaunchOtherApp task = new LaunchOtherApp(context);
                task.launch(videoElement);
                return true;
            }
        }

        tag = tags.get(10);
        if (tag != null && tag instanceof RecordElement) {
            RecordElement verElement = (RecordElement) tag;
            if (verElement != null) {
                playVideo(verElement);
                return true;
            }
        }

        // note, mark and faq
        String faqId = null;
        // A lone note or a lone FAQ opens directly. Any combination of marks, or a lone highlight
        // or wave, goes to the panel placed near the tap's y.
        String noteId = null;
        String highId = null;
        String lineId = null;
        tag = tags.get(4);
        if (tag != null && tag instanceof String) {
            noteId = (String) tag;
        }
        tag = tags.get(3);
        if (tag != null && tag instanceof String) {
            highId = (String) tag;
        }
        tag = tags.get(2);
        if (tag != null && tag instanceof String) {
            lineId = (String) tag;
        }
        tag = tags.get(8);
        if (tag != null && tag instanceof String) {
            faqId = (String) tag;
        }
        // No mark id at all means the tap was on plain text, so it falls through to the host.
        if (StringUtil.isEmpty(noteId) && StringUtil.isEmpty(highId) && StringUtil.isEmpty(lineId) && StringUtil.isEmpty(faqId)) {
            return false;
        }
        if (StringUtil.isNotEmpty(noteId) && !StringUtil.isNotEmpty(highId) && !StringUtil.isNotEmpty(lineId) && !StringUtil.isNotEmpty(faqId)) {
            ArrayList<Note> list = noteManager.getNotesByActionOid(noteId);
            if (list != null) {
                if (list.size() == 1) {
                    actionListener.onNoteAction(1, list.get(0));
                } else {
                    actionListener.showNoteList(list);
                }
            }
            return true;
        }
        if (StringUtil.isNotEmpty(faqId) && !StringUtil.isNotEmpty(highId) && !StringUtil.isNotEmpty(lineId) && !StringUtil.isNotEmpty(noteId)) {
            ArrayList<Faq> list = noteManager.getFaqsByOid(faqId);
            if (list != null) {
                if (list.size() == 1) {
                    Intent intent = new Intent(getContext(), FaqDetailActivity.class);
                    intent.putExtra("faq", list.get(0));
                    ((Activity) context).startActivityForResult(intent, 1987);
                } else {
                    actionListener.showFaqList(list);
                }
            }
            return true;
        }
        showDelPanel(faqId, noteId, highId, lineId, offsetY);
        return true;
    }

    /**
     * 播放视频
     */
    private void playVideo(RecordElement verElement) {
        // A record with hasVideo plays the local file under buyBookDir/bookId/video/fileName.
        // Otherwise it plays from verElement.path, which needs a network connection. The title
        // comes from the url field and the url from path in both cases.
        if (verElement.hasVideo || NetworkUtil.isConnected(getContext())) {
            MediaItem item = new MediaItem();
            if (verElement.hasVideo) {
                item.setPath(ReadActivity.buyBookDir + "/" + ReadActivity.bookId + "/video/" + verElement.fileName);
                item.setTitle(verElement.url);
                item.setUrl(verElement.path);
            } else {
                item.setPath(verElement.path);
                item.setTitle(verElement.url);
                item.setUrl(verElement.path);
            }
            Intent intent = new Intent(context, PlayController.class);
            intent.putExtra("video", item);
            context.startActivity(intent);
        } else {
            Toast.makeText(getContext(), "亲，请检查您的网络！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 显示删除面板
     */
    private void showDelPanel(String faqId, String noteId, String highId, String lineId, int offsetY) {
        // The panel is inflated once. Each call hides all four rows, rewires the click handler and
        // detaches the panel from any parent, so it is never added twice. Only rows with a
        // non-empty id are then shown, carrying that id as their tag.
        if (delPanel == null) {
            delPanel = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.view_delview, null);
        }
        LinearLayout lookNote = (LinearLayout) delPanel.findViewById(R.id.look_note);
        LinearLayout lookFaq = (LinearLayout) delPanel.findViewById(R.id.look_faq);
        LinearLayout delHigh = (LinearLayout) delPanel.findViewById(R.id.delete_high);
        LinearLayout delWave = (LinearLayout) delPanel.findViewById(R.id.delete_wave);
        lookNote.setVisibility(View.GONE);
        lookFaq.setVisibility(View.GONE);
        delHigh.setVisibility(View.GONE);
        delWave.setVisibility(View.GONE);
        lookNote.setOnClickListener(menuClickListener);
        lookFaq.setOnClickListener(menuClickListener);
        delHigh.setOnClickListener(menuClickListener);
        delWave.setOnClickListener(menuClickListener);
        delPanel.setOnClickListener(menuClickListener);
        if (delPanel.getParent() != null) {
            ((ViewGroup) delPanel.getParent()).removeView(delPanel);
        }

        if (StringUtil.isNotEmpty(faqId)) {
            lookFaq.setVisibility(View.VISIBLE);
            lookFaq.setTag(faqId);
        }
        if (StringUtil.isNotEmpty(noteId)) {
            lookNote.setVisibility(View.VISIBLE);
            lookNote.setTag(noteId);
        }
        if (StringUtil.isNotEmpty(highId)) {
            delHigh.setVisibility(View.VISIBLE);
            delHigh.setTag(highId);
        }
        if (StringUtil.isNotEmpty(lineId)) {
            delWave.setVisibility(View.VISIBLE);
            delWave.setTag(lineId);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

        // The panel goes 10 dp below the tap unless the tap is within 70 dp of the screen bottom,
        // in which case it goes 70 dp above. For example, height 1920, density 3 (70 dp is 210 px)
        // and a tap at 1800 gives padding 1590.
        if (ReaderStyle.screenHeight - ScreenUtil.dip2px(getContext(), 70.0F) > offsetY) {
            delPanel.setPadding(0, offsetY + ScreenUtil.dip2px(getContext(), 10.0F), 0, 0);
        } else {
            delPanel.setPadding(0, offsetY - ScreenUtil.dip2px(getContext(), 70.0F), 0, 0);
        }
        ((ViewGroup) getParent()).addView(delPanel, params);
    }

    /**
     * 启动摸底,课后题,章节练习
     *
     * @param sourceType 来源类型
     * @param attr       基本属性值
     */
    private void openExercise(int sourceType, String attr) {
        // All extras come from the current chapter. sectionID is sent only when baseUrl is
        // non-empty and differs from the chapter key, otherwise it is empty. Type 6 sends paperID
        // and type 7 sends questionID, and source_type is always 11.
        Intent intent = new Intent(getContext(), ExamExerciseAct.class);
        intent.putExtra("chapterID", BookCatalog.getInstance().getPages().get(htmlIndex).getKey());
        String section = BookCatalog.getInstance().getPages().get(htmlIndex).baseUrl;
        intent.putExtra("sectionID", StringUtil.isNotEmpty(section) && !section.equals(BookCatalog.getInstance().getPages().get(htmlIndex).getKey())
                ? section
                : "");
        if (sourceType == 6) {
            intent.putExtra("paperID", attr);
        } else if (sourceType == 7) {
            intent.putExtra("questionID", attr);
        }
        intent.putExtra("subjectName", BookCatalog.getInstance().getPages().get(htmlIndex).coverUrl);
        intent.putExtra("ebookID", ReadActivity.bookId);
        intent.putExtra("sectionName", BookCatalog.getInstance().getPages().get(htmlIndex).contentName);
        intent.putExtra("source_type", 11);
        ((Activity) getContext()).startActivityForResult(intent, 1987);
    }

    /**
     * 移除删除面板
     */
    public void removeDelPanel() {
        ((ViewGroup) getParent()).removeView(delPanel);
    }

    /**
     * Tears down the shared reading state when the reader closes. It dismisses the share popup,
     * saves the position, recycles the handle images and clears the shared selection, page and
     * download state.
     */
    public void release() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        saveReadPosition();
        if (markTopBitmap != null) {
            markTopBitmap.recycle();
            markTopBitmap = null;
        }
        if (markBottomBitmap != null) {
            markBottomBitmap.recycle();
            markBottomBitmap = null;
        }
        SelectionManager.clearAll();
        ReadPage.recycleAll();
        DownloadQueue.getInstance().clear();
    }

    public void onStop() {
        // The log line is skipped only while the deprecated static flag is set.
        if (!logDisabled) {
            Logger.info("ReadView", "-------  onstop  ------");
        }
    }

    public void onPause() {

    }

    public void onResume() {
        logDisabled = false;
    }

    public void setReadViewActionListener(ActionListener listener) {
        actionListener = listener;
    }

    /**
     * 保存阅读位置方法
     */
    public void saveReadPosition() {
        // Returns quietly when the static position is outside the catalog or the chapter's pages.
        // Otherwise it stores the chapter index, the page's first element index as text, and the
        // formatted progress.
        if (htmlIndex < 0 || pageIndex < 0 || BookCatalog.getInstance().getPages() == null || BookCatalog.getInstance().getPages().size() <= htmlIndex || BookCatalog.getInstance().getPages().get(htmlIndex).labels == null || BookCatalog.getInstance().getPages().get(htmlIndex).labels.size() <= pageIndex) {
            return;
        }
        String progressFormat = BookCatalog.getInstance().formatProgress(getContext(), htmlIndex, pageIndex);
        noteManager.saveReadPosition(getUid(), ReadActivity.bookId, htmlIndex, "" + BookCatalog.getInstance().getPages().get(htmlIndex).labels.get(pageIndex).startIndex, progressFormat);
    }

    /**
     * 添加或删除当前页的书签
     */
    public void createNote() {
        // Guards against an unloaded chapter or an out-of-range page, printing and swallowing any
        // lookup failure.
        List<LineSpan> list = null;
        List<PageElement> list2 = null;
        try {
            list = BookCatalog.getInstance().getPages().get(htmlIndex).getLabels(getContext());
            list2 = BookCatalog.getInstance().getPages().get(htmlIndex).getChapters(getContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (list == null || list.size() == 0 || list2 == null || list2.size() == 0 || pageIndex < 0 || pageIndex >= list.size()) {
            return;
        }
        // Set by hasPendingSelection, so a page that already holds bookmarks has them toggled here
        // rather than gaining another.
        if (StringUtil.isNotEmpty(pendingPids)) {
            noteManager.toggleBookmarks(getUid(), ReadActivity.bookId, htmlIndex, pendingPids);
            pendingPids = "";
            bookmarkPids = null;
            return;
        }
        int elementIndex = BookCatalog.getInstance().getPages().get(htmlIndex).labels.get(pageIndex).startIndex;
        int startOffset = BookCatalog.getInstance().getPages().get(htmlIndex).labels.get(pageIndex).startOffset;
        Bookmark rec = new Bookmark();
        rec.setBookId(ReadActivity.bookId);
        rec.setProgress(BookCatalog.getInstance().formatProgress(getContext(), htmlIndex, pageIndex));
        rec.key = BookCatalog.getInstance().getPages().get(htmlIndex).getKey();
        rec.chapterId = BookCatalog.getInstance().getPages().get(htmlIndex).baseUrl;
        rec.sectionId = BookCatalog.getInstance().getPages().get(htmlIndex).bookId;
        // 找到本页第一个有内容的元素
        for (; elementIndex < BookCatalog.getInstance().getPages().get(htmlIndex).chapters.size(); elementIndex++) {
            // Scans from the page's first element for the first non-blank text, image (kind 1) or
            // table (kind 2). Text previews take up to 50 characters from startOffset: a
            // 200-character text with offset 10 gives characters 10 to 59, and a 40-character one
            // gives 10 to 39.
            if (BookCatalog.getInstance().getPages().get(htmlIndex).getChapters(getContext()).get(elementIndex).kind == 0) {
                if (StringUtil.isNotEmpty(((TextElement) BookCatalog.getInstance().getPages().get(htmlIndex).getChapters(getContext()).get(elementIndex)).text.trim())) {
                    String markChapterName = ((TextElement) BookCatalog.getInstance().getPages().get(htmlIndex).getChapters(getContext()).get(elementIndex)).text;
                    if (markChapterName.length() > 50 + startOffset) {
                        rec.setContent(markChapterName.substring(startOffset, startOffset + 50));
                    } else {
                        rec.setContent(markChapterName.substring(startOffset, markChapterName.length()));
                    }
                    break;
                }
            } else if (BookCatalog.getInstance().getPages().get(htmlIndex).getChapters(getContext()).get(elementIndex).kind == 1) {
                rec.setContent("图片");
                break;
            } else if (BookCatalog.getInstance().getPages().get(htmlIndex).getChapters(getContext()).get(elementIndex).kind == 2) {
                rec.setContent("表格");
                break;
            }
        }
        rec.setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        // The pid is the source of the element where the scan stopped plus ":" plus startOffset,
        // the same form hasPendingSelection splits on ":".
        rec.setPid(BookCatalog.getInstance().getPages().get(htmlIndex).getChapters(getContext()).get(elementIndex).source + ":" + startOffset);
        rec.setHtmlIndex(htmlIndex);
        rec.setUid(getUid());
        // Each bookmark gets a fresh random id and starts with ReadAction.STATUS_NONE.
        rec.markId = UUID.randomUUID().toString();
        rec.syncStatus = ReadAction.STATUS_NONE;
        noteManager.saveBookmark(rec);
        // Forces the next hasPendingSelection to reload this chapter's entries, including the new
        // one.
        bookmarkPids = null;
    }

    public boolean hasPendingSelection() {
        List<LineSpan> list = null;
        List<PageElement> list2 = null;
        try {
            // Returns false when the chapter or page cannot be resolved. A lookup failure is
            // printed and treated the same way.
            list = BookCatalog.getInstance().getPages().get(htmlIndex).getLabels(getContext());
            list2 = BookCatalog.getInstance().getPages().get(htmlIndex).getChapters(getContext());

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (list == null || list.size() == 0 || list2 == null || list2.size() == 0 || pageIndex < 0 || pageIndex >= list.size()) {
            return false;
        }

        // Collects this page's bookmarks into pendingPids as a side effect, and returns early if
        // earlier matches are still pending. An entry counts when its pid and offset lie at or
        // after this page's start and before the next page's start. The last page of a chapter has
        // no upper bound. For example, with the next page starting at element t, offset 120,
        // "t:50" counts but "t:130" does not.
        if (StringUtil.isNotEmpty(pendingPids)) {
            return true;
        } else {
            // Loads the chapter's entries on first use after a chapter change or a new bookmark.
            if (bookmarkPids == null) {
                getBookMarkPids();
            }
            int elementIndexFirst = BookCatalog.getInstance().getPages().get(htmlIndex).labels.get(pageIndex).startIndex;
            // -1 marks the chapter's last page, which has no following start to bound the search.
            int elementIndexLast = -1;
            if (BookCatalog.getInstance().getPages().get(htmlIndex).labels.size() > pageIndex + 1) {
                elementIndexLast = BookCatalog.getInstance().getPages().get(htmlIndex).labels.get(pageIndex + 1).startIndex;
            }
            for (String pidInfo : bookmarkPids) {
                try {
                    String pid = pidInfo.split(":")[0];
                    // Each entry is split on ":" into pid and offset. A malformed entry throws
                    // inside the try and is skipped.
                    int offset = Integer.parseInt(pidInfo.split(":")[1]);
                    if (ActionCache.compareChapterIds(pid, BookCatalog.getInstance().getPages().get(htmlIndex).getChapters(getContext()).get(elementIndexFirst).source) == 0) {
                        if (offset >= BookCatalog.getInstance().getPages().get(htmlIndex).labels.get(pageIndex).startOffset) {
                            if (elementIndexLast == -1) {
                                // Matches are appended as "pid:offset;" so that the bookmark
                                // button can pass the whole list to toggleBookmarks.
                                pendingPids += pidInfo + ";";
                                continue;
                            }
                            if (ActionCache.compareChapterIds(pid, BookCatalog.getInstance().getPages().get(htmlIndex).getChapters(getContext()).get(elementIndexLast).source) < 0) {
                                pendingPids += pidInfo + ";";
                                continue;
                            }
                            if (ActionCache.compareChapterIds(pid, BookCatalog.getInstance().getPages().get(htmlIndex).getChapters(getContext()).get(elementIndexLast).source) == 0 && offset < BookCatalog.getInstance().getPages().get(htmlIndex).labels.get(pageIndex + 1).startOffset) {
                                pendingPids += pidInfo + ";";
                                continue;
                            }
                        }
                        continue;
                    }
                    // A pid past the first element's source counts without any offset test,
                    // bounded above in the same way as the first case.
                    if (ActionCache.compareChapterIds(pid, BookCatalog.getInstance().getPages().get(htmlIndex).getChapters(getContext()).get(elementIndexFirst).source) > 0) {
                        if (elementIndexLast == -1) {
                            // 本章最后一页的情况
                            pendingPids += pidInfo + ";";
                            continue;
                        }
                        if (ActionCache.compareChapterIds(pid, BookCatalog.getInstance().getPages().get(htmlIndex).getChapters(getContext()).get(elementIndexLast).source) < 0) {
                            pendingPids += pidInfo + ";";
                            continue;
                        }
                        if (ActionCache.compareChapterIds(pid, BookCatalog.getInstance().getPages().get(htmlIndex).getChapters(getContext()).get(elementIndexLast).source) == 0 && offset < BookCatalog.getInstance().getPages().get(htmlIndex).labels.get(pageIndex + 1).startOffset) {
                            pendingPids += pidInfo + ";";
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return StringUtil.isNotEmpty(pendingPids);
        }
    }

    public void getBookMarkPids() {
        // Reads the current user's bookmark entries for the current book and chapter.
        bookmarkPids = noteManager.getPidsByPage(getUid(), ReadActivity.bookId, htmlIndex);
    }

    /**
     * 设置章节索引
     */
    public void setHtmlIndex(int index) {
        // Negative indices become 0. For example, -1 stores 0.
        if (htmlIndex != index) {
            htmlIndex = index < 0 ? 0 : index;
        }

    }

    /**
     * 获取章节索引
     */
    public static int getHtmlIndex() {
        // Also clamps the stored value, so callers never see a negative chapter.
        htmlIndex = htmlIndex < 0 ? 0 : htmlIndex;
        return htmlIndex;
    }

    /**
     * 设置页面索引值
     */
    public void setPageIndex(int index) {
        // Repositions the three page slots. It does nothing while the host activity is finishing,
        // clamps a negative index to 0, and prints and swallows any failure. The slots'
        // ActionCache entries are loaded first, then the slots are moved, reusing rendered pages
        // where the new position matches a neighbour.
        try {
            if (((Activity) getContext()).isFinishing()) {
                return;
            }
            pageIndex = index < 0 ? 0 : index;

            // Skips the ActionCache loading and simply resets all three slots when the position is
            // negative.
            if (htmlIndex < 0 || pageIndex < 0) {
                // page status
                SelectionManager.clearAll();
                ReadPage.getInstance(1).recycle();
                ReadPage.getInstance(2).recycle();
                ReadPage.getInstance(3).recycle();
                ReadPage.getInstance(1).moveTo(getContext(), htmlIndex, pageIndex, null, null);
                ReadPage.getInstance(2).moveTo(getContext(), htmlIndex, pageIndex, null, null);
                ReadPage.getInstance(3).moveTo(getContext(), htmlIndex, pageIndex, null, null);
                return;
            }

            // label action status
            ActionCache.getInstance(2).loadChapter(getUid(), getHtmlIndex());

            // On a chapter's first page, the previous slot's marks come from the previous chapter;
            // otherwise it shares this chapter's. For example, page 0 of chapter 3 loads chapter
            // 2.
            if (pageIndex == 0) {
                ActionCache.getInstance(1).loadChapter(getUid(), getHtmlIndex() - 1);
            } else {
                ActionCache.getInstance(1).copyFrom(ActionCache.getInstance(2));
            }

            // On a chapter's last page, the next slot's marks come from the next chapter;
            // otherwise it copies this chapter's.
            if (pageIndex == BookCatalog.getInstance().getPages().get(htmlIndex).getLabels(getContext()).size() - 1) {
                ActionCache.getInstance(3).loadChapter(getUid(), getHtmlIndex() + 1);
            } else {
                ActionCache.getInstance(3).copyFrom(ActionCache.getInstance(2));
            }

            ReadPage headPage = ReadPage.getInstance(1);
            ReadPage centerPage = ReadPage.getInstance(2);
            ReadPage tailPage = ReadPage.getInstance(3);

            // One page back: the old centre's bitmap and text move to the tail and the old head's
            // move to the centre, each only when that slot's status is 1. Selections rotate the
            // same way, and only the new head is built from nothing.
            if (headPage.chapterIndex == htmlIndex && headPage.lineIndex == pageIndex) {// 位于之前页
                SelectionManager.setInstance(3, SelectionManager.getInstance(2));
                SelectionManager.setInstance(2, SelectionManager.getInstance(1));
                SelectionManager.resetInstance(1);
                tailPage.recycle();
                tailPage.moveTo(getContext(), htmlIndex, pageIndex, centerPage.status == 1 ? centerPage.bitmap : null, centerPage.status == 1 ? centerPage.getText() : null);
                centerPage.moveTo(getContext(), htmlIndex, pageIndex, headPage.status == 1 ? headPage.bitmap : null, headPage.status == 1 ? headPage.getText() : null);
                headPage.moveTo(getContext(), htmlIndex, pageIndex, null, null);
            } else if (centerPage.chapterIndex == htmlIndex && centerPage.lineIndex == pageIndex) {// 位于本页
                // Reaching the page already shown rebuilds all three slots and drops every
                // selection.
                SelectionManager.clearAll();
                headPage.recycle();
                centerPage.recycle();
                tailPage.recycle();
                headPage.moveTo(getContext(), htmlIndex, pageIndex, null, null);
                centerPage.moveTo(getContext(), htmlIndex, pageIndex, null, null);
                tailPage.moveTo(getContext(), htmlIndex, pageIndex, null, null);
            } else if (tailPage.chapterIndex == htmlIndex && tailPage.lineIndex == pageIndex) {// 位于下一页
                // One page forward, the mirror of the backward case: only the new tail is built
                // from nothing.
                SelectionManager.setInstance(1, SelectionManager.getInstance(2));
                SelectionManager.setInstance(2, SelectionManager.getInstance(3));
                SelectionManager.resetInstance(3);
                headPage.recycle();
                headPage.moveTo(getContext(), htmlIndex, pageIndex, centerPage.status == 1 ? centerPage.bitmap : null, centerPage.status == 1 ? centerPage.getText() : null);
                centerPage.moveTo(getContext(), htmlIndex, pageIndex, tailPage.status == 1 ? tailPage.bitmap : null, tailPage.status == 1 ? tailPage.getText() : null);
                tailPage.moveTo(getContext(), htmlIndex, pageIndex, null, null);
            } else if (tailPage.chapterIndex == htmlIndex && tailPage.lineIndex == pageIndex - 1 && pageIndex >= 1) {
                // 位于Tail_Page
                SelectionManager.setInstance(1, SelectionManager.getInstance(3));
                // Two pages forward: the old tail is now the page before the new one, so it moves
                // to the head slot with its selection, and the other two are rebuilt.
                SelectionManager.resetInstance(2);
                SelectionManager.resetInstance(3);
                headPage.recycle();
                centerPage.recycle();
                headPage.moveTo(getContext(), htmlIndex, pageIndex, tailPage.status == 1 ? tailPage.bitmap : null, tailPage.status == 1 ? tailPage.getText() : null);
                centerPage.moveTo(getContext(), htmlIndex, pageIndex, null, null);
                tailPage.moveTo(getContext(), htmlIndex, pageIndex, null, null);
            } else if (headPage.chapterIndex == htmlIndex && headPage.lineIndex == pageIndex + 1) {
                // 位于head_page
                SelectionManager.setInstance(3, SelectionManager.getInstance(1));
                // Two pages back: the old head is now the page after the new one, so it moves to
                // the tail slot, and the other two are rebuilt.
                SelectionManager.resetInstance(1);
                SelectionManager.resetInstance(2);
                tailPage.recycle();
                centerPage.recycle();
                tailPage.moveTo(getContext(), htmlIndex, pageIndex, headPage.status == 1 ? headPage.bitmap : null, headPage.status == 1 ? headPage.getText() : null);
                headPage.moveTo(getContext(), htmlIndex, pageIndex, null, null);
                centerPage.moveTo(getContext(), htmlIndex, pageIndex, null, null);
            }// 其他情况
            else {
                // Any other jump, such as a chapter change, discards everything and rebuilds all
                // three slots.
                SelectionManager.clearAll();
                headPage.recycle();
                centerPage.recycle();
                tailPage.recycle();
                headPage.moveTo(getContext(), htmlIndex, pageIndex, null, null);
                centerPage.moveTo(getContext(), htmlIndex, pageIndex, null, null);
                tailPage.moveTo(getContext(), htmlIndex, pageIndex, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取页面索引
     */
    public static int getPageIndex() {
        return pageIndex;
    }

    public void resetSelection() {
        // Rebuilds from storage: it recycles every page and selection and reloads this chapter's
        // marks into slot 2. That copy reaches slot 1 unless the page is the first of a later
        // chapter, and slot 3 unless it is the last page of a non-final chapter. In those cases
        // the neighbour keeps the other chapter's marks loaded by setPageIndex.
        ReadPage.recycleAll();
        SelectionManager.clearAll();
        ActionCache.getInstance(2).load(getUid());
        if (pageIndex != 0 || getHtmlIndex() <= 0) {
            ActionCache.getInstance(1).copyFrom(ActionCache.getInstance(2));
        }
        if (pageIndex != BookCatalog.getInstance().getPages().get(htmlIndex).getLabels(getContext()).size() - 1 || getHtmlIndex() >= BookCatalog.getInstance().getPages().size() - 1) {
            ActionCache.getInstance(3).copyFrom(ActionCache.getInstance(2));
        }
        // The centre slot is moved before its neighbours.
        ReadPage.getInstance(2).moveTo(getContext(), htmlIndex, pageIndex, null, null);
        ReadPage.getInstance(1).moveTo(getContext(), htmlIndex, pageIndex, null, null);
        ReadPage.getInstance(3).moveTo(getContext(), htmlIndex, pageIndex, null, null);
    }

    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 1506 steps the slide animation, 1517 shows the first-page toast, and 1518
            // opens the share popup at the bottom of the screen unless one is already showing.
            if (msg.what == 1506) {
                finishSlide();
            } else if (msg.what == 1517) {
                // 已经是第一页
                Toast.makeText(getContext(), "已经是第一页", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 1518) {
                // 已经是最后一页
                if (popupWindow != null && popupWindow.isShowing()) {
                    return;
                }
                popupWindow = new SharePopupWindow(getContext());
                popupWindow.showAtLocation(ReadView.this, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        }
    };

    /**
     * 结束滑动
     */
    public void finishSlide() {
        // Steps a released mode-1 slide by one eighth of the screen width per message until it
        // reaches the full width, then turns the page in the drag's direction. For example, width
        // 1080 (step 135) and offset -400 go -535, -670, -805, -940, -1075, then -1080, and the
        // next step calls turnToNext.
        int eigth_width = ReaderStyle.screenWidth / 8;
        if (slideOffset > 0 && slideOffset < ReaderStyle.screenWidth - eigth_width) {
            slideOffset += eigth_width;
        } else if (slideOffset < 0 && slideOffset > eigth_width - ReaderStyle.screenWidth) {
            slideOffset -= eigth_width;
        } else if (slideOffset >= ReaderStyle.screenWidth - eigth_width && slideOffset < ReaderStyle.screenWidth) {
            slideOffset = ReaderStyle.screenWidth;
        } else if (slideOffset <= eigth_width - ReaderStyle.screenWidth && slideOffset > -ReaderStyle.screenWidth) {
            slideOffset = -ReaderStyle.screenWidth;
        } else {
            // Drops any queued step, completes the turn, resets the offsets and releases the
            // bitmap references.
            uiHandler.removeMessages(1506);
            if (slideOffset > 0) {
                turnToPrev();
            } else {
                turnToNext();
            }
            slideOffset = 0;
            lastSlideOffset = 0;
            invalidate();
            currentBitmap = null;
            slideBitmap = null;
            return;
        }
        // Each step redraws and queues the next step at once through uiHandler.
        invalidate();
        uiHandler.removeMessages(1506);
        uiHandler.sendEmptyMessage(1506);
    }

    /**
     * 实现重写,计算滚动
     */
    @Override
    public void computeScroll() {
        // Polls the curl's scroller on every frame. It stops early once the scroller is within the
        // scaled slop of a negative target, or within 1 px of a positive one. For example, target
        // -1080 and scale 2 stops at currX -1060 or below. The turn then follows the same rules as
        // a DOWN during a curl.
        super.computeScroll();
        if (pageCurl.scroller.computeScrollOffset()) {
            if (pageCurl.scroller.getFinalX() < 0 && pageCurl.scroller.getFinalX() + touchSlop * ReaderStyle.scale >= pageCurl.scroller.getCurrX()
                    || pageCurl.scroller.getFinalX() > 0 && pageCurl.scroller.getFinalX() - 1 <= pageCurl.scroller.getCurrX()) {
                pageCurl.scroller.abortAnimation();
                animIdle = true;
                if (slideOffset > 0 && pageCurl.scroller.getFinalX() > 0) {
                    turnToPrev();
                } else if (slideOffset < 0 && pageCurl.scroller.getFinalX() < 0) {
                    turnToNext();
                }
                slideOffset = 0;
                lastSlideOffset = 0;
                postInvalidate();
            } else {
                // While the curl moves, its touch point tracks the scroller, with y nudged by
                // 0.01. animIdle is false so onDraw skips the static bitmap.
                animIdle = false;
                float x = pageCurl.scroller.getCurrX();
                float y = pageCurl.scroller.getCurrY();
                pageCurl.touchPoint.x = x;
                pageCurl.touchPoint.y = y + 0.01f;
                postInvalidate();
            }
        } else {
            // Marks the view idle once the scroller has finished.
            if (!animIdle) {
                animIdle = true;
            }
        }
    }

    /**
     * 检查是否可以翻到下一章
     */
    public boolean checkNextChapter() {
        // Returns false and tells the host when an unpurchased book sits on its chapter's last
        // page with a visible following chapter. For example, 5 pages with the reader on page 4
        // and chapter N+1 not hidden gives false. It also resets the slide state, like the
        // touch-path checks.
        if (!ReadActivity.isBuy && BookCatalog.getInstance().getPages().get(htmlIndex).labels.size() - 1 <= pageIndex && BookCatalog.getInstance().getPages().size() > htmlIndex + 1 && !BookCatalog.getInstance().getPages().get(htmlIndex + 1).hidden) {
            actionListener.onChapterBoundary(true);
            animIdle = true;
            slideOffset = 0;
            lastSlideOffset = 0;
            return false;
        }
        return true;
    }

    /**
     * 设置动画类型
     */
    public void setAnimType(int type) {
        // Read at each touch event, so the new mode applies from the next event onward.
        animType = type;
    }

    /**
     * 处理返回键
     */
    public boolean onBackPressed() {
        // Starts from true and takes backHandler.tryClose()'s answer when a handler is set. It is
        // forced to false when an open share popup was dismissed.
        boolean result = true;
        if (backHandler != null) {
            result = backHandler.tryClose();
        }
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            result = false;
        }
        return result;
    }

    private String getUid() {
        // Every stored mark, bookmark and reading position is keyed by this user id.
        return PageExtra.getUserId();
    }

    @Override
    public void onDownloadResult(final boolean success, final String key) {
        // The result is handled inside a Runnable passed to post, so it runs on the UI thread. It
        // builds the three slots' boundaries as "chapterIndex-source" keys: head start, centre
        // start, tail start and tail end. The tail end is the next page's first element, or the
        // chapter's last element. compareChapterIds places the downloaded key, built the same way
        // in handleTapTags, and only the slot whose range holds it is reloaded.
        post(new Runnable() {
            public void run() {
                int pStart;
                String pidStart = null;
                String pidCStart = null;
                int pEnd;
                String pidEnd = null;
                String pidCEnd;
                if (success) {
                    // check visible
                    try {
                        pStart = BookCatalog.getInstance().getPages().get(ReadPage.getInstance(1).chapterIndex).labels.get(ReadPage.getInstance(1).lineIndex).startIndex;
                        int item_Start = BookCatalog.getInstance().getPages().get(ReadPage.getInstance(2).chapterIndex).labels.get(ReadPage.getInstance(2).lineIndex).startIndex;
                        pEnd = BookCatalog.getInstance().getPages().get(ReadPage.getInstance(3).chapterIndex).labels.get(ReadPage.getInstance(3).lineIndex).startIndex;
                        int item_End;
                        if (BookCatalog.getInstance().getPages().get(ReadPage.getInstance(3).chapterIndex).labels.size() > ReadPage.getInstance(3).lineIndex + 1) {
                            item_End = BookCatalog.getInstance().getPages().get(ReadPage.getInstance(3).chapterIndex).labels.get(ReadPage.getInstance(3).lineIndex + 1).startIndex;
                        } else {
                            item_End = BookCatalog.getInstance().getPages().get(ReadPage.getInstance(3).chapterIndex).chapters.size() - 1;
                        }
                        pidStart = ReadPage.getInstance(1).chapterIndex + "-" + BookCatalog.getInstance().getPages().get(ReadPage.getInstance(1).chapterIndex).chapters.get(pStart).source;
                        pidCStart = ReadPage.getInstance(2).chapterIndex + "-" + BookCatalog.getInstance().getPages().get(ReadPage.getInstance(2).chapterIndex).chapters.get(item_Start).source;
                        pidEnd = ReadPage.getInstance(3).chapterIndex + "-" + BookCatalog.getInstance().getPages().get(ReadPage.getInstance(3).chapterIndex).chapters.get(pEnd).source;
                        pidCEnd = ReadPage.getInstance(3).chapterIndex + "-" + BookCatalog.getInstance().getPages().get(ReadPage.getInstance(3).chapterIndex).chapters.get(item_End).source;
                    } catch (Exception e) {
                        e.printStackTrace();
                        pidCEnd = null;
                    }
                    // If a lookup threw before the first three keys were built, nothing is
                    // reloaded.
                    if (StringUtil.isNotEmpty(pidStart) && StringUtil.isNotEmpty(pidCStart) && StringUtil.isNotEmpty(pidEnd)) {
                        if (ActionCache.compareChapterIds(key, pidStart) >= 0 && ActionCache.compareChapterIds(key, pidCStart) < 0) {
                            ReadPage.getInstance(1).reload(getContext());
                            invalidate();
                        } else if (ActionCache.compareChapterIds(key, pidCStart) >= 0 && ActionCache.compareChapterIds(key, pidEnd) < 0) {
                            ReadPage.getInstance(2).reload(getContext());
                            invalidate();
                        } else if (ActionCache.compareChapterIds(key, pidEnd) >= 0 && ActionCache.compareChapterIds(key, pidCEnd) < 0) {
                            ReadPage.getInstance(3).reload(getContext());
                            invalidate();
                        }
                    }

                } else {
                    // A failed download only shows a toast, and the image stays unloaded, so a
                    // later tap tries again.
                    Toast.makeText(getContext(), "图片获取失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
