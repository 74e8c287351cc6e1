/*
 * Renders a month calendar widget as a single bitmap and wraps it in RemoteViews.
 * createRemoteViews sizes a card frame from the widget options, reads the current month JSON and
 * slot label from the shared preferences, and hands them to renderBitmap. renderBitmap paints a
 * rounded background in real pixels and then calls drawCalendar inside a scaled canvas, where
 * layout works on the 320 by 320 design size. drawCalendar lays out a title row, a right-aligned
 * date line, a weekday header and a seven-column grid of day cells read from the "cells" array.
 */
package com.dalmelio.paipan;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.RemoteViews;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONObject;

import app.widget.CalendarWidgetData;
import app.widget.CanvasType;

public final class CalMonthWidgetProvider extends ZxWidgetProviderBase {
    /**
     * Design height in logical units; the frame, the canvas scaling and the centering all use this
     * pair of constants.
     */
    @Deprecated
    public static final float DEFAULT_HEIGHT = 320.0f;
    @Deprecated
    public static final float DEFAULT_WIDTH = 320.0f;

    @NotNull
    public final CanvasType canvasType = CanvasType.SQUARE_CANVAS;

    @NotNull
    public static final Companion Companion = new Companion(null);

    @Override
    @NotNull
    public CanvasType getSizeProvider() {
        return this.canvasType;
    }

    @Override
    @NotNull
    public RemoteViews createRemoteViews(@NotNull Context context, @NotNull SharedPreferences widgetData, @Nullable Bundle options) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(widgetData, "widgetData");
        // The frame starts from the widget's reported size, with 320 by 320 as the fallback, and
        // is fitted to the design size.
        WidgetCanvasKit.CardFrame frame = WidgetCanvasKit.INSTANCE.createCardFrame(context, WidgetCanvasKit.INSTANCE.getWidgetSize(context, options, 320, 320), DEFAULT_WIDTH, DEFAULT_HEIGHT, null, null, false);
        Pair<Integer, Integer> canvasSize = WidgetCanvasKit.INSTANCE.getCanvasSize(options, frame);
        int canvasW = canvasSize.getFirst();
        int canvasH = canvasSize.getSecond();
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_cal_month);
        // The bitmap is drawn at the frame's canvas size, so its pixel dimensions follow the
        // options rather than the design size.
        Bitmap bitmap = renderBitmap(context, CalendarWidgetData.INSTANCE.getCurrentMonthData(widgetData), canvasW, canvasH, CalendarWidgetData.INSTANCE.readCurrentSlotLabel(widgetData));
        views.setImageViewBitmap(R.id.widget_canvas, bitmap);
        // Tapping anywhere on the widget root opens the app at "/calendar".
        views.setOnClickPendingIntent(R.id.widget_root, WidgetCanvasKit.INSTANCE.createOpenPendingIntent(context, "/calendar", 4));
        WidgetCanvasKit.INSTANCE.applyFramePadding(context, views, frame);
        // Centering uses the frame's pixel size and the design size, so the bitmap keeps its 320
        // by 320 proportions inside the widget.
        WidgetCanvasKit.INSTANCE.centerCanvasInWidget(views, context, frame.getWidthValue(), frame.getHeightValue(), DEFAULT_WIDTH, DEFAULT_HEIGHT, false);
        return views;
    }

    @NotNull
    public final Bitmap renderBitmap(@NotNull final Context context, @Nullable final JSONObject data, int w, int h, @Nullable final String slotLabel) {
        Intrinsics.checkNotNullParameter(context, "context");
        final boolean isDark = WidgetCanvasKit.INSTANCE.isNightMode(context);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Intrinsics.checkNotNullExpressionValue(bmp, "createBitmap(...)");
        final Canvas canvas = new Canvas(bmp);
        // Anti-aliasing keeps the rounded corners smooth.
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        bg.setColor(isDark ? -14935010 : Color.WHITE);
        // The corner radius comes from scaleFactor, given the bitmap size, the design size and 16.
        float scale = WidgetCanvasKit.INSTANCE.scaleFactor(w, h, DEFAULT_WIDTH, DEFAULT_HEIGHT, 16.0f);
        canvas.drawRoundRect(new RectF(0.0f, 0.0f, w, h), scale, scale, bg);
        WidgetCanvasKit.INSTANCE.drawScaledCanvas(canvas, context, w, h, DEFAULT_WIDTH, DEFAULT_HEIGHT, false, new Function2<Float, Float, Unit>() {
            @Override
            public Unit invoke(Float width, Float height) {
                // width and height here are the logical size handed over by drawScaledCanvas, not
                // the bitmap's pixel size.
                drawCalendar(canvas, context, isDark, data, slotLabel, width, height);
                return Unit.INSTANCE;
            }
        });
        return bmp;
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }

    /**
     * Draws the month into logical coordinates; pixel offsets come from dpToPxLocal, so spacing
     * grows with screen density while the canvas is scaled separately.
     */
    public final void drawCalendar(Canvas canvas, Context context, boolean isDark, JSONObject data, String slotLabel, float logicalW, float logicalH) {
        // With no data, or no "cells" array below, only the title placeholder is drawn and the
        // grid is skipped.
        if (data == null) {
            CalendarWidgetData.INSTANCE.drawTitle(canvas, context, (int) logicalW, (int) logicalH, isDark);
            return;
        }
        JSONArray cells = data.optJSONArray("cells");
        if (cells == null) {
            CalendarWidgetData.INSTANCE.drawTitle(canvas, context, (int) logicalW, (int) logicalH, isDark);
            return;
        }
        int textColor = WidgetCanvasKit.INSTANCE.getTitleColor(isDark);
        int mutedColor = WidgetCanvasKit.INSTANCE.getHintColor(isDark);
        int hiColor = WidgetCanvasKit.INSTANCE.getWoodBackground(isDark);
        int redColor = WidgetCanvasKit.INSTANCE.getFireBackground(isDark);
        float padding = dpToPxLocal(context, 12.0f);
        // This index is compared with each cell index in the grid loop, so only the matching cell
        // gets the highlight and white day number.
        int todayIdx = CalendarWidgetData.INSTANCE.findTodayCellIndex(data, cells);
        float titleSize = dpToPxLocal(context, 15.0f);
        // The title's vertical center sits 9dp below the top padding, 21dp from the top at density
        // 1.
        float titleY = padding + dpToPxLocal(context, 9.0f);
        float innerW = logicalW - (2 * padding);
        Paint titlePaint = WidgetCanvasKit.INSTANCE.createPaint(titleSize, textColor, true);
        String title = data.optString("title");
        Intrinsics.checkNotNull(title);
        WidgetCanvasKit.INSTANCE.drawCenteredText(canvas, title, padding, titleY, titlePaint);
        CharSequence dateLine = CalendarWidgetData.INSTANCE.formatDateLine(cells, todayIdx, true, slotLabel);
        // An empty date line skips the whole date block, so nothing is measured or drawn.
        if (dateLine.length() > 0) {
            Paint datePaint = WidgetCanvasKit.INSTANCE.createPaint(dpToPxLocal(context, 10.5f), mutedColor, false);
            float dateRight = logicalW - padding;
            float titleRight = padding + titlePaint.measureText(title);
            // The date's right edge is kept 28dp left of the right padding; at density 1 with
            // width 320, dateRight is 308 and avail is 280.
            float avail = dateRight - dpToPxLocal(context, 28.0f);
            // The date may fill only the gap between the title's end plus 8dp and avail; a title
            // 60 wide gives titleRight 72 and maxDateW 280 - 80 = 200, and a title wider than that
            // gap drives it negative, which the clamp below turns into 0.
            float maxDateW = avail - (titleRight + dpToPxLocal(context, 8.0f));
            // The date line is right-aligned to the available width and shortened from the start.
            String dateText = TextUtils.ellipsize(dateLine, new TextPaint(datePaint), RangesKt.coerceAtLeast(maxDateW, 0.0f), TextUtils.TruncateAt.START).toString();
            // Subtracting the measured text from avail right-aligns the (possibly shortened) date
            // at avail.
            float dateX = avail - datePaint.measureText(dateText);
            WidgetCanvasKit.INSTANCE.drawCenteredText(canvas, dateText, dateX, titleY, datePaint);
        }
        // Seven equal columns across the padded width; at density 1 and width 320, innerW is 296
        // and cellW about 42.3.
        float cellW = innerW / 7;
        float weekdayOffset = dpToPxLocal(context, 34.0f);
        Paint weekPaint = WidgetCanvasKit.INSTANCE.createPaint(dpToPxLocal(context, 10.0f), mutedColor, false);
        weekPaint.setTextAlign(Paint.Align.CENTER);
        // Reads indices 0 to 6 of the weekday labels, one centered label per column, on a baseline
        // row 34dp below the top padding.
        for (int i = 0; i < 7; i++) {
            float x = padding + (i * cellW);
            WidgetCanvasKit.INSTANCE.drawCenteredText(canvas, CalendarWidgetData.INSTANCE.getWeekdayLabels()[i], x + (cellW / 2.0f), padding + weekdayOffset, weekPaint);
        }
        int rawRows = data.optInt("rows", 5);
        // "rows" defaults to 5 and is clamped to at least 1, so the cell height below never
        // divides by zero or a negative count.
        int rows = RangesKt.coerceAtLeast(rawRows, 1);
        float gridTop = padding + weekdayOffset + dpToPxLocal(context, 9.0f);
        // The grid runs from 9dp under the weekday row to the bottom padding; at density 1 and
        // height 320, gridTop is 55, gridH 253 and with 5 rows cellH is 50.6.
        float gridH = (logicalH - padding) - gridTop;
        float cellH = gridH / rows;
        int count = cells.length();
        // Cells fill the grid row by row, seven per row: index 9 lands in row 1, column 2; a null
        // entry is skipped but still takes its slot.
        for (int idx = 0; idx < count; idx++) {
            JSONObject cell = cells.optJSONObject(idx);
            if (cell != null) {
                int row = idx / 7;
                int col = idx % 7;
                float x2 = padding + (col * cellW);
                float centerX = x2 + (cellW / 2.0f);
                float y = gridTop + (row * cellH);
                float centerY = y + (cellH / 2.0f);
                boolean isToday = idx == todayIdx;
                boolean dim = cell.optBoolean("dim", false);
                // Columns 0 and 6 count as weekend and get the red day number unless the cell is
                // today.
                int weekend = (col == 0 || col == 6) ? 1 : 0;
                if (isToday) {
                    // Today's cell gets a rounded highlight inset 1.5dp from the cell edges with a
                    // 6dp corner radius, drawn before the text so the text stays on top.
                    float inset = dpToPxLocal(context, 1.5f);
                    RectF rect = new RectF(x2 + inset, y + inset, (x2 + cellW) - inset, (y + cellH) - inset);
                    float r = dpToPxLocal(context, 6.0f);
                    Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    bgPaint.setColor(hiColor);
                    canvas.drawRoundRect(rect, r, r, bgPaint);
                }
                float daySize = dpToPxLocal(context, 12.0f);
                float lineSize = dpToPxLocal(context, 8.5f);
                float ganSize = dpToPxLocal(context, 8.5f);
                float spacing = dpToPxLocal(context, 1.5f);
                // The day number and the lb and gz lines are stacked and centered as one block: 12
                // + 8.5 + 8.5 + 1.5 + 1.5 = 32dp tall, so dayY is centerY - 16 + 6, that is 10dp
                // above the cell center.
                float totalH = daySize + lineSize + ganSize + spacing + spacing;
                float dayY = (centerY - (totalH / 2.0f)) + (daySize / 2.0f);
                int dayColor = textColor;
                // Color precedence is today (white), then weekend (red), then the normal text
                // color; dimming is applied afterwards by dimmedColor.
                if (isToday) {
                    dayColor = Color.WHITE;
                } else if (weekend != 0) {
                    dayColor = redColor;
                }
                Paint dayPaint = WidgetCanvasKit.INSTANCE.createPaint(daySize, dimmedColor(dim, isToday, dayColor), true);
                dayPaint.setTextAlign(Paint.Align.CENTER);
                WidgetCanvasKit.INSTANCE.drawCenteredText(canvas, String.valueOf(cell.optInt("d")), centerX, dayY, dayPaint);
                // The second line's center is half the day size, one spacing and half its own size
                // below the day center: 6 + 1.5 + 4.25 = 11.75dp lower.
                float lineY = (((dayY + (daySize / 2.0f)) + spacing) + (lineSize / 2.0f));
                String lb = cell.optString("lb");
                Intrinsics.checkNotNull(lb);
                // An empty lb skips only its own line; the gz line keeps its fixed slot below.
                if (lb.length() > 0) {
                    // Today uses a fixed color constant; otherwise an "f" value of 1 selects the
                    // red color and anything else the muted color.
                    int lunarColor = isToday ? -419430401 : cell.optInt("f") == 1 ? redColor : mutedColor;
                    Paint linePaint = WidgetCanvasKit.INSTANCE.createPaint(lineSize, dimmedColor(dim, isToday, lunarColor), false);
                    linePaint.setTextAlign(Paint.Align.CENTER);
                    WidgetCanvasKit.INSTANCE.drawCenteredText(canvas, lb, centerX, lineY, linePaint);
                }
                // The third line sits the same 11.75dp below the second one.
                float ganY = (((lineY + (lineSize / 2.0f)) + spacing) + (ganSize / 2.0f));
                String gz = cell.optString("gz");
                Intrinsics.checkNotNull(gz);
                if (gz.length() > 0) {
                    // Today again uses a fixed color constant; other cells use the muted color.
                    int ganColor = isToday ? -637534209 : mutedColor;
                    Paint ganPaint = WidgetCanvasKit.INSTANCE.createPaint(ganSize, dimmedColor(dim, isToday, ganColor), false);
                    ganPaint.setTextAlign(Paint.Align.CENTER);
                    WidgetCanvasKit.INSTANCE.drawCenteredText(canvas, gz, centerX, ganY, ganPaint);
                }
                int dot = cell.optInt("w");
                // Only "w" values 1 and 2 draw a marker, placed 6dp in from the cell's top-right
                // corner; any other value draws nothing.
                if (dot == 1 || dot == 2) {
                    CalendarWidgetData.INSTANCE.drawDot(canvas, context, dot, (x2 + cellW) - dpToPxLocal(context, 6.0f), y + dpToPxLocal(context, 6.0f), isDark);
                }
            }
        }
    }

    /**
     * Fades a color to alpha 115 only for cells marked dim that are not today, so today's cell is
     * never faded.
     */
    public static final int dimmedColor(boolean dim, boolean isToday, int color) {
        if (dim && !isToday) {
            return WidgetCanvasKit.INSTANCE.withAlpha(color, 115);
        }
        return color;
    }

    /**
     * Converts dp to pixels through WidgetCanvasKit, used for every spacing and text size in
     * drawCalendar.
     */
    public static final float dpToPxLocal(Context context, float dp) {
        return WidgetCanvasKit.INSTANCE.dpToPx(context, dp);
    }
}
