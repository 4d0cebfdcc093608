/*
 * Keeps an ordered list of HitRegion boxes for the text on the current page and uses it for three
 * jobs: finger selection, drawing stored annotations, and mapping taps to annotations or embedded
 * page elements. Shared instances live in three static slots picked by an int type, and
 * getInstance() shares its slot with type 2. The selection is four public edge fields, -1 meaning
 * none, which selectAt and extendSelection set. drawHandles records handle boxes that
 * hitTestHandle later reads, and drawSelection and createNote walk the regions in list order from
 * the start corner to the end corner.
 */
package com.obdera.chinaacc.ebook.read.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.SparseArray;

import com.obdera.chinaacc.ebook.read.layout.ImageElement;
import com.obdera.chinaacc.ebook.read.layout.PageButtonElement;
import com.obdera.chinaacc.ebook.read.layout.PageElement;
import com.obdera.chinaacc.ebook.read.layout.Paragraph;
import com.obdera.chinaacc.ebook.read.layout.RecordElement;
import com.obdera.chinaacc.ebook.read.layout.TextElement;
import com.obdera.chinaacc.ebook.read.layout.VideoElement;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.read.view.ReadView;
import com.obdera.frame.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Manages item selection operation with finger
 */
public class SelectionManager {
    /**
     * Slot shared by getInstance() and the type 2 overloads. It is created on first request and
     * replaced by setInstance or resetInstance with type 2.
     */
    private static SelectionManager defaultInstance;
    /**
     * Slot for type 1. It stays null until getInstance(1), setInstance(1, ...) or resetInstance(1)
     * fills it.
     */
    private static SelectionManager instanceOne;
    /**
     * Slot for type 3, filled the same way as the type 1 slot.
     */
    private static SelectionManager instanceThree;
    /**
     * Touch areas of the start and end handles, recomputed by each drawHandles call that has a
     * selection and read by hitTestHandle. They start as empty rectangles, which Rect.contains
     * never matches, so hitTestHandle returns 0 until handles have been drawn once.
     */
    private Rect startHandleRect = new Rect();
    private Rect endHandleRect = new Rect();

    // Selection bitmap bounds (one single rectangle)
    public int selectionLeft = -1;
    /**
     * Each edge is copied from a region edge: left and top from the first selected region, right
     * and bottom from the last. hasSelection, drawSelection and drawHandles require all four to be
     * above 0, so an edge of exactly 0 counts as no selection just like -1.
     */
    public int selectionTop = -1;
    public int selectionRight = -1;
    public int selectionBottom = -1;

    /**
     * Set to false by every addItem and back to true only by clearAll. clearSelection does not
     * touch it.
     */
    private boolean empty = true; // fast access for checking emptiness of this collection

    // Items list
    private List<HitRegion> items;

    /**
     * Private, so instances come only from the static getInstance and resetInstance paths or from
     * whatever is passed to setInstance. Each new instance starts with an empty region list and no
     * selection.
     */
    private SelectionManager() {
        // Initialize items list
        items = new ArrayList<HitRegion>();
    }

    /**
     * Creates the default instance on first call and returns the same object afterwards; it is
     * also the object getInstance(2) returns.
     */
    public static SelectionManager getInstance() {
        if (null == defaultInstance) {
            defaultInstance = new SelectionManager();
        }

        return defaultInstance;
    }

    /**
     * Types 1, 2 and 3 each map to their own slot and create the instance on first use. Any other
     * type returns the default slot as it is, without creating it, so it yields null before the
     * first getInstance() or getInstance(2).
     */
    public static SelectionManager getInstance(int type) {
        SelectionManager result;

        switch (type) {
        case 1:
            if (instanceOne == null) {
                instanceOne = new SelectionManager();
            }
            result = instanceOne;

            break;

        case 2:
            if (defaultInstance == null) {
                defaultInstance = new SelectionManager();
            }
            result = defaultInstance;

            break;

        case 3:
            if (instanceThree == null) {
                instanceThree = new SelectionManager();
            }
            result = instanceThree;

            break;

        default:
            result = defaultInstance;

            break;
        }

        return result;
    }

    /**
     * Replaces the slot for types 1 to 3 with the given object, and other types are ignored.
     * Passing null empties the slot, so the next getInstance(type) builds a fresh instance.
     */
    public static void setInstance(int type, SelectionManager manager) {
        switch (type) {
        case 1:
            instanceOne = manager;
            break;

        case 2:
            defaultInstance = manager;
            break;

        case 3:
            instanceThree = manager;
            break;

        default:
            break;
        }
    }

    /**
     * Swaps in a brand-new instance with no regions and no selection. Callers still holding the
     * old object keep using its data, but getInstance no longer reaches it.
     */
    public static void resetInstance(int type) {

        switch (type) {
        case 1:
            instanceOne = new SelectionManager();
            break;

        case 2:
            defaultInstance = new SelectionManager();
            break;

        case 3:
            instanceThree = new SelectionManager();
            break;

        default:
            break;
        }
    }

    /**
     * Empties the region lists of whichever of the three slots exist and marks them empty. Their
     * selection edges and handle boxes are left as they were, so a selection can outlive the
     * regions it came from. Slots that are still null stay null.
     */
    public static void clearAll() {
        if (null != defaultInstance) {
            if (defaultInstance.items != null) {
                defaultInstance.items.clear();
            } else {
                defaultInstance.items = new ArrayList<HitRegion>();
            }

            defaultInstance.empty = true;
        }

        if (null != instanceOne) {
            if (instanceOne.items != null) {
                instanceOne.items.clear();
            } else {
                instanceOne.items = new ArrayList<HitRegion>();
            }

            instanceOne.empty = true;
        }

        if (null != instanceThree) {
            if (instanceThree.items != null) {
                instanceThree.items.clear();
            } else {
                instanceThree.items = new ArrayList<HitRegion>();
            }

            instanceThree.empty = true;
        }
    }

    /**
     * Adds new item to collection
     *
     * @param item
     *            new {@link HitRegion} item
     */
    public void addItem(HitRegion item) {
        // Regions are kept in call order with no null or duplicate check. drawSelection,
        // createNote and placeHandle rely on that order when they scan forward or look at nearby
        // indexes.
        empty = false;
        this.items.add(item);
    }

    /**
     * Selects the line of items at the required {@code y}
     *
     * @param x
     *            horizontal position, not used
     * @param y
     *            vertical position to select the line at
     */
    public void selectAt(int x, int y) {
        // Works by whole line rather than by word. A region belongs to the line at y when y lies
        // strictly between its top minus half a line height and its bottom plus half. The first
        // such region gives left, top and bottom, and the last gives right; a left of 0 here means
        // nothing has matched yet. Example with line height 40: regions spanning x 10-50, 50-90
        // and 90-130 at y 100-130 all match y 115, so the selection becomes 10, 100, 130, 130.
        Rect intersectedRect = new Rect(0, 0, 0, 0);
        // Right edge of the most recent region that matched y; it stays 0 while none has.
        int highestValue = 0;

        for (int i = 0; i < items.size(); i++) {
            if ((items.get(i).bounds.top - (ReaderStyle.getLineHeight() / 2) < y)
                    && ((items.get(i).bounds.bottom + (ReaderStyle.getLineHeight() / 2)) > y)) {
                if (intersectedRect.left == 0) {
                    intersectedRect.left = items.get(i).bounds.left;
                    intersectedRect.top = items.get(i).bounds.top;
                    intersectedRect.bottom = items.get(i).bounds.bottom;
                }

                highestValue = items.get(i).bounds.right;
            } else if (((items.get(i).bounds.bottom + (ReaderStyle.getLineHeight() / 2)) > y)
                    && (highestValue != 0)) {
                // A region below the matched line, reached after matches began, copies the right
                // edge seen so far into the result. A later match only moves highestValue again
                // until another such region copies it.
                intersectedRect.right = highestValue;
            }
        }

        // If no region was near y, the previous selection stays untouched. If the matching line
        // ran to the last region, nothing after it set the right edge, so the last match's right
        // is used.
        if (intersectedRect.left != 0) {
            if (intersectedRect.right == 0) {
                intersectedRect.right = highestValue;
            }

            selectionLeft = intersectedRect.left;
            selectionTop = intersectedRect.top;
            selectionRight = intersectedRect.right;
            selectionBottom = intersectedRect.bottom;
        }
    }

    /**
     * Drags one end of the selection to x, y: side 1 moves the start corner and any other value
     * moves the end corner. If a region on the line near y spans x horizontally, that region alone
     * decides. Otherwise the whole line, found as in selectAt, is used, snapping the start to the
     * line's first region or the end to its last. Either way, a move that would put the start
     * after the end, or the end before the start, leaves the selection unchanged.
     */
    public void extendSelection(int side, int x, int y) {
        Rect intersectedRect = new Rect(0, 0, 0, 0);
        int highestValue = 0;

        for (int i = 0; i < items.size(); i++) {
            if ((items.get(i).bounds.top - (ReaderStyle.getLineHeight() / 2) < y)
                    && ((items.get(i).bounds.bottom + (ReaderStyle.getLineHeight() / 2)) > y)) {
                // This is the region under the finger. Returning right after handling it discards
                // the line-wide values gathered below.
                if ((items.get(i).bounds.left <= x) &&
                        (items.get(i).bounds.right >= x)) {
                    if (side == 1) {
                        // The start may not pass the end. A region on a lower line is refused, and
                        // so is one on the end's line that ends further right. Example: with
                        // selectionBottom 130 and selectionRight 90, a region at bottom 130 and
                        // right 130 is refused, while one at bottom 130 and right 90 is accepted.
                        if ((items.get(i).bounds.bottom > selectionBottom) ||
                                ((items.get(i).bounds.bottom == selectionBottom) && (items.get(i).bounds.right > selectionRight))) {
                            return;
                        } else {
                            selectionLeft = items.get(i).bounds.left;
                            selectionTop = items.get(i).bounds.top;

                            return;
                        }
                    } else {
                        // Mirror rule for the end. A region on a higher line is refused, and so is
                        // one on the start's line that starts further left.
                        if ((items.get(i).bounds.top < selectionTop) ||
                                ((items.get(i).bounds.top == selectionTop) && (items.get(i).bounds.left < selectionLeft))) {
                            return;
                        } else {
                            selectionRight = items.get(i).bounds.right;
                            selectionBottom = items.get(i).bounds.bottom;

                            return;
                        }
                    }
                }

                // Same line-wide collection as selectAt. It takes effect only when no region on
                // the line spans x, for example when the finger is in a margin or a gap between
                // regions.
                if (intersectedRect.left == 0) {
                    intersectedRect.left = items.get(i).bounds.left;
                    intersectedRect.top = items.get(i).bounds.top;
                    intersectedRect.bottom = items.get(i).bounds.bottom;
                }

                highestValue = items.get(i).bounds.right;
            } else if (((items.get(i).bounds.bottom + (ReaderStyle.getLineHeight() / 2)) > y)
                    && (highestValue != 0)) {
                intersectedRect.right = highestValue;
            }
        }

        if (intersectedRect.left != 0) {
            if (intersectedRect.right == 0) {
                intersectedRect.right = highestValue;
            }

            // The start snaps to the line's first region only if that line is not below the end's
            // line. The end snaps to the line's last region only if that line is not above the
            // start's line.
            if (side == 1) {
                if (intersectedRect.bottom <= selectionBottom) {
                    selectionLeft = intersectedRect.left;
                    selectionTop = intersectedRect.top;
                }
            } else {
                if (intersectedRect.top >= selectionTop) {
                    selectionRight = intersectedRect.right;
                    selectionBottom = intersectedRect.bottom;
                }
            }
        }
    }

    /**
     * Paints stored annotations from the ids on each region, in layers so that later ones sit on
     * top. The layers are: a filled highlight for commentId, a tiled wave bitmap under regions
     * with markId, an accent-coloured line for noteId, a divider-coloured line further down for
     * questionId, and finally the note and question marker bitmaps. Nothing is drawn while
     * ReadActivity.waveLineBitmap is null.
     */
    public void drawDecorations(Canvas canvas) {
        synchronized (this) {
            if (ReadActivity.waveLineBitmap != null) {
                Rect src = new Rect(0, 0, ReadActivity.waveLineBitmap.getWidth(),
                        ReadActivity.waveLineBitmap.getHeight());

                int topMargin = ReaderStyle.getFontSize() / 20;
                int lineTop = topMargin + (int) (5.0f * ReaderStyle.scale);
                int waveTop = topMargin + (int) (9 * ReaderStyle.scale);
                // Marker boxes use 90% of the bitmap width and half its height. A marker drawn at
                // its underline minus this half height is centred vertically on that underline. A
                // marker drawn at the region's right edge minus this width lets the last tenth of
                // the bitmap hang past that edge.
                int noteWidth = ReadActivity.notePointBitmap.getWidth() * 9 / 10;
                int noteHeight = ReadActivity.notePointBitmap.getHeight() / 2;
                int questionWidth = ReadActivity.questionPointBitmap.getWidth() * 9 / 10;
                int questionHeight = ReadActivity.questionPointBitmap.getHeight() / 2;

                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).commentId != null) {
                        canvas.drawRect(items.get(i).bounds,
                                ReaderStyle.getHighlightPaint());
                    }
                }

                // Tiles the wave bitmap left to right across each marked region. src.left carries
                // over between regions, so consecutive marked regions continue the pattern instead
                // of restarting it; an unmarked region resets it to 0. Example with a 30 px bitmap
                // and a 70 px region starting at src.left 0: two full 30 px tiles, then a 10 px
                // slice, leaving src.left at 10 for the next region.
                for (int i = 0; i < items.size(); i++) {
                    // Each region starts with the slice running to the bitmap's right edge, which
                    // undoes the shortening done for a previous final partial tile.
                    src.right = ReadActivity.waveLineBitmap.getWidth();

                    if (items.get(i).markId != null) {
                        Rect dest = new Rect(items.get(i).bounds);
                        // The wave strip starts topMargin below the text and is exactly as tall as
                        // the bitmap, so the bitmap is not stretched vertically.
                        dest.top = dest.bottom + topMargin;
                        dest.bottom = dest.bottom + topMargin
                                + src.bottom;

                        // tile the wave bitmap along the item, continuing where the previous item stopped
                        while (dest.left < dest.right) {
                            // The room left in the region is narrower than the rest of the bitmap.
                            // Only that much is drawn, and src.left remembers where the slice
                            // stopped.
                            if ((src.right - src.left) > (dest.right - dest.left)) {
                                src.right = src.left + (dest.right
                                        - dest.left);
                                canvas.drawBitmap(ReadActivity.waveLineBitmap, src,
                                        dest, null);

                                src.left = src.left + (dest.right
                                        - dest.left);

                                break;
                            } else {
                                // Narrows dest to the slice width for this draw so the bitmap is
                                // drawn unscaled. It then restores the region's right edge and
                                // moves past the drawn tile.
                                dest.right = dest.left + src.right
                                        - src.left;
                                canvas.drawBitmap(ReadActivity.waveLineBitmap, src, dest,
                                        null);
                                dest.right = items.get(i).bounds.right;
                                dest.left += src.right - src.left;
                                src.left = 0;

                                continue;
                            }
                        }
                    } else {
                        src.left = 0;
                    }
                }

                for (int i = 0; i < items.size(); i++) {
                    // The note underline is drawn at the same offset on which the note marker is
                    // centred.
                    if (items.get(i).noteId != null) {
                        canvas.drawLine(items.get(i).bounds.left,
                                items.get(i).bounds.bottom + lineTop,
                                items.get(i).bounds.right,
                                items.get(i).bounds.bottom + lineTop,
                                ReaderStyle.getAccentPaint());
                    }
                }

                for (int i = 0; i < items.size(); i++) {
                    // The question underline sits waveTop below the text. waveTop is never smaller
                    // than lineTop, so this line is never above the note line and both can show
                    // under one region.
                    if (items.get(i).questionId != null) {
                        canvas.drawLine(items.get(i).bounds.left,
                                items.get(i).bounds.bottom + waveTop,
                                items.get(i).bounds.right,
                                items.get(i).bounds.bottom + waveTop,
                                ReaderStyle.getDividerPaint());
                    }
                }

                // Markers are drawn only on regions flagged as the end of a note or question.
                // placeHandle first tries to place the marker beside a marker of the other kind on
                // the same line and stores that box on the region. Otherwise, unless the region is
                // flagged markShifted, the default box is stored and drawn. Stored noteMarkRect
                // and questionMarkRect values stay on the regions and are what later placeHandle
                // and hitTest calls compare against.
                for (int i = 0; i < items.size(); i++) {
                    if ((items.get(i).noteId != null)
                            && (items.get(i).atNoteEnd == true)) {
                        if (placeHandle(i, noteWidth, 4)) {
                            canvas.drawBitmap(ReadActivity.notePointBitmap,
                                    items.get(i).noteMarkRect.left,
                                    items.get(i).noteMarkRect.top,
                                    null);
                        } else if (items.get(i).markShifted == false) {
                            // The default box ends at the region's right edge and runs from half a
                            // bitmap above the note line down to the line. It is the reduced box
                            // from the sizes above, not the full bitmap.
                            items.get(i).noteMarkRect = new Rect(items.get(i).bounds.right - noteWidth,
                                    items.get(i).bounds.bottom + lineTop
                                            - noteHeight,
                                    (items.get(i).bounds.right - noteWidth)
                                            + noteWidth,
                                    (items.get(i).bounds.bottom + lineTop
                                            - noteHeight) + noteHeight);

                            canvas.drawBitmap(ReadActivity.notePointBitmap,
                                    items.get(i).bounds.right - noteWidth,
                                    items.get(i).bounds.bottom + lineTop
                                            - noteHeight,
                                    null);
                        }
                    }

                    if ((items.get(i).questionId != null)
                            && (items.get(i).atQuestionEnd == true)) {
                        if (placeHandle(i, questionWidth, 8)) {
                            canvas.drawBitmap(ReadActivity.questionPointBitmap,
                                    items.get(i).questionMarkRect.left,
                                    items.get(i).questionMarkRect.top,
                                    null);
                        } else if (items.get(i).markShifted == false) {
                            // Same default box for the question marker, centred on the lower
                            // question line.
                            items.get(i).questionMarkRect = new Rect(items.get(i).bounds.right - questionWidth,
                                    items.get(i).bounds.bottom + waveTop
                                            - questionHeight,
                                    (items.get(i).bounds.right - questionWidth)
                                            + questionWidth,
                                    (items.get(i).bounds.bottom + waveTop
                                            - questionHeight) + questionHeight);
                            canvas.drawBitmap(ReadActivity.questionPointBitmap,
                                    items.get(i).bounds.right - questionWidth,
                                    items.get(i).bounds.bottom + waveTop
                                            - questionHeight,
                                    null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks for a marker of the other kind among regions from itemIndex - 3 up to, but not
     * including, itemIndex + 3 or the list end. If one sits on the same line near this region, it
     * stores a shifted marker box for this region and flags the other region markShifted. As the
     * callers pass them, handleType 8 places a question marker beside a note marker and 4 places a
     * note marker beside a question marker. Returns true only when a box was stored.
     */
    private boolean placeHandle(int itemIndex, int handleBoxWidth, int handleType) {
        boolean isHendleSet = false;
        int last = items.size();
        // End is exclusive. Example: with 10 regions and itemIndex 8, end is 10 and the scan
        // covers indexes 5 to 9; with itemIndex 2 it covers 0 to 4.
        int end = (itemIndex < (items.size() - 3))
                ? (itemIndex + 3) : last;

        for (int i = (itemIndex >= 3)
                ? (itemIndex - 3) : 0; i < end; i++) {
            HitRegion item = items.get(i);

            if (item == null) {
                continue;
            }

            int curItemLeft = items.get(itemIndex).bounds.left;
            int curItemBottom = items.get(itemIndex).bounds.bottom;

            // A neighbour qualifies only on the same line (equal bottom) and when its left edge is
            // within one marker width of this region's left edge. The scanned range includes
            // itemIndex itself, so the region can pair with its own marker of the other kind.
            if ((item.noteMarkRect != null) && (handleType == 8)) {
                if ((item.bounds.bottom == curItemBottom)
                        && (Math.abs(item.bounds.left - curItemLeft) < item.noteMarkRect.width())) {
                    // Choosing the side: near the left margin (less than two marker widths away),
                    // the new box goes just right of the existing one. Near the right margin (less
                    // than one width of room), it moves one box width to the left. Otherwise it
                    // moves one box width to the right. Example: note box 20-47, side margin 10,
                    // width 27 gives 20 - 10 = 10 < 54, so the question box starts at 47.
                    if ((item.noteMarkRect.left - ReaderStyle.getSideMargin()) < (item.noteMarkRect.width() * 2)) {
                        items.get(itemIndex).questionMarkRect = new Rect(item.noteMarkRect.right,
                                item.noteMarkRect.top,
                                item.noteMarkRect.right + handleBoxWidth,
                                item.noteMarkRect.bottom);
                        // Flags the region holding the existing marker. drawDecorations then skips
                        // that region's default placement whenever its own placeHandle call finds
                        // nothing.
                        items.get(i).markShifted = true;

                        return true;
                    } else if ((ReaderStyle.screenWidth - item.noteMarkRect.right - ReaderStyle.getSideMargin()) < (item.noteMarkRect.width())) {
                        items.get(itemIndex).questionMarkRect = new Rect(item.noteMarkRect.left - handleBoxWidth,
                                item.noteMarkRect.top,
                                item.noteMarkRect.right - handleBoxWidth,
                                item.noteMarkRect.bottom);
                        items.get(i).markShifted = true;

                        return true;
                    } else {
                        items.get(itemIndex).questionMarkRect = new Rect(item.noteMarkRect.left + handleBoxWidth,
                                item.noteMarkRect.top,
                                item.noteMarkRect.right + handleBoxWidth,
                                item.noteMarkRect.bottom);
                        items.get(i).markShifted = true;

                        return true;
                    }
                }
            } else if ((item.questionMarkRect != null) && (handleType == 4)) {
                if ((item.bounds.bottom == curItemBottom)
                        && (Math.abs(item.bounds.left - curItemLeft) < item.questionMarkRect.width())) {
                    if ((item.questionMarkRect.left - ReaderStyle.getSideMargin()) < (item.questionMarkRect.width() * 2)) {
                        items.get(itemIndex).noteMarkRect = new Rect(item.questionMarkRect.right,
                                item.questionMarkRect.top,
                                item.questionMarkRect.right + handleBoxWidth,
                                item.questionMarkRect.bottom);
                        items.get(i).markShifted = true;

                        return true;
                    } else if ((ReaderStyle.screenWidth - item.questionMarkRect.right - ReaderStyle.getSideMargin()) < (item.questionMarkRect.width())) {
                        items.get(itemIndex).noteMarkRect = new Rect(item.questionMarkRect.left - handleBoxWidth,
                                item.questionMarkRect.top,
                                item.questionMarkRect.right - handleBoxWidth,
                                item.questionMarkRect.bottom);
                        items.get(i).markShifted = true;

                        return true;
                    } else {
                        items.get(itemIndex).noteMarkRect = new Rect(item.questionMarkRect.left + handleBoxWidth,
                                item.questionMarkRect.top,
                                item.questionMarkRect.right + handleBoxWidth,
                                item.questionMarkRect.bottom);
                        items.get(i).markShifted = true;

                        return true;
                    }
                }
            }
        }

        // Never changed above, so reaching this line means no box was stored.
        return isHendleSet;
    }

    /**
     * Draws elements to {@link Canvas} present current selection
     *
     * @param canvas
     *            {@link Canvas} to draw on
     */
    public void drawSelection(Canvas canvas) {
        // Painting starts at the first region whose box contains the start corner and stops after
        // the region containing (right - 1, bottom - 1). The minus one is needed because
        // Rect.contains excludes the right and bottom edges, which is where selectionRight and
        // selectionBottom were copied from. If no region holds the start, nothing is painted; if
        // none holds the end, painting runs to the last region.
        if ((selectionLeft > 0) && (selectionTop > 0) && (selectionRight > 0) &&
                (selectionBottom > 0)) {
            boolean doPaint = false;

            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).bounds.contains(selectionLeft,
                        selectionTop)) {
                    doPaint = true;
                }

                if (doPaint) {
                    canvas.drawRect(items.get(i).bounds, ReaderStyle.getHintPaint());
                }

                if (items.get(i).bounds.contains(selectionRight - 1,
                        selectionBottom - 1)) {
                    break;
                }
            }
        }
    }

    /**
     * Paints every region whose labelId equals selectedIds[1]. The array therefore needs at least
     * two entries and every region a non-null labelId; element 0 is not read here.
     */
    public void highlightByKey(Canvas canvas, String[] selectedIds) {
        for (HitRegion item : items) {
            if (item.labelId.equals(selectedIds[1])) {
                canvas.drawRect(item.bounds, ReaderStyle.getHintPaint());
            }
        }
    }

    public void drawHandles(Canvas canvas, Bitmap handleLeft,
            Bitmap handleRight) {
        if ((selectionLeft > 0) && (selectionTop > 0) && (selectionRight > 0) &&
                (selectionBottom > 0)) {
            // The start handle is centred on the start x and sits above the top edge. The end
            // handle is centred on the end x and hangs below the bottom edge.
            canvas.drawBitmap(handleLeft,
                    selectionLeft - (handleLeft.getWidth() / 2),
                    selectionTop - (handleLeft.getHeight()),
                    null);

            canvas.drawBitmap(handleRight,
                    selectionRight - (handleRight.getWidth() / 2),
                    selectionBottom,
                    null);

            // Stores the same boxes for hitTestHandle. Example: a 40 x 60 start handle with the
            // selection starting at (100, 200) gives a touch box from (80, 140) to (120, 200).
            startHandleRect = new Rect(selectionLeft -
                    (handleLeft.getWidth() / 2),
                    selectionTop - handleLeft.getHeight(),
                    selectionLeft +
                    (handleLeft.getWidth() / 2),
                    selectionTop);

            endHandleRect = new Rect(selectionRight -
                    (handleRight.getWidth() / 2),
                    selectionBottom,
                    selectionRight +
                    (handleRight.getWidth() / 2),
                    selectionBottom + handleRight.getHeight());

            // Handles are drawn first and the selection fill second, so one drawHandles call also
            // paints the selection.
            drawSelection(canvas);
        }
    }

    /**
     * Same test the drawing methods use. Any edge of 0 or below, including the -1 set by
     * clearSelection, means no selection.
     */
    public boolean hasSelection() {
        return ((selectionLeft > 0) && (selectionTop > 0) && (selectionRight > 0) &&
                (selectionBottom > 0));
    }

    /**
     * Returns 1 for the start handle and 2 for the end handle. It returns 3 when y lies strictly
     * between the start handle's top and the end handle's bottom, whatever x is, and 0 otherwise.
     * Checks run in that order, so a point inside both handle boxes reports 1.
     */
    public int hitTestHandle(int x, int y) {
        int ret = 0;

        if (startHandleRect.contains(x, y)) {
            ret = 1;
        } else if (endHandleRect.contains(x, y)) {
            ret = 2;
        } else if ((y > startHandleRect.top) && (y < endHandleRect.bottom)) {
            ret = 3;
        }

        return ret;
    }

    /**
     * Clears current selection
     */
    public void clearSelection() {
        // Only the edges are reset. The regions, the empty flag and the handle boxes are kept, and
        // the handle boxes keep matching in hitTestHandle until a drawHandles call with a
        // selection replaces them.
        selectionLeft = -1;
        selectionTop = -1;
        selectionRight = -1;
        selectionBottom = -1;
    }

    /**
     * IS this collection is empty
     *
     * @return returns {@code true} if there are no elements added to this
     *         collection or {@code clearAll} has been called since, otherwise -
     *         {@code false}
     */
    public boolean isEmpty() {
        return empty;
    }

    /**
     * Turns the current selection into a ReadAction, or returns null when no region contains the
     * start corner or none contains the end corner. Chapter details come from the chapter at
     * ReadView.getHtmlIndex(). The start and end label/offset pairs come from the regions at the
     * two corners, widened to take in values those regions already carry. signContent is the text
     * between the two ends, read back from the chapter's page elements.
     */
    public ReadAction createNote(String noteTag, int selectionType) {
        ReadAction action = new ReadAction();
        action.oid = UUID.randomUUID().toString();
        ChapterContent content = BookCatalog.getInstance().getPages().get
                (ReadView.getHtmlIndex());
        action.chapterName = content.htmlDir;

        action.chapterId = content.baseUrl;
        action.sid = content.getKey();

        // sectionId gets the chapter's bookId only when its pageCount is 0 and is empty otherwise.
        if (content.pageCount == 0) {

            action.sectionId = content.bookId;
        } else {
            action.sectionId = "";
        }

        action.pieceId = content.getKey();
        // Stamped with the current time in the default time zone, using the "yyyy-MM-dd HH:mm"
        // pattern.
        action.date = new SimpleDateFormat("yyyy-MM-dd HH:mm")
                .format(new Date());

        action.bookId = ReadActivity.bookId;
        action.bookName = ReadActivity.bookName;
        action.userId = noteTag;
        action.position = "";
        // deleteOid collects, joined by ';', the distinct values getTextAt returns for regions
        // from start to end, plus the neighbours checked at the two ends. Duplicates are detected
        // by substring search of the joined text, so a value already contained in an earlier one
        // is not added.
        action.deleteOid = "";

        String firstIndex = null;
        String secondIndex = null;
        // True from the start region onwards; it marks regions inside the selection, as in
        // drawSelection.
        boolean doPaint = false;

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).bounds.contains(selectionLeft,
                    selectionTop)) {
                firstIndex = items.get(i).labelId + ":" +
                        items.get(i).offset;
                action.startLabel = items.get(i).labelId;
                action.startOffSet = items.get(i).offset;

                String note = items.get(i).getTextAt(selectionType);

                // When the start region returns no value, the value of the region before it is
                // used instead.
                if ((note == null) && (i > 0)) {
                    note = items.get(i - 1).getTextAt
                            (selectionType);
                }

                // A found value is decoded with ReadPositionCodec, and its part before ';' is read
                // as label:offset to replace the start. If decoding or parsing throws, the start
                // stays at the region's own label and offset. Example: a decoded value
                // "p2-0-1:4;p2-1-0:9" makes the start label p2-0-1 with offset 4.
                if ((note != null) && (action.deleteOid.contains(note) == false)) {
                    action.deleteOid += (action.deleteOid.length() == 0)
                            ? "" : ";";
                    action.deleteOid += note;

                    try {
                        note = new ReadPositionCodec().decode(note);
                        String indexStr = note.split(";")[0];
                        String[] indexArr = indexStr.split(":");
                        firstIndex = indexArr[0] + ":" +
                                indexArr[1];
                        action.startLabel = indexArr[0];
                        action.startOffSet = Integer.parseInt(indexArr[1]);
                    } catch (Exception ig) {
                        // keep the position taken from the item
                    }
                }

                doPaint = true;
            }

            if (doPaint) {
                String note = items.get(i).getTextAt(selectionType);

                if ((note != null) && (action.deleteOid.contains(note) == false)) {
                    action.deleteOid += (action.deleteOid.length() == 0)
                            ? "" : ";";
                    action.deleteOid += note;

                }
            }

            // The end corner is tested with right - 1 and bottom - 1 because Rect.contains
            // excludes the right and bottom edges these fields were copied from. Reaching this
            // region ends the scan.
            if (items.get(i).bounds.contains(selectionRight - 1,
                    selectionBottom - 1)) {
                secondIndex = items.get(i).labelId + ":" +
                        items.get(i).offset;
                action.endLabel = items.get(i).labelId;
                action.endOffSet = items.get(i).offset;

                String note = items.get(i).getTextAt(selectionType);

                // Here the next region is tried when the end region returns no value. The part
                // after ';' of the decoded value then replaces the end. Example: a decoded
                // "p2-0-1:4;p2-1-0:9" gives end label p2-1-0 with offset 9.
                if ((note == null) && (i + 1 < items.size())) {
                    note = items.get(i + 1).getTextAt
                            (selectionType);
                }

                if (note != null) {
                    if ((action.deleteOid.contains(note) == false)) {
                        action.deleteOid += (action.deleteOid.length() == 0)
                                ? "" : ";";
                        action.deleteOid += note;

                    }

                    try {
                        note = new ReadPositionCodec().decode(note);
                        String indexStr = note.split(";")[1];
                        String[] indexArr = indexStr.split(":");
                        secondIndex = indexArr[0] + ":" +
                                indexArr[1];
                        action.endLabel = indexArr[0];
                        action.endOffSet = Integer.parseInt(indexArr[1]);
                    } catch (Exception ig) {
                        // keep the position taken from the item
                    }
                }

                break;
            }
        }

        // Rebuilds the selected text from the chapter's page elements rather than from the
        // regions. It takes the start label's text from startOffSet onward, every text whose label
        // falls strictly between, and the end label's text up to and including endOffSet. When
        // start and end labels are the same, only characters startOffSet through endOffSet are
        // taken. Example: text "abcdefgh" under one label with offsets 2 and 4 gives "cde".
        String selectStr = "";
        List<PageElement> elements = BookCatalog.getInstance().getPages
                ().get(ReadView.getHtmlIndex()).chapters;
        boolean isInRange = false;

        for (int i = 0; i < elements.size(); ++i) {

            // Elements of kind 2 are read as Paragraphs. Their line segments either carry child
            // elements, each labelled by its own source, or carry text directly and are labelled
            // by paragraph source, line index and segment index.
            if (elements.get(i).kind == 2) {
                Paragraph paraEle = (Paragraph) elements.get
                        (i);

                try {
                    for (int j = 0; j < paraEle.lines.size(); ++j) {

                        for (int l = 0; l < paraEle.lines.get(j).segments.size(); ++l) {
                            if ((null != paraEle.lines.get(j).segments.get(l).children)
                                    && paraEle.lines.get(j).segments.get(l).children.size() >
                                    0) {

                                // 段的片段(跨段)
                                for (int m = 0; m < paraEle.lines.get(j).segments.get(l).children.size(); ++m) {
                                    // Each child is labelled by its own source, and only children
                                    // of kind 0 are read as TextElement text.
                                    String idx = paraEle.lines.get(j).segments.get(l).children.get
                                            (m).source;
                                    if (action.startLabel.equals(idx)) {

                                        if ((paraEle.lines.get(j).segments.get(l).children.get
                                                (m).kind) == 0) {
                                            int length = ((TextElement) paraEle.lines.get(j).segments.get(l).children.get
                                                    (m)).text.length();
                                            if (action.startOffSet <= 20) {
                                                ((TextElement) paraEle.lines.get(j).segments.get(l).children.get
                                                        (m)).text.substring(0,
                                                        action.startOffSet);
                                            } else {

                                                ((TextElement) paraEle.lines.get(j).segments.get(l).children.get
                                                        (m)).text.substring(action.startOffSet - 20,
                                                        action.startOffSet);
                                            }

                                            if (!action.startLabel.equals(action.endLabel)) {

                                                selectStr = ((TextElement) paraEle.lines.get(j).segments.get(l).children.get
                                                        (m)).text.substring(action.startOffSet,
                                                        length);
                                            }
                                            // From here every following text is appended until the
                                            // end label is met.
                                            isInRange = true;

                                        }
                                    }

                                    if (isInRange) {
                                        if (!action.endLabel.equals(idx)
                                                && !idx.equals(action.startLabel)) {

                                            if ((paraEle.lines.get(j).segments.get(l).children.get
                                                    (m).kind) == 0) {
                                                selectStr += ((TextElement) paraEle.lines.get(j).segments.get(l).children.get
                                                        (m)).text;

                                            }

                                        }
                                    }
                                    if (action.endLabel.equals(idx)) {

                                        if ((paraEle.lines.get(j).segments.get(l).children.get
                                                (m).kind) == 0) {
                                            int length = ((TextElement) paraEle.lines.get(j).segments.get(l).children.get
                                                    (m)).text.length();
                                            if ((length - action.endOffSet) <= 20) {
                                                ((TextElement) paraEle.lines.get(j).segments.get(l).children.get
                                                        (m)).text.substring(action.endOffSet + 1,
                                                        length);
                                            } else {

                                                ((TextElement) paraEle.lines.get(j).segments.get(l).children.get
                                                        (m)).text.substring(action.endOffSet + 1,
                                                        action.endOffSet + 20);
                                            }
                                            if (!action.startLabel.equals(action.endLabel)) {

                                                selectStr += ((TextElement) paraEle.lines.get(j).segments.get(l).children.get
                                                        (m)).text.substring(0, action.endOffSet + 1);
                                            } else {
                                                selectStr = ((TextElement) paraEle.lines.get(j).segments.get(l).children.get
                                                        (m)).text.substring(action.startOffSet,
                                                        action.endOffSet + 1);
                                            }
                                            // Closing the range stops further appends. The break
                                            // leaves only this segment's children loop, so
                                            // scanning goes on without collecting.
                                            isInRange = false;
                                            break;
                                        }
                                    }
                                }

                            } else {
                                // 不跨段
                                String idx = elements.get(i).source
                                        + "-" + j + "-" + l;

                                if (action.startLabel.equals(idx)) {
                                    int length = paraEle.lines.get(j).segments.get(l).text.length();
                                    if (action.startOffSet <= 20) {
                                        paraEle.lines.get(j).segments.get(l).text.substring(0,
                                                action.startOffSet);
                                    } else {

                                        paraEle.lines.get(j).segments.get(l).text.substring(action.startOffSet - 20,
                                                action.startOffSet);
                                    }

                                    if (!action.startLabel.equals(action.endLabel)) {

                                        selectStr = paraEle.lines.get(j).segments.get(l).text.substring(action.startOffSet,
                                                length);
                                    }
                                    isInRange = true;
                                }

                                if (isInRange) {
                                    if (!action.endLabel.equals(idx)
                                            && !idx.equals(action.startLabel)) {
                                        selectStr += paraEle.lines.get(j).segments.get(l).text;
                                    }
                                }

                                if (action.endLabel.equals(idx)) {
                                    int length = paraEle.lines.get(j).segments.get(l).text.length();
                                    if (((length - action.endOffSet) <= 20) && (length > action.endOffSet)) {
                                        paraEle.lines.get(j).segments.get(l).text.substring(action.endOffSet + 1,
                                                length);
                                    } else {

                                        paraEle.lines.get(j).segments.get(l).text.substring(action.endOffSet + 1,
                                                action.endOffSet + 20);
                                    }
                                    if (!action.startLabel.equals(action.endLabel)) {

                                        selectStr += paraEle.lines.get(j).segments.get(l).text.substring(0,
                                                action.endOffSet + 1);
                                    } else {
                                        selectStr = paraEle.lines.get(j).segments.get(l).text.substring(action.startOffSet,
                                                action.endOffSet + 1);
                                    }
                                    // This break leaves only the current line's segment loop.
                                    // Because isInRange is now false, later segments are not
                                    // added.
                                    isInRange = false;
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception ig) {
                    // stop collecting text once the paragraph cannot be read
                    break;
                }
            } else {
                // Outside paragraphs, the element's own source is the label. Only kind 0 elements,
                // read as TextElement with non-empty text, can open or close the range.
                if (elements.get(i).source.equals
                        (action.startLabel) && (elements.get(i).kind == 0)) {
                    int length = ((TextElement) elements.get(i)).text.length();

                    if (length > 0) {
                        if (action.startOffSet <= 20) {

                            ((TextElement) elements.get(i)).text.substring(0,
                                    action.startOffSet);
                        } else {

                            ((TextElement) elements.get(i)).text.substring(action.startOffSet - 20,
                                    action.startOffSet);
                        }

                        if (!action.startLabel.equals(action.endLabel)) {

                            selectStr = ((TextElement) elements.get(i)).text.substring(action.startOffSet,
                                    length);
                        }
                        isInRange = true;

                    }
                }

                if (isInRange) {
                    if (!elements.get(i).source.equals(action.endLabel)
                            && !elements.get(i).source.equals(action.startLabel)) {

                        if ((elements.get(i).kind) == 0) {
                            selectStr += ((TextElement) elements.get(i)).text;

                        }

                    }
                }
                if (elements.get(i).source.equals
                        (action.endLabel) && (elements.get(i).kind == 0)) {
                    int length = ((TextElement) elements.get(i)).text.length();
                    if (length > 0) {
                        if ((length - action.endOffSet) <= 20) {

                            ((TextElement) elements.get(i)).text.substring(action.endOffSet + 1,
                                    length);
                        } else {

                            ((TextElement) elements.get(i)).text.substring(action.endOffSet + 1,
                                    action.endOffSet + 20);
                        }

                        if (!action.startLabel.equals(action.endLabel)) {

                            selectStr += ((TextElement) elements.get(i)).text.substring(0,
                                    action.endOffSet + 1);
                        } else {
                            selectStr = ((TextElement) elements.get(i)).text.substring(action.startOffSet,
                                    action.endOffSet + 1);
                        }
                        // Unlike the paragraph case, meeting the end label here stops the whole
                        // element scan.
                        break;
                    }
                }
            }
        }

        // Holds the text gathered above; it stays empty when neither label was matched.
        action.signContent = selectStr;

        // jsonText joins the two ends as label:offset;label:offset, for example
        // "p2-0-1:4;p2-1-0:9". If either corner had no region, the whole action is discarded and
        // null is returned.
        if ((null != firstIndex) && (null != secondIndex)) {
            action.jsonText = firstIndex + ";" + secondIndex;
        } else {
            action = null;
        }

        return action;
    }

    /**
     * Maps a tap at x, y on the current page to what lies there, keyed by small ints. Embedded
     * elements use 5 for an image element, 7 and 6 for the url of a button labelled
     * "cdel_question" or "cdel_paper", 9 for a video element and 10 for a record element. Text
     * regions use 3 for commentId, 2 for markId, 4 for noteId and 8 for questionId. The first
     * embedded element hit returns at once with that single entry; an empty array means nothing
     * was hit or BookCatalog.isValidPosition rejected the position.
     */
    public SparseArray<Object> hitTest(Context context, int x,
            int y) {
        SparseArray<Object> hittedObjects = new SparseArray<Object>();

        if (BookCatalog.isValidPosition(context, ReadView.getHtmlIndex(),
                ReadView.getPageIndex())) {
            // The page's elements run from its label's startIndex up to the next page's
            // startIndex, or to the end of the chapter's element list on the last page. Example:
            // startIndex 12 for this page and 30 for the next gives elements 12 to 29.
            int start = BookCatalog.getInstance().getPages().get
                    (ReadView.getHtmlIndex()).labels.get
                    (ReadView.getPageIndex()).startIndex;
            int end = BookCatalog.getInstance().getPages().get
                    (ReadView.getHtmlIndex()).chapters.size();

            if (BookCatalog.getInstance().getPages().get
                        (ReadView.getHtmlIndex()).labels.size() > (ReadView.getPageIndex() + 1)) {
                end = BookCatalog.getInstance().getPages().get
                        (ReadView.getHtmlIndex()).labels.get
                        (ReadView.getPageIndex() + 1).startIndex;
            }

            for (int i = start; i < end; ++i) {
                PageElement element = BookCatalog.getInstance().getPages().get
                        (ReadView.getHtmlIndex()).chapters.get
                        (i);

                if (null != element) {
                    if (((element.kind == 1)) &&
                            (((ImageElement) element).bounds != null)) {
                        Rect rect = new Rect(((ImageElement) element).bounds);
                        // Images, like text regions below, get half a line height of extra touch
                        // area above and below.
                        rect.top -= (ReaderStyle.getLineHeight() / 2);
                        rect.bottom += (ReaderStyle.getLineHeight() / 2);

                        if (rect.contains(x, y)) {
                            hittedObjects.put(5, element);
                            return hittedObjects;
                        }
                    }

                    if (element.kind == 3) {
                        // Buttons with any other label never match.
                        if (element.label.equals("cdel_question")) {
                            if ((((PageButtonElement) element).bounds != null)
                                    && ((PageButtonElement) element).bounds.contains(x,
                                            y)) {
                                hittedObjects.put(7,
                                        ((PageButtonElement) element).url);
                                return hittedObjects;
                            }
                        } else if (element.label.equals("cdel_paper")) {
                            if ((((PageButtonElement) element).bounds != null)
                                    && ((PageButtonElement) element).bounds.contains(x,
                                            y)) {
                                hittedObjects.put(6,
                                        ((PageButtonElement) element).url);
                                return hittedObjects;
                            }
                        }
                    }

                    if (element.kind == 4) {
                        if ((((VideoElement) element).bounds != null)
                                && ((VideoElement) element).bounds.contains(x,
                                        y)) {
                            hittedObjects.put(9, element);
                            return hittedObjects;
                        }
                    }

                    if (element.kind == 5) {
                        // Only the record icon's bounds react to taps.
                        if ((((RecordElement) element).bounds != null)
                                && ((RecordElement) element).bounds.contains(x,
                                        y)) {
                            hittedObjects.put(10, element);
                            return hittedObjects;
                        }
                    }
                }
            }

            // Text regions are checked only after no embedded element was hit. The first region
            // whose widened box contains the point adds all its non-empty ids and ends the scan.
            // Regions before it can still add a question id through their questionMarkRect or a
            // note id through their noteMarkRect. SparseArray.put replaces an earlier value under
            // the same key, so a later hit wins.
            for (int i = 0; i < items.size(); i++) {
                Rect rect = new Rect(items.get(i).bounds);
                rect.top -= (ReaderStyle.getLineHeight() / 2);
                rect.bottom += (ReaderStyle.getLineHeight() / 2);

                if (rect.contains(x, y)) {
                    if (StringUtil.isNotEmpty(items.get(i).commentId)) {
                        hittedObjects.put(3, items.get(i).commentId);
                    }

                    if (StringUtil.isNotEmpty(items.get(i).markId)) {
                        hittedObjects.put(2, items.get(i).markId);
                    }

                    if (StringUtil.isNotEmpty(items.get(i).noteId)) {
                        hittedObjects.put(4, items.get(i).noteId);
                    }

                    if (StringUtil.isNotEmpty(items.get(i).questionId)) {
                        hittedObjects.put(8, items.get(i).questionId);
                    }

                    break;
                } else if (items.get(i).questionMarkRect != null && items.get(i).questionMarkRect.contains(x, y)) {
                    if (StringUtil.isNotEmpty(items.get(i).questionId)) {
                        hittedObjects.put(8, items.get(i).questionId);
                    }
                }

                // Because a text-box hit breaks out of the loop first, the note marker test is
                // reached only for regions whose text box missed.
                if (items.get(i).noteMarkRect != null && items.get(i).noteMarkRect.contains(x, y)) {
                    if (StringUtil.isNotEmpty(items.get(i).noteId)) {
                        hittedObjects.put(4, items.get(i).noteId);
                    }
                }
            }
        }

        return hittedObjects;
    }
}
