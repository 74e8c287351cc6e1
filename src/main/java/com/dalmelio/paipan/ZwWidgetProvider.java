/*
 * Draws the wide home-screen widget as one bitmap: it builds a card frame from the launcher's
 * options, paints a rounded background whose colour follows night mode, and has WidgetCanvasKit
 * draw the app name with a fixed hint inside the 320x150 design space. The bitmap then goes into
 * RemoteViews whose root opens the app. The frame computed first feeds the canvas size, the
 * padding and the centring, so all three work from the same numbers. No SharedPreferences value is
 * read, so stored widget data never changes the picture.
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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import app.widget.CanvasType;

/**
 * Wide widget on the 320x150 canvas. It reads no widget data: it draws the app's title with a hint,
 * and a tap opens the app.
 */
public final class ZwWidgetProvider extends ZxWidgetProviderBase {
    /**
     * The design canvas in dp; it matches WIDE_CANVAS (320 by 150), which getSizeProvider returns.
     */
    public static final float DESIGN_WIDTH = 320.0f;
    public static final float DESIGN_HEIGHT = 150.0f;

    @Override
    @NotNull
    public CanvasType getSizeProvider() {
        return CanvasType.WIDE_CANVAS;
    }

    @Override
    @NotNull
    public RemoteViews createRemoteViews(@NotNull Context context, @NotNull SharedPreferences widgetData, @Nullable Bundle options) {
        WidgetCanvasKit kit = WidgetCanvasKit.INSTANCE;
        WidgetCanvasKit.CardFrame frame = kit.createCardFrame(context, kit.getWidgetSize(context, options, 320, 150), DESIGN_WIDTH, DESIGN_HEIGHT, null, null, false);
        Pair<Integer, Integer> canvasSize = kit.getCanvasSize(options, frame);
        int w = canvasSize.getFirst();
        int h = canvasSize.getSecond();
        // A new ARGB_8888 bitmap starts fully transparent, so the corners outside the rounded
        // rectangle stay see-through.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        boolean night = kit.isNightMode(context);
        Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
        background.setColor(night ? Color.BLACK : Color.WHITE);
        // A 16-unit corner radius at design size, passed to kit.scaleFactor together with the real
        // and design sizes.
        float radius = kit.scaleFactor(w, h, DESIGN_WIDTH, DESIGN_HEIGHT, 16.0f);
        canvas.drawRoundRect(new RectF(0.0f, 0.0f, w, h), radius, radius, background);
        String title = context.getString(R.string.app_name);
        // The callback is a Kotlin function type, so the Java lambda must return Unit.INSTANCE.
        kit.drawScaledCanvas(canvas, context, w, h, DESIGN_WIDTH, DESIGN_HEIGHT, false, (width, height) -> {
            kit.drawTitleAndHint(canvas, context, width, height, night, title, "打开 App");
            return Unit.INSTANCE;
        });
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_zw);
        views.setImageViewBitmap(R.id.widget_canvas, bitmap);
        // A tap anywhere on the root fires the pending intent for path "/";
        // zwDrawsItsTitleAndOpensTheApp checks that it starts MainActivity with ACTION_VIEW.
        views.setOnClickPendingIntent(R.id.widget_root, kit.createOpenPendingIntent(context, "/", 5));
        kit.applyFramePadding(context, views, frame);
        // Uses the frame's own width and height, so the centring matches the frame the canvas was
        // sized from.
        kit.centerCanvasInWidget(views, context, frame.getWidthValue(), frame.getHeightValue(), DESIGN_WIDTH, DESIGN_HEIGHT, false);
        return views;
    }
}
