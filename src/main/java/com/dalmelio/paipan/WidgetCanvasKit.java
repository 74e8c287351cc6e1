/*
 * Sizes, scales and paints the app's home-screen widgets, which are drawn as bitmaps on a Canvas
 * and hosted in RemoteViews. A provider typically reads the host's size with getWidgetSize, fits a
 * card into it with createCardFrame, then applies that CardFrame to the views with
 * applyFramePadding and applyCardLayout. It caps the bitmap with getCanvasSize and draws into it
 * through drawScaledCanvas, whose block works in fixed base coordinates. The text helpers, colour
 * lookups and PendingIntent builders are stateless, so calls can come in any order and from any
 * widget.
 */
package com.dalmelio.paipan;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import kotlin.Unit;
import kotlin.TuplesKt;
import kotlin.Pair;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.collections.CollectionsKt;

import kotlin.math.MathKt;

import kotlin.ranges.RangesKt;

import kotlin.sequences.SequencesKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WidgetCanvasKit {

    /**
     * Shared stateless instance; none of the methods keep state between calls.
     */
    @NotNull
    public static final WidgetCanvasKit INSTANCE = new WidgetCanvasKit();

    @NotNull
    public static final String LINK_BASE_URL = "demo://link.example";

    /**
     * Broadcast action set by createRefreshPendingIntent, with the target widget id carried under
     * EXTRA_WIDGET_ID.
     */
    @NotNull
    public static final String ACTION_WIDGET_MANUAL_REFRESH = "com.dalmelio.paipan.action.WIDGET_MANUAL_REFRESH";

    @NotNull
    public static final String EXTRA_WIDGET_ID = "manual_refresh_widget_id";

    /**
     * Bundle key read by getCanvasSize; a positive int caps the canvas area in pixels, and zero or
     * a missing key means no cap.
     */
    @NotNull
    public static final String EXTRA_CANVAS_MAX_PIXELS = "com.dalmelio.paipan.widget.CANVAS_MAX_PIXELS";

    /**
     * Also the floor, in dp, for the badge size in applyCardLayout.
     */
    public static final float TITLE_TEXT_SIZE_DP = 14.0f;

    /**
     * Day-mode colours keyed by five single-character element names; getElementColor picks between
     * this map and the pale one by night mode.
     */
    @NotNull
    public static final Map<String, Integer> WUXING_COLORS_DEEP = MapsKt.mapOf(new Pair[]{TuplesKt.to("木", -12537789), TuplesKt.to("火", -3866624), TuplesKt.to("土", -7507897), TuplesKt.to("金", -2584300), TuplesKt.to("水", -13011983)});

    @NotNull
    public static final Map<String, Integer> WUXING_COLORS_PALE = MapsKt.mapOf(new Pair[]{TuplesKt.to("木", -10959012), TuplesKt.to("火", -1026229), TuplesKt.to("土", -4549528), TuplesKt.to("金", -1069251), TuplesKt.to("水", -9528577)});

    /**
     * Formats the current date with the device's default time zone; Locale.US keeps the digits
     * ASCII on any device locale.
     */
    @NotNull
    public final String getTodayDateString() {
        String format = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        Intrinsics.checkNotNullExpressionValue(format, "format(...)");
        return format;
    }

    /**
     * Scales the text size down by maxWidth / measured width, since measured width grows about
     * linearly with size. For example, text 200 px wide at size 20 with maxWidth 150 becomes size
     * 15. Text that already fits, or measures zero, leaves the paint unchanged. The paint is
     * modified in place.
     */
    public static final void shrinkTextToWidth(float maxWidth, Paint paint, String text) {
        float measureText = paint.measureText(text);
        if (measureText > maxWidth && measureText > 0.0f) {
            paint.setTextSize((paint.getTextSize() * maxWidth) / measureText);
        }
    }

    /**
     * A null or unknown element falls back to the same value getTitleColor returns for that mode.
     */
    public final int getElementColor(@Nullable String element, boolean night) {
        Integer num = (night ? WUXING_COLORS_PALE : WUXING_COLORS_DEEP).get(element);
        if (num != null) {
            return num.intValue();
        }
        return night ? -855310 : -15066598;
    }

    public final int getTitleColor(boolean night) {
        return night ? -855310 : -15066598;
    }

    public final int getHintColor(boolean night) {
        return night ? -6381917 : -7697778;
    }

    /**
     * Pads canvas_container so that a base-sized layout, scaled uniformly to fit, sits centred in
     * the widget. With 200x100 px base and a 600x200 widget, the scale is min(3, 2) = 2, giving
     * padX 100 and padY 0. With alwaysFill the base width grows to widgetWidth / scale, here 300,
     * so padX drops to 0 and the content spans the full width. Negative leftovers are clamped to
     * zero padding.
     */
    public final void centerCanvasInWidget(@NotNull RemoteViews views, @NotNull Context context, int widgetWidth, int widgetHeight, float baseWidthDp, float baseHeightDp, boolean alwaysFill) {
        Intrinsics.checkNotNullParameter(views, "views");
        Intrinsics.checkNotNullParameter(context, "context");
        float baseWidthPx = dpToPx(context, baseWidthDp);
        float baseHeightPx = dpToPx(context, baseHeightDp);
        float scale = Math.min(widgetWidth / baseWidthPx, widgetHeight / baseHeightPx);
        if (alwaysFill) {
            baseWidthPx = Math.max(baseWidthPx, widgetWidth / scale);
        }
        int padX = MathKt.roundToInt(RangesKt.coerceAtLeast((widgetWidth - (baseWidthPx * scale)) / 2.0f, 0.0f));
        int padY = MathKt.roundToInt(RangesKt.coerceAtLeast((widgetHeight - (baseHeightPx * scale)) / 2.0f, 0.0f));
        views.setViewPadding(R.id.canvas_container, padX, padY, padX, padY);
    }

    public final void applyFramePadding(@NotNull Context context, @NotNull RemoteViews views, @NotNull CardFrame frame) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(views, "views");
        Intrinsics.checkNotNullParameter(frame, "frame");
        // setViewLayoutWidth and setViewLayoutHeight exist only from API 31, so newer hosts get an
        // explicit frame size in dp. Older hosts instead get the frame's insets as container
        // padding.
        if (Build.VERSION.SDK_INT >= 31) {
            float density = context.getResources().getDisplayMetrics().density;
            int dimensionPixelSize = context.getResources().getDimensionPixelSize(R.dimen.widget_card_padding);
            views.setViewPadding(R.id.card_container, dimensionPixelSize, dimensionPixelSize, dimensionPixelSize, dimensionPixelSize);
            views.setViewLayoutWidth(R.id.card_frame, frame.getWidthValue() / density, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.card_frame, frame.getHeightValue() / density, TypedValue.COMPLEX_UNIT_DIP);
            return;
        }
        views.setViewPadding(R.id.card_container, frame.getInsetXValue(), frame.getInsetYValue(), frame.getInsetXValue(), frame.getInsetYValue());
    }

    /**
     * Starts from the frame size and shrinks it uniformly, keeping the aspect ratio, by the
     * stricter of the side limit and the optional area cap. Example: a 1600x800 frame with a
     * 500000 cap gives a side scale of 0.75 and an area scale of sqrt(500000 / 1280000) = 0.625,
     * so the result is 1000x500. Each side is then floored at 50.
     */
    @NotNull
    public final Pair<Integer, Integer> getCanvasSize(@Nullable Bundle bundle, @NotNull CardFrame frame) {
        Number maxPixels;
        Intrinsics.checkNotNullParameter(frame, "frame");
        int widthValue = frame.getWidthValue();
        int heightValue = frame.getHeightValue();
        if (bundle != null) {
            Number configured = Integer.valueOf(bundle.getInt(EXTRA_CANVAS_MAX_PIXELS));
            if (configured.intValue() <= 0) {
                configured = null;
            }
            maxPixels = configured;
        } else {
            maxPixels = null;
        }
        float pixelScale = 1.0f;
        // Neither side may exceed 1200 px
        float sizeScale = Math.min(1.0f, Math.min(1200.0f / RangesKt.coerceAtLeast(widthValue, 1), 1200.0f / RangesKt.coerceAtLeast(heightValue, 1)));
        if (maxPixels != null) {
            int limit = maxPixels.intValue();
            // Long arithmetic keeps the area product from overflowing int.
            long area = (long) widthValue * heightValue;
            if (area > limit) {
                pixelScale = (float) Math.sqrt((double) limit / area);
            }
        }
        float scale = Math.min(sizeScale, pixelScale);
        if (scale < 1.0f) {
            widthValue = (int) (widthValue * scale);
            heightValue = (int) (heightValue * scale);
        }
        return TuplesKt.to(Integer.valueOf(RangesKt.coerceAtLeast(widthValue, 50)), Integer.valueOf(RangesKt.coerceAtLeast(heightValue, 50)));
    }

    /**
     * Shrinks both strings to the page width minus a 10 dp margin on each side. It then places the
     * title centre 12 dp above the page centre and the hint centre 10 dp below it, both
     * horizontally centred.
     */
    public final void drawTitleAndHint(@NotNull Canvas canvas, @NotNull Context context, float pageW, float pageH, boolean isNight, @NotNull String title, @NotNull String hint) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(hint, "hint");
        Paint titlePaint = createPaint(dpToPx(context, TITLE_TEXT_SIZE_DP), getTitleColor(isNight), true);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        Paint hintPaint = createPaint(dpToPx(context, 12.0f), getHintColor(isNight), false);
        hintPaint.setTextAlign(Paint.Align.CENTER);
        float maxTextWidth = pageW - (dpToPx(context, 10.0f) * 2);
        shrinkTextToWidth(maxTextWidth, titlePaint, title);
        shrinkTextToWidth(maxTextWidth, hintPaint, hint);
        float centerX = pageW / 2.0f;
        float centerY = pageH / 2.0f;
        drawCenteredText(canvas, title, centerX, centerY - dpToPx(context, 12.0f), titlePaint);
        drawCenteredText(canvas, hint, centerX, centerY + dpToPx(context, 10.0f), hintPaint);
    }

    public final int getEarthBackground(boolean isNight) {
        return isNight ? -3581358 : -4175290;
    }

    public final int getFireBackground(boolean isNight) {
        return isNight ? -37277 : -2078658;
    }

    public final int getWoodBackground(boolean isNight) {
        return isNight ? -1739917 : -2937041;
    }

    public final int getMetalBackground(boolean isNight) {
        return isNight ? -10044566 : -13730510;
    }

    /**
     * Fits the base dp shape into the slot minus card padding on both sides, using a px-per-dp
     * scale optionally capped by maxWidthDp and maxHeightDp. Insets centre the card in the whole
     * slot. Example: a 500x300 slot, 10 px padding and a 200x100 base give scale min(2.4, 2.8) =
     * 2.4, a 480x240 card and insets 10 and 30. With maxHeightDp 80 at density 2, the scale
     * becomes 1.6, giving a 320x160 card and insets 90 and 70.
     */
    @NotNull
    public final CardFrame createCardFrame(@NotNull Context context, @NotNull Pair<Integer, Integer> slotSize, float baseWidthDp, float baseHeightDp, @Nullable Float maxWidthDp, @Nullable Float maxHeightDp, boolean fillWidth) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(slotSize, "slotSize");
        float density = context.getResources().getDisplayMetrics().density;
        int dimensionPixelSize = context.getResources().getDimensionPixelSize(R.dimen.widget_card_padding);
        // Sizes are floored at 1 so later divisions and the returned card never reach zero.
        int slotWidth = RangesKt.coerceAtLeast(slotSize.getFirst().intValue(), 1);
        int slotHeight = RangesKt.coerceAtLeast(slotSize.getSecond().intValue(), 1);
        int cardWidth = RangesKt.coerceAtLeast((slotWidth - (dimensionPixelSize * 2)), 1);
        float scale = Math.min(cardWidth / baseWidthDp, RangesKt.coerceAtLeast((slotHeight - (dimensionPixelSize * 2)), 1) / baseHeightDp);
        if (maxWidthDp != null) {
            scale = Math.min(scale, (maxWidthDp.floatValue() * density) / baseWidthDp);
        }
        if (maxHeightDp != null) {
            scale = Math.min(scale, (maxHeightDp.floatValue() * density) / baseHeightDp);
        }
        // Without fillWidth the card keeps the base aspect ratio
        if (!fillWidth) {
            cardWidth = RangesKt.coerceAtLeast(MathKt.roundToInt(baseWidthDp * scale), 1);
        }
        int cardHeight = RangesKt.coerceAtLeast(MathKt.roundToInt(baseHeightDp * scale), 1);
        return new CardFrame(cardWidth, cardHeight, MathKt.roundToInt((slotWidth - cardWidth) / 2.0f), MathKt.roundToInt((slotHeight - cardHeight) / 2.0f));
    }

    /**
     * Returns the largest start hour not after the current hour in the device's time zone. For
     * example, 14 gives 13, 0 gives 0 and 23 gives 23.
     */
    public final int getCurrentShichenHour() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int result = 0;
        // Start hours of the two-hour periods
        for (int start : new int[]{0, 1, 3, 5, 7, 9, 11, 13, 15, 17, 19, 21, 23}) {
            if (start > hour) {
                break;
            }
            result = start;
        }
        return result;
    }

    /**
     * Builds a VIEW intent for the link base plus path, limited to this app's package so only its
     * own activities resolve it. FLAG_UPDATE_CURRENT refreshes the extras of a matching
     * PendingIntent, and FLAG_IMMUTABLE stops the host from altering it.
     */
    @NotNull
    public final PendingIntent createOpenPendingIntent(@NotNull Context context, @NotNull String path, int requestCode) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(path, "path");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK_BASE_URL + path)).setPackage(context.getPackageName());
        Intrinsics.checkNotNullExpressionValue(intent, "setPackage(...)");
        PendingIntent activity = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intrinsics.checkNotNullExpressionValue(activity, "getActivity(...)");
        return activity;
    }

    /**
     * Returns extra times the smaller of the two actual/base ratios, so content scaled by it fits
     * both dimensions.
     */
    public final float scaleFactor(int actualW, int actualH, float baseWidthDp, float baseHeightDp, float extra) {
        return extra * Math.min(actualW / baseWidthDp, actualH / baseHeightDp);
    }

    public final float dpToPx(@NotNull Context context, float dp) {
        Intrinsics.checkNotNullParameter(context, "context");
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Keeps the low 24 colour bits and puts alpha in the top byte; for example, alpha 128 on an
     * opaque colour gives the same colour at about half opacity.
     */
    public final int withAlpha(int color, int alpha) {
        return (color & 16777215) | (alpha << 24);
    }

    public final boolean isNightMode(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Combines the ids the manager knows for the provider with the ids passed in, dropping
     * duplicates while keeping first-seen order. If the manager lookup throws, only the passed ids
     * are returned.
     */
    @NotNull
    public final int[] getWidgetIds(@NotNull Context context, @NotNull AppWidgetManager mgr, @NotNull Class<?> providerClass, @NotNull int[] passed) {
        int[] ids;
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(mgr, "mgr");
        Intrinsics.checkNotNullParameter(providerClass, "providerClass");
        Intrinsics.checkNotNullParameter(passed, "passed");
        try {
            ids = mgr.getAppWidgetIds(new ComponentName(context, providerClass));
        } catch (Exception e) {
            ids = new int[0];
        }
        Intrinsics.checkNotNull(ids);
        return CollectionsKt.toIntArray(SequencesKt.toList(SequencesKt.distinct(SequencesKt.plus(ArraysKt.asSequence(ids), ArraysKt.asSequence(passed)))));
    }

    /**
     * Because ascent is negative, shifting the baseline by minus half of ascent plus descent puts
     * the glyphs' vertical middle on centerY. Returns the drawn width for the caller's layout.
     */
    public final float drawCenteredText(@NotNull Canvas canvas, @NotNull String text, float x, float centerY, @NotNull Paint paint) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        Intrinsics.checkNotNullParameter(text, "text");
        Intrinsics.checkNotNullParameter(paint, "paint");
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        canvas.drawText(text, x, centerY - ((fontMetrics.ascent + fontMetrics.descent) / 2.0f), paint);
        return paint.measureText(text);
    }

    /**
     * The data URI differs per provider class and widget id, so each widget gets its own
     * PendingIntent, since extras alone do not tell intents apart. The request code is derived
     * from the same pair.
     */
    @NotNull
    public final PendingIntent createRefreshPendingIntent(@NotNull Context context, @NotNull Class<?> providerClass, int widgetId) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(providerClass, "providerClass");
        Intent intent = new Intent(context, providerClass);
        intent.setAction(ACTION_WIDGET_MANUAL_REFRESH);
        intent.setData(Uri.parse("demo://link.example/widget-refresh/" + providerClass.getSimpleName() + "/" + widgetId));
        intent.putExtra(EXTRA_WIDGET_ID, widgetId);
        PendingIntent broadcast = PendingIntent.getBroadcast(context, (providerClass.getName().hashCode() * 31) + widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intrinsics.checkNotNullExpressionValue(broadcast, "getBroadcast(...)");
        return broadcast;
    }

    /**
     * No-op below API 31, where these RemoteViews layout setters are unavailable. The badge size
     * and margins grow with the frame's scale over the base size. For example, a 600 px frame
     * width over a 200 dp base at density 2 gives 1.5, so a 20 dp title size becomes 30 dp. The
     * size never drops below TITLE_TEXT_SIZE_DP.
     */
    public final void applyCardLayout(@NotNull Context context, @NotNull RemoteViews views, @NotNull CardFrame frame, float baseWidthDp, float baseHeightDp, float titleSizeDp, float endDp, float topDp, float bottomDp) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(views, "views");
        Intrinsics.checkNotNullParameter(frame, "frame");
        if (Build.VERSION.SDK_INT < 31) {
            return;
        }
        float scale = Math.min(frame.getWidthValue() / dpToPx(context, baseWidthDp), frame.getHeightValue() / dpToPx(context, baseHeightDp));
        float size = RangesKt.coerceAtLeast(titleSizeDp * scale, TITLE_TEXT_SIZE_DP);
        views.setViewLayoutWidth(R.id.card_badge, size, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.card_badge, size, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.card_badge, RemoteViews.MARGIN_END, endDp * scale, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.card_badge, RemoteViews.MARGIN_TOP, topDp * scale, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.card_badge, RemoteViews.MARGIN_BOTTOM, bottomDp * scale, TypedValue.COMPLEX_UNIT_DIP);
    }

    /**
     * Reads the host-reported sizes in dp and converts them to px, floored at 50. A missing
     * bundle, or a zero or absent value, falls back to the given defaults.
     */
    @NotNull
    public final Pair<Integer, Integer> getWidgetSize(@NotNull Context context, @Nullable Bundle options, int defaultWidthDp, int defaultHeightDp) {
        Intrinsics.checkNotNullParameter(context, "context");
        float density = context.getResources().getDisplayMetrics().density;
        int widthDp = defaultWidthDp;
        if (options != null) {
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            if (minWidth > 0) {
                widthDp = minWidth;
            }
        }
        int heightDp = defaultHeightDp;
        if (options != null) {
            int maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
            if (maxHeight > 0) {
                heightDp = maxHeight;
            }
        }
        return TuplesKt.to(Integer.valueOf(RangesKt.coerceAtLeast((int) (widthDp * density), 50)), Integer.valueOf(RangesKt.coerceAtLeast((int) (heightDp * density), 50)));
    }

    /**
     * Centres and uniformly scales the canvas so that the block can draw in base pixel
     * coordinates. It passes the block the page width and height in those units. With fillWidth
     * the page widens to actualW / scale, so the drawing spans the full width. save and restore
     * keep the translate and scale from leaking into later drawing on the same canvas.
     */
    public final void drawScaledCanvas(@NotNull Canvas canvas, @NotNull Context context, int actualW, int actualH, float baseWidthDp, float baseHeightDp, boolean fillWidth, @NotNull Function2<? super Float, ? super Float, Unit> block) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(block, "block");
        float baseHeightPx = dpToPx(context, baseHeightDp);
        float baseWidthPx = dpToPx(context, baseWidthDp);
        float scale = Math.min(actualW / baseWidthPx, actualH / baseHeightPx);
        if (fillWidth) {
            baseWidthPx = Math.max(baseWidthPx, actualW / scale);
        }
        canvas.save();
        canvas.translate((actualW - (baseWidthPx * scale)) / 2.0f, (actualH - (baseHeightPx * scale)) / 2.0f);
        canvas.scale(scale, scale);
        block.invoke(Float.valueOf(baseWidthPx), Float.valueOf(baseHeightPx));
        canvas.restore();
    }

    /**
     * Anti-aliasing keeps scaled text and shapes smooth on the bitmap.
     */
    @NotNull
    public final Paint createPaint(float textSizePx, int color, boolean bold) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSizePx);
        paint.setColor(color);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        return paint;
    }

    /**
     * Kotlin default-argument entry point: bit 4 of the mask marks an omitted bold, which then
     * defaults to false.
     */
    public static Paint createPaint$default(WidgetCanvasKit widgetCanvasKit, float textSizePx, int color, boolean bold, int mask, Object marker) {
        if ((mask & 4) != 0) {
            bold = false;
        }
        return widgetCanvasKit.createPaint(textSizePx, color, bold);
    }

    /**
     * Mask bit 64 marks an omitted alwaysFill, which then defaults to false.
     */
    public static void centerCanvasInWidget$default(WidgetCanvasKit widgetCanvasKit, RemoteViews views, Context context, int widgetWidth, int widgetHeight, float baseWidthDp, float baseHeightDp, boolean alwaysFill, int mask, Object marker) {
        if ((mask & 64) != 0) {
            alwaysFill = false;
        }
        widgetCanvasKit.centerCanvasInWidget(views, context, widgetWidth, widgetHeight, baseWidthDp, baseHeightDp, alwaysFill);
    }

    /**
     * Mask bits 16, 32 and 64 mark omitted maxWidthDp, maxHeightDp and fillWidth, which then
     * default to null, null and false.
     */
    public static CardFrame createCardFrame$default(WidgetCanvasKit widgetCanvasKit, Context context, Pair<Integer, Integer> slotSize, float baseWidthDp, float baseHeightDp, Float maxWidthDp, Float maxHeightDp, boolean fillWidth, int mask, Object marker) {
        if ((mask & 16) != 0) {
            maxWidthDp = null;
        }
        if ((mask & 32) != 0) {
            maxHeightDp = null;
        }
        if ((mask & 64) != 0) {
            fillWidth = false;
        }
        return widgetCanvasKit.createCardFrame(context, slotSize, baseWidthDp, baseHeightDp, maxWidthDp, maxHeightDp, fillWidth);
    }

    /**
     * Mask bit 64 marks an omitted fillWidth, which then defaults to false.
     */
    public static void drawScaledCanvas$default(WidgetCanvasKit widgetCanvasKit, Canvas canvas, Context context, int actualW, int actualH, float baseWidthDp, float baseHeightDp, boolean fillWidth, Function2<? super Float, ? super Float, Unit> block, int mask, Object marker) {
        if ((mask & 64) != 0) {
            fillWidth = false;
        }
        widgetCanvasKit.drawScaledCanvas(canvas, context, actualW, actualH, baseWidthDp, baseHeightDp, fillWidth, block);
    }

    /**
     * Immutable card size and centring insets in pixels, produced by createCardFrame and consumed
     * by the padding and layout helpers. Equality and hashing use all four values.
     */
    public static final class CardFrame {
        public final int width;
        public final int height;
        public final int insetX;
        public final int insetY;

        public CardFrame(int width, int height, int insetX, int insetY) {
            this.width = width;
            this.height = height;
            this.insetX = insetX;
            this.insetY = insetY;
        }

        /**
         * Each set mask bit, from 1 for width up to 8 for insetY, keeps the current value for that
         * field.
         */
        public static CardFrame copy$default(CardFrame cardFrame, int width, int height, int insetX, int insetY, int mask, Object marker) {
            if ((mask & 1) != 0) {
                width = cardFrame.width;
            }
            if ((mask & 2) != 0) {
                height = cardFrame.height;
            }
            if ((mask & 4) != 0) {
                insetX = cardFrame.insetX;
            }
            if ((mask & 8) != 0) {
                insetY = cardFrame.insetY;
            }
            return cardFrame.copy(width, height, insetX, insetY);
        }

        public final int component1() {
            return this.width;
        }

        public final int component2() {
            return this.height;
        }

        public final int component3() {
            return this.insetX;
        }

        public final int component4() {
            return this.insetY;
        }

        @NotNull
        public final CardFrame copy(int width, int height, int insetX, int insetY) {
            return new CardFrame(width, height, insetX, insetY);
        }

        public final int getHeightValue() {
            return this.height;
        }

        public final int getInsetXValue() {
            return this.insetX;
        }

        public final int getInsetYValue() {
            return this.insetY;
        }

        public final int getWidthValue() {
            return this.width;
        }

        @Override
        public boolean equals(@Nullable Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof CardFrame)) {
                return false;
            }
            CardFrame cardFrame = (CardFrame) other;
            return this.width == cardFrame.width && this.height == cardFrame.height && this.insetX == cardFrame.insetX && this.insetY == cardFrame.insetY;
        }

        @Override
        public int hashCode() {
            return (((((Integer.hashCode(this.width) * 31) + Integer.hashCode(this.height)) * 31) + Integer.hashCode(this.insetX)) * 31) + Integer.hashCode(this.insetY);
        }

        @Override
        @NotNull
        public String toString() {
            return "CardFrame(width=" + this.width + ", height=" + this.height + ", insetX=" + this.insetX + ", insetY=" + this.insetY + ")";
        }
    }
}
