/*
 * Renders a wide widget showing a chart from the "pc_month" preference entry. createRemoteViews
 * sizes a card frame on a 320 by 150 design, parses the stored JSON, and passes it to
 * renderBitmap, which paints a rounded background and then draws inside a scaled canvas. The chart
 * is drawn by BaziDrawer only when the data passes all of its checks; in every other case an open
 * hint is drawn instead.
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
import android.widget.RemoteViews;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONObject;

import app.widget.BaziDrawer;
import app.widget.CanvasType;
import app.widget.WeekStripRenderer;

public final class PcBzWidgetProvider extends ZxWidgetProviderBase {
    @Deprecated
    public static final float DEFAULT_HEIGHT = 150.0f;
    @Deprecated
    public static final float DEFAULT_WIDTH = 320.0f;

    @NotNull
    public final CanvasType canvasType = CanvasType.WIDE_CANVAS;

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
        // The widget's reported size falls back to 320 by 150 when the options give none.
        WidgetCanvasKit.CardFrame frame = WidgetCanvasKit.INSTANCE.createCardFrame(context, WidgetCanvasKit.INSTANCE.getWidgetSize(context, options, 320, 150), DEFAULT_WIDTH, DEFAULT_HEIGHT, null, null, false);
        Pair<Integer, Integer> canvasSize = WidgetCanvasKit.INSTANCE.getCanvasSize(options, frame);
        int canvasW = canvasSize.getFirst();
        int canvasH = canvasSize.getSecond();
        JSONObject data = null;
        try {
            // A missing key gives a null string and so null data, the same result as a parse
            // failure.
            String raw = widgetData.getString("pc_month", null);
            data = raw != null ? new JSONObject(raw) : null;
        } catch (Exception e) {
            // Unreadable data is drawn as the empty state.
        }
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_pc_bz);
        Bitmap bitmap = renderBitmap(context, data, canvasW, canvasH);
        views.setImageViewBitmap(R.id.widget_canvas, bitmap);
        // Tapping the widget root opens the app at "/personal-calendar".
        views.setOnClickPendingIntent(R.id.widget_root, WidgetCanvasKit.INSTANCE.createOpenPendingIntent(context, "/personal-calendar", 6));
        WidgetCanvasKit.INSTANCE.applyFramePadding(context, views, frame);
        WidgetCanvasKit.INSTANCE.centerCanvasInWidget(views, context, frame.getWidthValue(), frame.getHeightValue(), DEFAULT_WIDTH, DEFAULT_HEIGHT, false);
        return views;
    }

    @NotNull
    public final Bitmap renderBitmap(@NotNull final Context context, @Nullable final JSONObject data, int w, int h) {
        Intrinsics.checkNotNullParameter(context, "context");
        final boolean isDark = WidgetCanvasKit.INSTANCE.isNightMode(context);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Intrinsics.checkNotNullExpressionValue(bmp, "createBitmap(...)");
        final Canvas canvas = new Canvas(bmp);
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Dark mode paints a black background and light mode a white one, with the rounded corners
        // radius from scaleFactor.
        bg.setColor(isDark ? Color.BLACK : Color.WHITE);
        float scale = WidgetCanvasKit.INSTANCE.scaleFactor(w, h, DEFAULT_WIDTH, DEFAULT_HEIGHT, 16.0f);
        canvas.drawRoundRect(new RectF(0.0f, 0.0f, w, h), scale, scale, bg);
        WidgetCanvasKit.INSTANCE.drawScaledCanvas(canvas, context, w, h, DEFAULT_WIDTH, DEFAULT_HEIGHT, false, new Function2<Float, Float, Unit>() {
            @Override
            public Unit invoke(Float width, Float height) {
                JSONObject bz = data != null ? data.optJSONObject("bz") : null;
                // The chart needs data present, "empty" not set to true, a "bz" object, and at
                // least four entries in its "p" array; a missing array counts as zero entries.
                if (data != null && !data.optBoolean("empty", false) && bz != null) {
                    JSONArray entries = bz.optJSONArray("p");
                    if ((entries != null ? entries.length() : 0) >= 4) {
                        // A 12dp inset is applied on every side of the logical area before the
                        // chart bounds are handed to BaziDrawer.
                        float padX = dpToPx(context, 12.0f);
                        BaziDrawer.INSTANCE.draw(canvas, context, isDark, data, bz, padX, width - padX, padX, height - padX);
                        return Unit.INSTANCE;
                    }
                }
                // Any failed check lands here and draws an open hint with a fixed label over the
                // full logical size, truncated to whole units.
                WeekStripRenderer.INSTANCE.drawOpenHint(canvas, context, (int) (float) width, (int) (float) height, isDark, "个人历");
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
     * Converts dp to pixels through WidgetCanvasKit for the chart inset.
     */
    private static final float dpToPx(Context context, float dp) {
        return WidgetCanvasKit.INSTANCE.dpToPx(context, dp);
    }
}
