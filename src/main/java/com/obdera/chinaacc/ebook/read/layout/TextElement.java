/*
 * Lays out a run of text one character at a time on a reader page. The draw methods paint it and
 * the measure methods only move the pen, and each pair follows the same line-start, page-break and
 * wrapping steps. Every method takes the pen position in a Point and picks a paint from
 * ReaderStyle by label: headings are enlarged, sub and sup are shifted, and strong or b are made
 * bold. It then reads per-character widths and walks the text from index start, wrapping at the
 * right margin or at rightBound. When the page's height runs out it returns x = -1988, with y
 * holding a character index or a height; otherwise the Point is where the next element begins.
 * With addHits, each drawn character's rectangle goes to ActionCache and SelectionManager for the
 * given bookId.
 */
package com.obdera.chinaacc.ebook.read.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.obdera.chinaacc.ebook.read.data.ActionCache;
import com.obdera.chinaacc.ebook.read.data.HitRegion;
import com.obdera.chinaacc.ebook.read.data.ReaderStyle;
import com.obdera.chinaacc.ebook.read.data.SelectionManager;
import com.obdera.frame.util.StringUtil;

import java.util.Locale;

public class TextElement extends PageElement {

    /**
     * Characters of the run; start, i and every HitRegion index refer to positions in this string.
     */
    public String text;
    public String altText;

    /**
     * Paints text from index start at the pen in origin, mutating and returning origin as the next
     * pen position or the page-full marker.
     */
    @Override
    public Point draw(Context ctx, Canvas canvas, Point origin,
                      int start, boolean addHits, int bookId) {

        Paint textPaint;
        float offset;// 文字基线的纵向偏移（以字号的1/4为单位），用于上下标
        // A "meta" label places nothing and returns origin untouched.
        if (label != null && label.equals("meta")) {
        } else {

            float left, top;// 当前字符开始绘制的位置
            // Block labels (p, br, headings) and visible runs start on their own line. They go to
            // the page's first baseline when the pen is above it, stay at the pen when it already
            // sits at the left margin, and otherwise drop one line.
            if (visible || !StringUtil.isEmpty(label) && "p br h1 h2 h3 h4 h5 h6".contains(label.toLowerCase(Locale.getDefault()))) {
                // Example: with top margin 40 and font size 30 the first baseline is 70, so a pen
                // at y 50 starts this text at (side margin, 70).
                if (origin.y < ReaderStyle.getTopMargin()
                        + ReaderStyle.getFontSize()) {
                    left = ReaderStyle.getSideMargin();
                    top = ReaderStyle.getTopMargin() + ReaderStyle.getFontSize();
                } else if (origin.x == ReaderStyle.getSideMargin()) {
                    left = ReaderStyle.getSideMargin();
                    top = origin.y;
                } else {
                    left = ReaderStyle.getSideMargin();
                    top = origin.y + ReaderStyle.getFontSize()
                            + ReaderStyle.getLineHeight();
                }
            } else {
                // Inline runs that are not visible continue on the pen's line; y 0 means nothing
                // is on the page yet, so it is lifted to the first baseline.
                left = origin.x;
                if (origin.y == 0) {
                    top = ReaderStyle.getTopMargin() + ReaderStyle.getFontSize();
                } else {
                    top = origin.y;
                }
            }
            // 新一页
            if (!"cdel_video".equalsIgnoreCase(label)
                    && top + ReaderStyle.getFontSize() + ReaderStyle.getTopMargin() > ReaderStyle.screenHeight) {
                origin.x = -1988;
                origin.y = start;
                return origin;
            } else {
                // Headings use the title paint scaled from the base font: h1 ×16/10, h2 ×14/10,
                // any other h ×12/10; font 30 gives 48, 42 and 36.
                if (!StringUtil.isEmpty(label)
                        && "h1 h2 h3 h4 h5 h6".contains(label.toLowerCase(Locale.getDefault()))) {
                    textPaint = ReaderStyle.getTitlePaint(ctx);

                    if (label.equalsIgnoreCase("h1")) {
                        textPaint.setTextSize(ReaderStyle.getFontSize() * 16 / 10);
                        offset = 0.0F;
                    } else if (label.equalsIgnoreCase("h2")) {
                        textPaint.setTextSize(ReaderStyle.getFontSize() * 14 / 10);
                        offset = 0.0F;
                    } else {
                        textPaint.setTextSize(ReaderStyle.getFontSize() * 12 / 10);
                        offset = 0.0F;
                    }
                } else {
                    // sub and sup keep the plain text paint and shift only the baseline: +1 and -3
                    // quarter font sizes, so with font 32 sub sits 8 below and sup 24 above.
                    if (label != null && label.equalsIgnoreCase("sub")) {
                        textPaint = ReaderStyle.getTextPaint(ctx);
                        offset = 1.0F;
                    } else {
                        if (label != null && label.equalsIgnoreCase("sup")) {
                            textPaint = ReaderStyle.getTextPaint(ctx);
                            offset = -3.0F;
                        } else if (label != null && (label.equalsIgnoreCase("strong") || label.equalsIgnoreCase("b"))) {
                            // Fake bold is set for strong/b and cleared otherwise, so the subtitle
                            // paint's bold state here always follows this label.
                            textPaint = ReaderStyle.getSubtitlePaint(ctx);
                            textPaint.setFakeBoldText(true);
                            offset = 0.0F;
                        } else {
                            textPaint = ReaderStyle.getSubtitlePaint(ctx);
                            textPaint.setFakeBoldText(false);
                            offset = 0.0F;
                        }
                    }
                }

                // Widths are read for the whole string so weights[i] lines up with text.charAt(i)
                // even when start is past 0.
                float[] weights = new float[text.length()];
                textPaint.getTextWidths(text, weights);
                // 判断标点符号
                for (int i = start, c = weights.length; i < c; ++i) {
                    // Opening brackets and quotes are kept with the character after them. The scan
                    // adds widths over consecutive openers up to the first other character; if
                    // that group would reach the right margin, flag stays true and the line breaks
                    // before the opener. Example: limit 690, opener and next char 30 wide each,
                    // left 650 gives 710 ≥ 690, so it wraps.
                    if ("“({[<《『【（".contains("" + text.charAt(i))) {
                        float tmpL = weights[i];
                        int j = i + 1;
                        boolean flag = true;
                        while (left + tmpL < ReaderStyle.screenWidth - ReaderStyle.getSideMargin() && j < weights.length) {
                            tmpL += weights[j];
                            if (!"“({[<《『【（".contains("" + text.charAt(j))) {
                                if (left + tmpL >= ReaderStyle.screenWidth - ReaderStyle.getSideMargin()) {
                                    flag = true;
                                } else {
                                    flag = false;
                                }
                                break;
                            }
                            j++;
                        }
                        // A scan that runs to the end of the text forces no break, since j equals
                        // weights.length.
                        if (flag && j < weights.length) {
                            left = ReaderStyle.getSideMargin();
                            top = ReaderStyle.getFontSize() + top + ReaderStyle.getLineHeight();
                        }
                        // 新一页
                        if (top + ReaderStyle.getTopMargin() > ReaderStyle.screenHeight) {
                            origin.x = -1988;
                            origin.y = i;
                            return origin;
                        }
                    }
                    // A character fits if it ends before the right margin (screenWidth -
                    // getSideMargin()). Closing punctuation may also hang into that margin, up to the
                    // screen edge, so it never starts a line. The edge limit applies only to the
                    // punctuation case because && binds tighter than ||.
                    if (left + weights[i] < ReaderStyle.screenWidth - ReaderStyle.getSideMargin()
                            || ",;.。，；！？”）}]>》』）】、：:".contains(""
                            + text.charAt(i)) && left + weights[i] < ReaderStyle.screenWidth) {
                        // The baseline shift is fontSize·offset/4, giving 0 for normal text.
                        canvas.drawText(text, i, i + 1, left, top + ReaderStyle.getFontSize()
                                * offset / 4, textPaint);

                        // Each hit carries this element's source and index i; the note and
                        // question fillers also get weights.length - 1, the run's last index.
                        if (addHits) {
                            // The hit box spans one font size above the baseline, moved down 4 px:
                            // baseline 100 and font 30 give top 74, bottom 104.
                            HitRegion hit = new HitRegion(
                                    source,
                                    new Rect(
                                            (int) left,
                                            (int) (top - ReaderStyle.getFontSize() + 4.0F),
                                            (int) (left + weights[i]),
                                            (int) top + 4), i);

                            // 记录笔记，书签，评论，习题的开始位置
                            ActionCache.getInstance(bookId).fillNoteSource(hit, weights.length - 1);
                            ActionCache.getInstance(bookId).fillMarkSource(hit);
                            ActionCache.getInstance(bookId).fillCommentSource(hit);
                            ActionCache.getInstance(bookId).fillQuestionSource(hit, weights.length - 1);

                            SelectionManager.getInstance(bookId).addItem(hit);
                        }

                        // The pen moves right by exactly this character's width; no letter spacing
                        // is added.
                        left = left + weights[i];
                    } else {
                        // Wrap: back to the side margin and down by font size plus line height;
                        // font 30 and line height 12 move a baseline of 100 to 142.
                        left = ReaderStyle.getSideMargin();
                        top = ReaderStyle.getFontSize() + top + ReaderStyle.getLineHeight();
                        if (top + ReaderStyle.getTopMargin() > ReaderStyle.screenHeight) {
                            // 换新一页
                            origin.x = -1988;
                            // Returning i means the character that failed to fit is the first one
                            // laid out on the next page.
                            origin.y = i;
                            return origin;
                        }

                        canvas.drawText(text, i, i + 1, left, top
                                + ReaderStyle.getFontSize() * offset / 4, textPaint);

                        if (addHits) {
                            HitRegion hit = new HitRegion(
                                    source,
                                    new Rect(
                                            (int) left,
                                            (int) (top - ReaderStyle.getFontSize() + 4.0F),
                                            (int) (left + weights[i]),
                                            (int) top + 4), i);

                            // 记录笔记，书签，评论，习题的开始位置
                            ActionCache.getInstance(bookId).fillNoteSource(hit, weights.length - 1);
                            ActionCache.getInstance(bookId).fillMarkSource(hit);
                            ActionCache.getInstance(bookId).fillCommentSource(hit);
                            ActionCache.getInstance(bookId).fillQuestionSource(hit, weights.length - 1);

                            SelectionManager.getInstance(bookId).addItem(hit);
                        }

                        left = left + weights[i];
                    }
                }

                // The float pen is truncated to int, so fractional widths carried across elements
                // are lost.
                origin.x = (int) left;
                origin.y = (int) top;
            }

            // Closing step. Inline, non-clickable runs leave the pen where the text ended. Block
            // labels and clickable runs finish their line: above the first baseline the pen goes
            // there, and past the left margin it drops to a new line. A pen already at the margin
            // stays, so no blank line is added.
            if (!clickable
                    && (StringUtil.isEmpty(label) || !"p br h1 h2 h3 h4 h5 h6".contains(label.toLowerCase(Locale
                    .getDefault())))) {
                origin.x = origin.x;
                origin.y = origin.y == 0 ? ReaderStyle.getTopMargin() + ReaderStyle.getFontSize() : origin.y;
            } else {
                if (origin.y < ReaderStyle.getTopMargin()
                        + ReaderStyle.getFontSize()) {
                    origin.x = ReaderStyle.getSideMargin();
                    origin.y = ReaderStyle.getTopMargin() + ReaderStyle.getFontSize();
                } else {
                    if (origin.x > ReaderStyle.getSideMargin()) {
                        origin.x = ReaderStyle.getSideMargin();
                        origin.y = origin.y + ReaderStyle.getFontSize()
                                + ReaderStyle.getLineHeight();
                    }
                }
            }
        }

        return origin;
    }

    /**
     * Computes the pen position with draw's line-start, page-break and wrapping steps, but paints
     * nothing, records no hits and skips the baseline shifts, which only move glyphs vertically.
     */
    @Override
    public Point measure(Context ctx, Point origin, int start) {

        Paint textPaint;
        if (label != null && label.equals("meta")) {
        } else {

            float left, top;// 当前字符开始绘制的位置
            // Same line-start rule as draw: block labels and visible runs begin on a fresh line at
            // the side margin.
            if (visible || !StringUtil.isEmpty(label) && "p br h1 h2 h3 h4 h5 h6".contains(label.toLowerCase(Locale.getDefault()))) {
                if (origin.y < ReaderStyle.getTopMargin()
                        + ReaderStyle.getFontSize()) {
                    left = ReaderStyle.getSideMargin();
                    top = ReaderStyle.getTopMargin() + ReaderStyle.getFontSize();
                } else if (origin.x == ReaderStyle.getSideMargin()) {
                    left = ReaderStyle.getSideMargin();
                    top = origin.y;
                } else {
                    left = ReaderStyle.getSideMargin();
                    top = origin.y + ReaderStyle.getFontSize()
                            + ReaderStyle.getLineHeight();
                }
            } else {
                left = origin.x;
                if (origin.y == 0) {
                    top = ReaderStyle.getTopMargin() + ReaderStyle.getFontSize();
                } else {
                    top = origin.y;
                }
            }
            // 新一页
            if (!"cdel_video".equalsIgnoreCase(label)
                    && top + ReaderStyle.getFontSize() + ReaderStyle.getTopMargin() > ReaderStyle.screenHeight) {
                origin.x = -1988;
                origin.y = start;
                return origin;
            } else {
                // The paint choices must match draw's, because they set the widths read below.
                if (!StringUtil.isEmpty(label)
                        && "h1 h2 h3 h4 h5 h6".contains(label.toLowerCase(Locale.getDefault()))) {
                    textPaint = ReaderStyle.getTitlePaint(ctx);

                    if (label.equalsIgnoreCase("h1")) {
                        textPaint.setTextSize(ReaderStyle.getFontSize() * 16 / 10);
                    } else if (label.equalsIgnoreCase("h2")) {
                        textPaint.setTextSize(ReaderStyle.getFontSize() * 14 / 10);
                    } else {
                        textPaint.setTextSize(ReaderStyle.getFontSize() * 12 / 10);
                    }
                } else {
                    if (label != null && label.equalsIgnoreCase("sub")) {
                        textPaint = ReaderStyle.getTextPaint(ctx);
                    } else {
                        if (label != null && label.equalsIgnoreCase("sup")) {
                            textPaint = ReaderStyle.getTextPaint(ctx);
                        } else {
                            textPaint = ReaderStyle.getSubtitlePaint(ctx);
                        }
                    }
                }

                float[] weights = new float[text.length()];
                textPaint.getTextWidths(text, weights);
                // 判断标点符号
                for (int i = start, c = weights.length; i < c; ++i) {
                    // Same opener look-ahead as draw, so measured and drawn line breaks fall at
                    // the same characters.
                    if ("“({[<《『【（".contains("" + text.charAt(i))) {
                        float tmpL = weights[i];
                        int j = i + 1;
                        boolean flag = true;
                        while (left + tmpL < ReaderStyle.screenWidth - ReaderStyle.getSideMargin() && j < weights.length) {
                            tmpL += weights[j];
                            if (!"“({[<《『【（".contains("" + text.charAt(j))) {
                                if (left + tmpL >= ReaderStyle.screenWidth - ReaderStyle.getSideMargin()) {
                                    flag = true;
                                } else {
                                    flag = false;
                                }
                                break;
                            }
                            j++;
                        }
                        if (flag && j < weights.length) {
                            left = ReaderStyle.getSideMargin();
                            top = ReaderStyle.getFontSize() + top + ReaderStyle.getLineHeight();
                        }
                        // 新一页
                        if (top + ReaderStyle.getTopMargin() > ReaderStyle.screenHeight) {
                            origin.x = -1988;
                            origin.y = i;
                            return origin;
                        }
                    }
                    // Same fit test as draw: before the right margin, or up to the screen edge for
                    // closing punctuation.
                    if (left + weights[i] < ReaderStyle.screenWidth - ReaderStyle.getSideMargin()
                            || ",;.。，；！？”）}]>》』）】、：:".contains(""
                            + text.charAt(i)) && left + weights[i] < ReaderStyle.screenWidth) {

                        left = left + weights[i];
                    } else {
                        // Wrap and page check as in draw; y = i is the first index for the next
                        // page.
                        left = ReaderStyle.getSideMargin();
                        top = top + ReaderStyle.getFontSize() + ReaderStyle.getLineHeight();
                        if (top + ReaderStyle.getTopMargin() > ReaderStyle.screenHeight) {
                            // 换新一页
                            origin.x = -1988;
                            origin.y = i;
                            return origin;
                        }

                        left = left + weights[i];
                    }
                }

                origin.x = (int) left;
                origin.y = (int) top;
            }

            // Same closing step as draw, so a measured element leaves the pen where its drawn form
            // would.
            if (!clickable
                    && (StringUtil.isEmpty(label) || !"p br h1 h2 h3 h4 h5 h6".contains(label.toLowerCase(Locale
                    .getDefault())))) {
                origin.x = origin.x;
                origin.y = origin.y == 0 ? ReaderStyle.getTopMargin() + ReaderStyle.getFontSize() : origin.y;
            } else {
                if (origin.y < ReaderStyle.getTopMargin()
                        + ReaderStyle.getFontSize()) {
                    origin.x = ReaderStyle.getSideMargin();
                    origin.y = ReaderStyle.getTopMargin() + ReaderStyle.getFontSize();
                } else {
                    if (origin.x > ReaderStyle.getSideMargin()) {
                        origin.x = ReaderStyle.getSideMargin();
                        origin.y = origin.y + ReaderStyle.getFontSize()
                                + ReaderStyle.getLineHeight();
                    }
                }
            }
        }

        return origin;
    }

    /**
     * Draws text inside a horizontal band from left to rightBound. It skips the first maxLine
     * lines that the text from start would fill and draws the rest, beginning on the caller's
     * baseline.
     */
    @Override
    public Point drawWithBounds(Context ctx, Canvas canvas, Point origin, int start, boolean addHits,
                                int bookId, int left, int rightBound, int maxLine) {

        Paint textPaint;
        float offset;// 文字基线的纵向偏移（以字号的1/4为单位），用于上下标

        float tmpLeft = origin.x;// 当前字符开始绘制的位置
        int top = origin.y;// 新段落开头另起一行， 不存在另起一页
        if (!StringUtil.isEmpty(label)
                && "p br h1 h2 h3 h4 h5 h6".contains(label.toLowerCase(Locale.getDefault()))) {

            // Block labels begin at left on a new line only when the pen is already past left.
            if (tmpLeft > left) {
                tmpLeft = left;
                top = top + ReaderStyle.getFontSize() + ReaderStyle.getLineHeight();
            }
        }

        // If the starting baseline is off the page, the marker is returned with y left as passed
        // in.
        if (top + ReaderStyle.getTopMargin() > ReaderStyle.screenHeight) {
            origin.x = -1988;
            origin.y = origin.y;
            return origin;
        } else {

            if (!StringUtil.isEmpty(label)
                    && "h1 h2 h3 h4 h5 h6".contains(label.toLowerCase(Locale.getDefault()))) {
                textPaint = ReaderStyle.getTitlePaint(ctx);

                if (label.equalsIgnoreCase("h1")) {
                    textPaint.setTextSize(ReaderStyle.getFontSize() * 16 / 10);
                    offset = 0.0F;
                } else if (label.equalsIgnoreCase("h2")) {
                    textPaint.setTextSize(ReaderStyle.getFontSize() * 14 / 10);
                    offset = 0.0F;
                } else {
                    textPaint.setTextSize(ReaderStyle.getFontSize() * 12 / 10);
                    offset = 0.0F;
                }
            } else {
                if (label != null && label.equalsIgnoreCase("sub")) {
                    textPaint = ReaderStyle.getTextPaint(ctx);
                    offset = 1.0F;
                } else {
                    if (label != null && label.equalsIgnoreCase("sup")) {
                        textPaint = ReaderStyle.getTextPaint(ctx);
                        offset = -3.0F;
                    } else {
                        textPaint = ReaderStyle.getSubtitlePaint(ctx);
                        offset = 0.0F;
                    }
                }
            }

            float[] weights = new float[text.length()];
            textPaint.getTextWidths(text, weights);

            int currentLine = 1;
            for (int i = start; i < weights.length; ++i) {
                // A character fits only if it ends strictly before rightBound; no punctuation may
                // hang past it here.
                if (tmpLeft + weights[i] < rightBound) {
                    // On a skipped line a fitting character only moves tmpLeft and takes no space
                    // on the canvas.
                    if (currentLine > maxLine) {
                        canvas.drawText(text, i, i + 1, tmpLeft,
                                top + ReaderStyle.getFontSize() * offset / 4, textPaint);
                        if (addHits) {
                            HitRegion hit = new HitRegion(source, new Rect((int) tmpLeft, top
                                    - ReaderStyle.getFontSize() + 4,
                                    (int) (tmpLeft + weights[i]), top + 4), i);

                            // 记录笔记，书签，评论，习题的开始位置
                            ActionCache.getInstance(bookId).fillNoteSource(hit, weights.length - 1);
                            ActionCache.getInstance(bookId).fillMarkSource(hit);
                            ActionCache.getInstance(bookId).fillCommentSource(hit);
                            ActionCache.getInstance(bookId).fillQuestionSource(hit, weights.length - 1);

                            SelectionManager.getInstance(bookId).addItem(hit);
                        }
                    }
                    tmpLeft += weights[i];
                } else {

                    // Wrap while drawing: new line at left, baseline down by font size plus line
                    // height. On overflow y returns the new baseline, not a character index.
                    if (currentLine > maxLine) {
                        tmpLeft = left;
                        top = ReaderStyle.getFontSize() + top + ReaderStyle.getLineHeight();
                        if (top + ReaderStyle.getTopMargin() > ReaderStyle.screenHeight) {
                            origin.x = -1988;
                            origin.y = top;
                            return origin;
                        }

                        canvas.drawText(text, i, i + 1, tmpLeft,
                                top + ReaderStyle.getFontSize() * offset / 4, textPaint);

                        if (addHits) {
                            HitRegion hit = new HitRegion(source, new Rect((int) tmpLeft, top
                                    - ReaderStyle.getFontSize() + 4,
                                    (int) (tmpLeft + weights[i]), top + 4), i);

                            // 记录笔记，书签，评论，习题的开始位置
                            ActionCache.getInstance(bookId).fillNoteSource(hit, weights.length - 1);
                            ActionCache.getInstance(bookId).fillMarkSource(hit);
                            ActionCache.getInstance(bookId).fillCommentSource(hit);
                            ActionCache.getInstance(bookId).fillQuestionSource(hit, weights.length - 1);

                            SelectionManager.getInstance(bookId).addItem(hit);
                        }

                        tmpLeft += weights[i];
                    } else if (currentLine == maxLine) {
                        currentLine++;
                        tmpLeft = left;

                        canvas.drawText(text, i, i + 1, tmpLeft, top, textPaint);

                        if (addHits) {
                            HitRegion hit = new HitRegion(source, new Rect((int) tmpLeft, top
                                    - ReaderStyle.getFontSize() + 4,
                                    (int) (tmpLeft + weights[i]), top + 4), i);

                            hit.noteId = ActionCache.getInstance(bookId).findNoteId(source, i);
                            hit.markId = ActionCache.getInstance(bookId).findMarkId(source, i);
                            hit.commentId = ActionCache.getInstance(bookId).findCommentId(source, i);
                            hit.questionId = ActionCache.getInstance(bookId).findQuestionId(source, i);

                            SelectionManager.getInstance(bookId).addItem(hit);
                        }

                        tmpLeft += weights[i];
                    } else {
                        currentLine++;
                        tmpLeft = left + weights[i];
                    }
                }
            }

            // The end pen is truncated to int; top is already an int.
            origin.x = (int) tmpLeft;
            origin.y = top;
            if (!StringUtil.isEmpty(label)
                    && "p br h1 h2 h3 h4 h5 h6".contains(label.toLowerCase(Locale.getDefault()))) {

                // A block label ends its line: it drops one line only when drawing has begun and
                // the pen moved past left, then returns x to left.
                if (origin.x > left && currentLine > maxLine) {
                    origin.y = origin.y + ReaderStyle.getFontSize() + ReaderStyle.getLineHeight();
                }
                origin.x = left;
            }

            // If the text never got past the skipped lines, y returns the negative count of lines
            // used. Example: maxLine 3, one wrap gives currentLine 2, so y = -2.
            if (currentLine <= maxLine) {
                origin.y = -currentLine;
            }

            return origin;
        }
    }

    /**
     * Measures like drawWithBounds with the same line skipping and return values, but paints
     * nothing and records no hits.
     */
    @Override
    public Point measureWithBounds(Context ctx, Point origin, int start, int left,
                                   int rightBound, int maxLine) {

        Paint textPaint;

        float tmpLeft = origin.x;// 当前字符开始绘制的位置
        int top = origin.y;// 新段落开头另起一行， 不存在另起一页
        if (!StringUtil.isEmpty(label)
                && "p br h1 h2 h3 h4 h5 h6".contains(label.toLowerCase(Locale.getDefault()))) {

            // Block labels move to left on a new line only when the pen is past left, as in
            // drawWithBounds.
            if (tmpLeft > left) {
                tmpLeft = left;
                top = top + ReaderStyle.getFontSize() + ReaderStyle.getLineHeight();
            }
        }

        // Off-page start returns the marker with y unchanged.
        if (top + ReaderStyle.getTopMargin() > ReaderStyle.screenHeight) {
            origin.x = -1988;
            origin.y = origin.y;
            return origin;
        } else {

            if (!StringUtil.isEmpty(label)
                    && "h1 h2 h3 h4 h5 h6".contains(label.toLowerCase(Locale.getDefault()))) {
                textPaint = ReaderStyle.getTitlePaint(ctx);

                if (label.equalsIgnoreCase("h1")) {
                    textPaint.setTextSize(ReaderStyle.getFontSize() * 16 / 10);
                } else if (label.equalsIgnoreCase("h2")) {
                    textPaint.setTextSize(ReaderStyle.getFontSize() * 14 / 10);
                } else {
                    textPaint.setTextSize(ReaderStyle.getFontSize() * 12 / 10);
                }
            } else {
                if (label != null && label.equalsIgnoreCase("sub")) {
                    textPaint = ReaderStyle.getTextPaint(ctx);
                } else {
                    if (label != null && label.equalsIgnoreCase("sup")) {
                        textPaint = ReaderStyle.getTextPaint(ctx);
                    } else {
                        textPaint = ReaderStyle.getSubtitlePaint(ctx);
                    }
                }
            }

            float[] weights = new float[text.length()];
            textPaint.getTextWidths(text, weights);

            int currentLine = 1;
            for (int i = start; i < weights.length; ++i) {
                if (tmpLeft + weights[i] < rightBound) {
                    tmpLeft += weights[i];
                } else {

                    // Past the skipped lines each wrap moves down a line; overflow returns the new
                    // baseline as y.
                    if (currentLine > maxLine) {
                        tmpLeft = left;
                        top = top + ReaderStyle.getFontSize() + ReaderStyle.getLineHeight();
                        if (top + ReaderStyle.getTopMargin() > ReaderStyle.screenHeight) {

                            origin.x = -1988;
                            origin.y = top;

                            return origin;
                        }
                        tmpLeft += weights[i];
                    } else if (currentLine == maxLine) {
                        currentLine++;
                        tmpLeft = left;
                        tmpLeft += weights[i];
                    } else {
                        currentLine++;
                        tmpLeft = left + weights[i];
                    }
                }
            }

            origin.x = (int) tmpLeft;
            origin.y = top;
            // The closing line break for block labels matches drawWithBounds.
            if (!StringUtil.isEmpty(label)
                    && "p br h1 h2 h3 h4 h5 h6".contains(label.toLowerCase(Locale.getDefault()))) {

                if (origin.x > left && currentLine > maxLine) {
                    origin.y = origin.y + ReaderStyle.getFontSize() + ReaderStyle.getLineHeight();
                }
                origin.x = left;
            }

            // A negative y reports how many lines were used when the text stayed within the
            // skipped lines.
            if (currentLine <= maxLine) {
                origin.y = -currentLine;
            }

            return origin;
        }
    }
}
