/*
 * Draws calendar pieces onto a Canvas from JSON month data. drawWeek renders one row of up to
 * seven day cells, with optional weekday names, a chip behind the selected column, and dimming.
 * findMonth and findCurrentMonth pick a month object from a "months" array, and locateDay turns a
 * date into the row start and column that drawWeek takes as rowStart and onIndex. drawOpenHint
 * draws a centered title and a prompt for when there is no data to show.
 */
package app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.dalmelio.paipan.WidgetCanvasKit;

import java.util.Calendar;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 周视图：单行七格（周日起），每格依次为周名、日号、干支和 t1·t2 文本。
 */
public final class WeekStripRenderer {
    @NotNull
    public static final WeekStripRenderer INSTANCE = new WeekStripRenderer();
    /**
     * Indexed by column, with Sunday first, so the names line up only if each row of cells starts
     * on a Sunday. getWeekdayNames returns this same array.
     */
    @NotNull
    public static final String[] WEEKDAY_NAMES = {"日", "一", "二", "三", "四", "五", "六"};

    /**
     * Draws up to seven cells of [cells] starting at [rowStart], vertically centered on [centerY]. The cell
     * at [onIndex] gets a filled accent chip; [dimmed], when given, overrides each cell's "dim" flag.
     * [showWeekNames] shows the weekday header; [compact] uses smaller sizes.
     */
    public final void drawWeek(@NotNull Canvas canvas, @NotNull Context context, boolean dark, @NotNull JSONArray cells, int rowStart, int onIndex, float left, float right,
                               float centerY, boolean showWeekNames, boolean compact, @Nullable boolean[] dimmed) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(cells, "cells");
        WidgetCanvasKit widgetCanvasKit = WidgetCanvasKit.INSTANCE;
        int titleColor = widgetCanvasKit.getTitleColor(dark);
        int hintColor = widgetCanvasKit.getHintColor(dark);
        int woodBackground = widgetCanvasKit.getWoodBackground(dark);
        // Each of the seven columns gets an equal share of the width, even when fewer cells
        // remain.
        float cellWidth = (right - left) / 7.0f;
        float weekNameSize = showWeekNames ? dp(context, 9.0f) : 0.0f;
        float daySize = dp(context, compact ? 10.0f : 11.5f);
        float ganzhiSize = dp(context, compact ? 11.0f : 14.0f);
        float noteSize = dp(context, 8.0f);
        float gap = compact ? dp(context, 4.0f) : dp(context, 2.5f);
        // With week names and no compact mode this is 9+11.5+14+8+3·2.5 = 50dp. Without names
        // there are only three rows and two gaps.
        float totalHeight = weekNameSize + daySize + ganzhiSize + noteSize + (showWeekNames ? 3 : 2) * gap;
        Paint weekNamePaint = WidgetCanvasKit.createPaint$default(widgetCanvasKit, dp(context, 9.0f), hintColor, false, 4, null);
        Paint.Align align = Paint.Align.CENTER;
        weekNamePaint.setTextAlign(align);
        Paint dayPaint = widgetCanvasKit.createPaint(daySize, titleColor, true);
        dayPaint.setTextAlign(align);
        Paint notePaint = WidgetCanvasKit.createPaint$default(widgetCanvasKit, noteSize, hintColor, false, 4, null);
        notePaint.setTextAlign(align);
        // A column past the end of cells stops the row, while a null entry leaves that column
        // blank and carries on.
        for (int col = 0; col < 7; col++) {
            int index = rowStart + col;
            if (index >= cells.length()) {
                break;
            }
            JSONObject cell = cells.optJSONObject(index);
            if (cell == null) {
                continue;
            }
            float cellLeft = left + col * cellWidth;
            float cellCenterX = cellLeft + cellWidth / 2.0f;
            // onIndex is a column inside this row, matching locateDay's second value. A value of
            // -1 selects nothing.
            boolean selected = col == onIndex;
            // The dimmed array is indexed by column, not by cell index, and replaces the cell's
            // own "dim" flag when given.
            boolean dim = dimmed != null ? dimmed[col] : cell.optBoolean("dim", false);
            if (selected) {
                float halfHeight = totalHeight / 2.0f;
                // The chip starts below the weekday name, padded 5dp above the day number and 5dp
                // below the note row, and inset 2.5dp on each side.
                float chipTop = centerY - halfHeight + (showWeekNames ? weekNameSize + gap : 0.0f);
                RectF rectF = new RectF(cellLeft + dp(context, 2.5f), chipTop - dp(context, 5.0f),
                        left + (col + 1) * cellWidth - dp(context, 2.5f), centerY + halfHeight + dp(context, 5.0f));
                Paint chipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                chipPaint.setColor(woodBackground);
                canvas.drawRoundRect(rectF, dp(context, 8.0f), dp(context, 8.0f), chipPaint);
            }
            // Rows start at the top of the block, which is centered on centerY.
            float y = centerY - totalHeight / 2.0f;
            if (showWeekNames) {
                float halfWeekName = weekNameSize / 2.0f;
                float weekNameY = y + halfWeekName;
                Paint paint;
                if (col == onIndex) {
                    paint = WidgetCanvasKit.createPaint$default(WidgetCanvasKit.INSTANCE, dp(context, 9.0f), woodBackground, false, 4, null);
                    paint.setTextAlign(Paint.Align.CENTER);
                } else {
                    paint = weekNamePaint;
                }
                WidgetCanvasKit.INSTANCE.drawCenteredText(canvas, WEEKDAY_NAMES[col], cellCenterX, weekNameY, paint);
                y = weekNameY + (halfWeekName + gap);
            }
            float halfDay = daySize / 2.0f;
            float dayY = y + halfDay;
            Paint dayNumberPaint;
            if (selected) {
                // White text on the chip.
                dayNumberPaint = WidgetCanvasKit.INSTANCE.createPaint(daySize, Color.WHITE, true);
                dayNumberPaint.setTextAlign(Paint.Align.CENTER);
            } else if (dim) {
                // Dimmed, unselected cells get their day number at alpha 115. Plain cells reuse
                // the shared dayPaint.
                dayNumberPaint = WidgetCanvasKit.INSTANCE.createPaint(daySize, dimColor(dim, selected, titleColor), true);
                dayNumberPaint.setTextAlign(Paint.Align.CENTER);
            } else {
                dayNumberPaint = dayPaint;
            }
            WidgetCanvasKit kit = WidgetCanvasKit.INSTANCE;
            // A missing "d" reads as 0 through optInt, and 0 is drawn.
            kit.drawCenteredText(canvas, String.valueOf(cell.optInt("d")), cellCenterX, dayY, dayNumberPaint);
            float halfGanzhi = ganzhiSize / 2.0f;
            float ganzhiY = dayY + (halfDay + gap + halfGanzhi);
            String stem = cell.optString("g");
            String branch = cell.optString("z");
            Intrinsics.checkNotNull(stem);
            // The stem-branch pair is drawn only when both "g" and "z" are non-empty.
            if (stem.length() > 0) {
                Intrinsics.checkNotNull(branch);
                if (branch.length() > 0) {
                    Paint stemPaint = kit.createPaint(ganzhiSize, selected ? Color.WHITE : dimColor(dim, selected, kit.getElementColor(cell.optString("ge"), dark)), true);
                    Paint branchPaint = kit.createPaint(ganzhiSize, selected ? Color.WHITE : dimColor(dim, selected, kit.getElementColor(cell.optString("ze"), dark)), true);
                    float stemWidth = stemPaint.measureText(stem);
                    // The pair is laid out from a computed start x so that, together, it is
                    // centered. Two 14px glyphs centered at 100 start at 86, and the branch
                    // follows at 100.
                    float stemX = cellCenterX - (stemWidth + branchPaint.measureText(branch)) / 2.0f;
                    kit.drawCenteredText(canvas, stem, stemX, ganzhiY, stemPaint);
                    kit.drawCenteredText(canvas, branch, stemX + stemWidth, ganzhiY, branchPaint);
                }
            }
            float noteY = ganzhiY + (halfGanzhi + gap + noteSize / 2.0f);
            String note1 = cell.optString("t1");
            String note2 = cell.optString("t2");
            Intrinsics.checkNotNull(note1);
            // The note row is skipped only when both "t1" and "t2" are empty. Otherwise they are
            // joined with "·", even when one side is empty.
            if (note1.length() <= 0) {
                Intrinsics.checkNotNull(note2);
                if (note2.length() <= 0) {
                    continue;
                }
            }
            Paint paint;
            if (selected) {
                paint = WidgetCanvasKit.createPaint$default(kit, noteSize, -637534209, false, 4, null);
                paint.setTextAlign(Paint.Align.CENTER);
            } else if (dim) {
                paint = WidgetCanvasKit.createPaint$default(kit, noteSize, dimColor(dim, selected, hintColor), false, 4, null);
                paint.setTextAlign(Paint.Align.CENTER);
            } else {
                paint = notePaint;
            }
            kit.drawCenteredText(canvas, note1 + "·" + note2, cellCenterX, noteY, paint);
        }
    }

    /** Calls [drawWeek], applying the defaults of the last three parameters selected by [mask]. */
    public static void drawWeek$default(WeekStripRenderer renderer, Canvas canvas, Context context, boolean dark, JSONArray cells, int rowStart, int onIndex, float left,
                                        float right, float centerY, boolean showWeekNames, boolean compact, boolean[] dimmed, int mask, Object marker) {
        // Bits 0x200, 0x400 and 0x800 match parameter positions 9 to 11. When set, they replace
        // the passed values with showWeekNames true, compact false and dimmed null.
        renderer.drawWeek(canvas, context, dark, cells, rowStart, onIndex, left, right, centerY, (mask & 0x200) != 0 ? true : showWeekNames,
                (mask & 0x400) != 0 ? false : compact, (mask & 0x800) != 0 ? null : dimmed);
    }

    /** 在 [width]×[height] 区域居中绘制 [title] 与 "打开知行八字，在个人历选择档案" 提示。 */
    public final void drawOpenHint(@NotNull Canvas canvas, @NotNull Context context, int width, int height, boolean dark, @NotNull String title) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(title, "title");
        WidgetCanvasKit widgetCanvasKit = WidgetCanvasKit.INSTANCE;
        Paint titlePaint = widgetCanvasKit.createPaint(scaledDp(context, 14.0f), widgetCanvasKit.getTitleColor(dark), true);
        Paint.Align align = Paint.Align.CENTER;
        titlePaint.setTextAlign(align);
        Paint hintPaint = WidgetCanvasKit.createPaint$default(widgetCanvasKit, scaledDp(context, 12.0f), widgetCanvasKit.getHintColor(dark), false, 4, null);
        hintPaint.setTextAlign(align);
        float centerX = width / 2.0f;
        float centerY = height / 2.0f;
        widgetCanvasKit.drawCenteredText(canvas, title, centerX, centerY - scaledDp(context, 12.0f), titlePaint);
        widgetCanvasKit.drawCenteredText(canvas, "打开知行八字，在个人历选择档案", centerX, centerY + scaledDp(context, 10.0f), hintPaint);
    }

    public static final float dp(Context context, float value) {
        return WidgetCanvasKit.INSTANCE.dpToPx(context, value);
    }

    /** Dims [color] for a dimmed cell that is not selected. */
    public static final int dimColor(boolean dim, boolean selected, int color) {
        // Selected cells are never dimmed, because their text is drawn on the chip.
        if (dim && !selected) {
            return WidgetCanvasKit.INSTANCE.withAlpha(color, 115);
        }
        return color;
    }

    /**
     * Uses the same dpToPx conversion as dp.
     */
    public static final float scaledDp(Context context, float value) {
        return WidgetCanvasKit.INSTANCE.dpToPx(context, value);
    }

    @NotNull
    public final String[] getWeekdayNames() {
        return WEEKDAY_NAMES;
    }

    /** Find the month entry y/m in a cal payload, falling back to null. */
    @Nullable
    public final JSONObject findMonth(@Nullable JSONObject cal, int year, int month) {
        JSONArray months;
        // Returns the first entry whose "y" and "m" both match. Missing keys read as 0, so they
        // match only year or month 0.
        if (cal != null && (months = cal.optJSONArray("months")) != null) {
            int len = months.length();
            for (int i = 0; i < len; i++) {
                JSONObject mo = months.optJSONObject(i);
                if (mo != null && mo.optInt("y") == year && mo.optInt("m") == month) {
                    return mo;
                }
            }
        }
        return null;
    }

    /** The month entry for today's actual month, else months[0]. */
    @Nullable
    public final JSONObject findCurrentMonth(@Nullable JSONObject cal) {
        JSONArray months;
        if (cal != null && (months = cal.optJSONArray("months")) != null) {
            // An empty "months" array gives null rather than a fallback entry.
            if (months.length() == 0) {
                return null;
            }
            Calendar now = Calendar.getInstance();
            int len = months.length();
            for (int i = 0; i < len; i++) {
                JSONObject mo = months.optJSONObject(i);
                if (mo != null && mo.optInt("y") == now.get(Calendar.YEAR)
                        && mo.optInt("m") == now.get(Calendar.MONTH) + 1) {
                    return mo;
                }
            }
            // With no entry for the current month, the first entry is returned. This can be null
            // if that element is not an object.
            return months.optJSONObject(0);
        }
        return null;
    }

    /**
     * Finds [onDay] of [year]/[onMonth] among the non-dim [cells] and returns (rowStart, column); otherwise
     * returns the last row's start with column -1.
     */
    @NotNull
    public final Pair<Integer, Integer> locateDay(@NotNull JSONObject month, @NotNull JSONArray cells, int year, int onMonth, int onDay) {
        Intrinsics.checkNotNullParameter(month, "month");
        Intrinsics.checkNotNullParameter(cells, "cells");
        // Cells are searched only when this month object is the requested year and month. Dim
        // cells are skipped, so a day number from a neighboring month in the padding cannot match.
        if (month.optInt("y") == year && month.optInt("m") == onMonth) {
            int len = cells.length();
            for (int i = 0; i < len; i++) {
                JSONObject c = cells.optJSONObject(i);
                if (c != null && !c.optBoolean("dim", false) && c.optInt("d") == onDay) {
                    // Cell index 17 gives row start 14 and column 3.
                    return TuplesKt.to((i / 7) * 7, i % 7);
                }
            }
        }
        // With 35 cells the fallback row starts at 28. With no cells, (-1/7)*7 truncates to 0 in
        // Java, and the column is -1.
        return TuplesKt.to(((cells.length() - 1) / 7) * 7, -1);
    }

}
