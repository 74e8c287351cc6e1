/*
 * Builds the daily tarot widget: createRemoteViews picks a wide 320 by 150 or a compact 123 by 123
 * design size, renders the day's image, and on API 31 and above overlays a card flipper placed by
 * updateSlotLayout. The tap action depends on the loaded data, either opening a link or sending a
 * flip broadcast. Subclasses change the size only by overriding isCompact and getSizeProvider.
 */
package com.dalmelio.paipan;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.RequiresApi;

import kotlin.Pair;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import app.widget.CanvasType;

public class TarotDailyWidgetProvider extends ZxWidgetProviderBase {
    @Deprecated
    public static final float DEFAULT_HEIGHT = 150.0f;
    @Deprecated
    public static final float DEFAULT_WIDTH = 320.0f;
    @Deprecated
    public static final float SMALL_SIZE = 123.0f;
    /**
     * Starts false, so this class renders the wide layout unless isCompact is overridden.
     */
    public boolean compact;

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
        // Both dimensions use SMALL_SIZE in compact mode, giving a square design; otherwise 320 by
        // 150.
        float layoutW = isCompact() ? SMALL_SIZE : DEFAULT_WIDTH;
        float layoutH = isCompact() ? SMALL_SIZE : DEFAULT_HEIGHT;
        WidgetCanvasKit.CardFrame frame = WidgetCanvasKit.INSTANCE.createCardFrame(context, WidgetCanvasKit.INSTANCE.getWidgetSize(context, options, (int) layoutW, (int) layoutH), layoutW, layoutH, null, null, false);
        Pair<Integer, Integer> canvasSize = WidgetCanvasKit.INSTANCE.getCanvasSize(options, frame);
        int w = canvasSize.getFirst();
        int h = canvasSize.getSecond();
        TarotDailyKit.DailyData data = TarotDailyKit.INSTANCE.loadDailyData(widgetData);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_tarot_daily);
        // The last argument to renderDailyImage is true below API 31, the case where the flipper
        // overlay is hidden.
        boolean hardwareLayer = Build.VERSION.SDK_INT >= 31;
        views.setImageViewBitmap(R.id.widget_canvas, TarotDailyKit.INSTANCE.renderDailyImage(context, data, w, h, layoutW, layoutH, isCompact(), !hardwareLayer));
        if (hardwareLayer) {
            updateSlotLayout(context, views, data, frame, w, h, layoutW, layoutH);
        } else {
            // Below API 31 the flipper cannot be positioned, so it is hidden.
            views.setViewVisibility(R.id.card_flipper, View.GONE);
        }
        // When the card has a name or there are no cards, a tap opens the data's link, with 9 or 8
        // passed depending on compact mode; otherwise the tap sends the flip broadcast.
        views.setOnClickPendingIntent(R.id.widget_root, (data.getHasName() || !data.getHasCards()) ? WidgetCanvasKit.INSTANCE.createOpenPendingIntent(context, data.getLink(), isCompact() ? 9 : 8) : TarotFlipReceiver.Companion.createFlipIntent(context));
        WidgetCanvasKit.INSTANCE.applyFramePadding(context, views, frame);
        return views;
    }

    public boolean isCompact() {
        return this.compact;
    }

    // Places the card flipper over the card area, scaled from canvas pixels to widget pixels.
    @RequiresApi(31)
    public final void updateSlotLayout(Context context, RemoteViews views, TarotDailyKit.DailyData data, WidgetCanvasKit.CardFrame frame, int w, int h, float logicalW, float logicalH) {
        TarotDailyKit.CardRender cards = TarotDailyKit.INSTANCE.renderCardPair(context, data, w, h, logicalW, logicalH, isCompact());
        // Scales canvas pixels to frame pixels: a frame 640 wide over a canvas 320 wide gives sx
        // 2, so a card rect starting at 20 becomes a 40px start margin.
        float sx = (float) frame.getWidthValue() / w;
        float sy = (float) frame.getHeightValue() / h;
        views.setViewLayoutMargin(R.id.card_flipper, RemoteViews.MARGIN_START, cards.getRect().left * sx, TypedValue.COMPLEX_UNIT_PX);
        views.setViewLayoutMargin(R.id.card_flipper, RemoteViews.MARGIN_TOP, cards.getRect().top * sy, TypedValue.COMPLEX_UNIT_PX);
        views.setViewLayoutWidth(R.id.card_flipper, cards.getRect().width() * sx, TypedValue.COMPLEX_UNIT_PX);
        views.setViewLayoutHeight(R.id.card_flipper, cards.getRect().height() * sy, TypedValue.COMPLEX_UNIT_PX);
        views.setImageViewBitmap(R.id.card_back, cards.getBack());
        Bitmap face = cards.getFace();
        // The face image is only set when a face bitmap was rendered; the back is always set.
        if (face != null) {
            views.setImageViewBitmap(R.id.card_face, face);
        }
        // Child 1 is shown when the card has a name, child 0 otherwise.
        views.setDisplayedChild(R.id.card_flipper, data.getHasName() ? 1 : 0);
        views.setViewVisibility(R.id.card_flipper, View.VISIBLE);
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
