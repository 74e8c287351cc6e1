/*
 * Base for home screen widget providers that build one RemoteViews per widget size and add a
 * manual refresh button. Platform updates, option changes and the manual-refresh broadcast all end
 * in updateWidget. updateWidget reads the widget's options and calls buildSizedViews, which picks
 * the sizes to build, asks the subclass's createRemoteViews for each one and wires up the refresh
 * button. On Android 12+ the sizes come from the launcher; otherwise they are the defaults plus
 * the current size. A manual refresh runs on a worker thread: it draws the refreshing state,
 * waits, redraws normally and then finishes the broadcast.
 */
package com.dalmelio.paipan;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.SizeF;
import android.view.View;
import android.widget.RemoteViews;

import app.widget.CanvasType;
import app.widget.RemoteViewsFactory;
import app.widget.WidgetRefresher;
import app.widget.WidgetSlotScheduler;

import es.antonborri.home_widget.HomeWidgetPlugin;
import es.antonborri.home_widget.HomeWidgetProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.math.MathKt;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import kotlin.ranges.RangesKt;

import kotlin.sequences.SequencesKt;

public abstract class ZxWidgetProviderBase extends HomeWidgetProvider {

    /**
     * The cap collectSizes passes to sampleSizes for fallback sizes.
     */
    public static final int MAX_FALLBACK_SIZES = 4;

    /**
     * The cap buildSizedViews passes to sampleSizes for launcher-reported sizes.
     */
    public static final int MAX_WIDGET_SIZES = 16;

    /**
     * The wait used in manualRefreshWorker.
     */
    public static final long MIN_REFRESH_DELAY_MS = 600L;

    public static final String TAG = "ZxWidgetProvider";

    public static final Companion Companion = new Companion();

    public static final class Companion {

        public Companion() {
        }
    }

    /**
     * With bit 8 set in defaultsMask, the refreshing argument is ignored and false is used; a
     * non-null marker always throws.
     */
    public static void bindManualRefresh$default(ZxWidgetProviderBase provider, Context context, RemoteViews views, int appWidgetId, boolean refreshing, int defaultsMask, Object marker) {
        if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: bindManualRefresh");
        }
        provider.bindManualRefresh(context, views, appWidgetId, (defaultsMask & 8) != 0 ? false : refreshing);
    }

    public static final boolean isPositiveSize(SizeF size) {
        return size.getWidth() > 0.0f && size.getHeight() > 0.0f;
    }

    /**
     * Runs on its own thread after goAsync. The finally block always calls pendingResult.finish(),
     * so the broadcast is released even when drawing throws.
     */
    public static final void manualRefreshWorker(Context context, AppWidgetManager appWidgetManager, int appWidgetId, ZxWidgetProviderBase provider, BroadcastReceiver.PendingResult pendingResult) {
        boolean refreshed = false;
        try {
            SharedPreferences widgetData = HomeWidgetPlugin.Companion.getData(context);
            Bundle bundle = null;
            try {
                // Options can be unavailable; a null bundle sends buildSizedViews to its fallback
                // sizing.
                bundle = appWidgetManager.getAppWidgetOptions(appWidgetId);
            } catch (Exception ignored) {
            }
            // The first pass draws with refreshing true, so the button is hidden and the progress
            // indicator is shown.
            appWidgetManager.updateAppWidget(appWidgetId, provider.buildSizedViews(context, widgetData, bundle, appWidgetId, true));
            // The start time is taken after the first update, so remaining is close to the full
            // 600 ms and the refreshing state stays visible about that long.
            long elapsedRealtime = SystemClock.elapsedRealtime();
            long remaining = MIN_REFRESH_DELAY_MS - (SystemClock.elapsedRealtime() - elapsedRealtime);
            // Keep the refreshing state on screen for a moment before redrawing.
            if (remaining > 0L) {
                Thread.sleep(remaining);
            }
            // The second pass draws the normal state; refreshed is set only after it returns
            // without throwing.
            provider.updateWidget(context, appWidgetManager, appWidgetId, widgetData);
            refreshed = true;
            // The reason string names the provider class and widget id, e.g. ending in ":42" for
            // widget 42.
            WidgetSlotScheduler.INSTANCE.scheduleSlotAlarm(context, "manual_refresh:" + provider.getClass().getSimpleName() + ":" + appWidgetId);
        } catch (Throwable ignored) {
        } finally {
            // Redraw without the refreshing state if the refresh did not complete.
            if (!refreshed) {
                try {
                    provider.updateWidget(context, appWidgetManager, appWidgetId, HomeWidgetPlugin.Companion.getData(context));
                } catch (Throwable ignored) {
                }
            }
            pendingResult.finish();
        }
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, SharedPreferences widgetData) {
        int[] widgetIds = WidgetCanvasKit.INSTANCE.getWidgetIds(context, appWidgetManager, getClass(), appWidgetIds);
        for (int appWidgetId : widgetIds) {
            // Each widget is redrawn with the data passed in by the host provider rather than data
            // fetched again.
            updateWidget(context, appWidgetManager, appWidgetId, widgetData);
        }
        WidgetSlotScheduler widgetSlotScheduler = WidgetSlotScheduler.INSTANCE;
        String name = getClass().getName();
        widgetSlotScheduler.requestRescue(context, name);
        widgetSlotScheduler.scheduleSlotAlarm(context, "provider_update:" + getClass().getSimpleName());
    }

    /**
     * Exactly one of the button and the progress indicator is shown. The click intent is set on every call, so every built layout keeps a
     * working refresh button.
     */
    public final void bindManualRefresh(Context context, RemoteViews remoteViews, int appWidgetId, boolean refreshing) {
        remoteViews.setViewVisibility(R.id.refresh_button, refreshing ? View.GONE : View.VISIBLE);
        remoteViews.setViewVisibility(R.id.refresh_progress, refreshing ? View.VISIBLE : View.GONE);
        remoteViews.setOnClickPendingIntent(R.id.refresh_button, WidgetCanvasKit.INSTANCE.createRefreshPendingIntent(context, getClass(), appWidgetId));
    }

    public final RemoteViews buildSizedViews(Context context, SharedPreferences sharedPreferences, Bundle bundle, int appWidgetId, boolean refreshing) {
        // Before API 31 the launcher cannot choose among size-keyed layouts, so one layout is
        // built from the raw options.
        if (Build.VERSION.SDK_INT < 31) {
            return createSingleViews(context, sharedPreferences, bundle, appWidgetId, refreshing);
        }
        List<SizeF> reportedSizes;
        if (bundle != null) {
            reportedSizes = bundle.getParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES);
        } else {
            reportedSizes = null;
        }
        // Reported sizes are filtered and ordered, then cut to at most 16 by sampleSizes.
        List<SizeF> sizes = sampleSizes(filterAndSortSizes(reportedSizes == null ? CollectionsKt.emptyList() : reportedSizes), MAX_WIDGET_SIZES);
        if (sizes.isEmpty()) {
            // When no reported size is usable, the subclass defaults plus the size read from the
            // options are used.
            sizes = collectSizes(context, bundle);
        }
        // 0 means no pixel limit, and the CANVAS_MAX_PIXELS key is then left out of the options.
        int calculateMaxPixels = getSizeProvider().limitsCanvasPixels() ? calculateMaxPixels(context, sizes.size()) : 0;
        Map<SizeF, RemoteViews> viewsBySize = new LinkedHashMap<>(sizes.size());
        for (SizeF sizeF : sizes) {
            // Each size gets its own copy of the bundle, so the keys written below do not leak
            // into the caller's bundle or into other sizes.
            Bundle sizedOptions = new Bundle(bundle == null ? new Bundle() : bundle);
            int width = RangesKt.coerceAtLeast(MathKt.roundToInt(sizeF.getWidth()), 1);
            int height = RangesKt.coerceAtLeast(MathKt.roundToInt(sizeF.getHeight()), 1);
            // Min and max are set to the same value, so createRemoteViews sees one fixed size;
            // e.g. a 250x120 size puts 250 in both width keys and 120 in both height keys.
            sizedOptions.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width);
            sizedOptions.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, width);
            sizedOptions.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height);
            sizedOptions.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height);
            if (calculateMaxPixels > 0) {
                sizedOptions.putInt(WidgetCanvasKit.EXTRA_CANVAS_MAX_PIXELS, calculateMaxPixels);
            }
            RemoteViews createRemoteViews = createRemoteViews(context, sharedPreferences, sizedOptions);
            bindManualRefresh(context, createRemoteViews, appWidgetId, refreshing);
            // LinkedHashMap keeps the order of the sizes; a duplicate SizeF would replace the
            // earlier entry.
            viewsBySize.put(sizeF, createRemoteViews);
        }
        WidgetRefresher.refreshWidgets();
        return RemoteViewsFactory.createRemoteViews(viewsBySize);
    }

    public final RemoteViews createViews(Context context, SharedPreferences sharedPreferences) {
        return createRemoteViews(context, sharedPreferences, null);
    }

    public final RemoteViews createSingleViews(Context context, SharedPreferences sharedPreferences, Bundle bundle, int appWidgetId, boolean refreshing) {
        RemoteViews createRemoteViews = createRemoteViews(context, sharedPreferences, bundle);
        bindManualRefresh(context, createRemoteViews, appWidgetId, refreshing);
        return createRemoteViews;
    }

    public final int calculateMaxPixels(Context context, int sizeCount) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // The screen's pixel area is shared among the sizes and passed with the bounds 1 and
        // 1,440,000. For example, 1080x2400 with 4 sizes gives 648,000. The long cast keeps the
        // product from overflowing int.
        return (int) RangesKt.coerceIn((long) displayMetrics.widthPixels * displayMetrics.heightPixels / RangesKt.coerceAtLeast(sizeCount, 1), 1L, 1440000L);
    }

    /**
     * Zero or negative values count as missing. Returns null when the options are null or when
     * width or height has neither bound.
     */
    public final SizeF readWidgetSize(Bundle bundle, Context context) {
        if (bundle == null) {
            return null;
        }
        Integer minWidth = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        if (minWidth.intValue() <= 0) {
            minWidth = null;
        }
        Integer minHeight = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        if (minHeight.intValue() <= 0) {
            minHeight = null;
        }
        Integer maxWidth = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        if (maxWidth.intValue() <= 0) {
            maxWidth = null;
        }
        Integer maxHeight = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        if (maxHeight.intValue() <= 0) {
            maxHeight = null;
        }
        boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Landscape prefers the maximum width and minimum height, portrait the opposite.
        Integer width = landscape ? (maxWidth != null ? maxWidth : minWidth) : (minWidth != null ? minWidth : maxWidth);
        Integer height = landscape ? (minHeight != null ? minHeight : maxHeight) : (maxHeight != null ? maxHeight : minHeight);
        // For example, min 110x40 and max 250x120 give 110x120 in portrait and 250x40 in
        // landscape.
        if (width == null || height == null) {
            return null;
        }
        return new SizeF(width, height);
    }

    /**
     * Uses isPositiveSize as the test and AreaComparator, which compares width times height, as
     * the ordering.
     */
    public final List<SizeF> filterAndSortSizes(List<SizeF> list) {
        return SequencesKt.toList(SequencesKt.sortedWith(SequencesKt.distinct(SequencesKt.filter(CollectionsKt.asSequence(list), size -> isPositiveSize(size))), new AreaComparator<>()));
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle bundle) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, bundle);
        // Redraws right away with the stored data, so the built layouts follow the new size range.
        updateWidget(context, appWidgetManager, appWidgetId, HomeWidgetPlugin.Companion.getData(context));
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        WidgetSlotScheduler.INSTANCE.scheduleSlotAlarm(context, "provider_disabled:" + getClass().getSimpleName());
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        WidgetSlotScheduler.INSTANCE.scheduleSlotAlarm(context, "provider_enabled:" + getClass().getSimpleName());
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Only the manual refresh action is handled here; every other action goes to the base
        // receiver.
        String action = intent.getAction();
        if (!WidgetCanvasKit.ACTION_WIDGET_MANUAL_REFRESH.equals(action)) {
            super.onReceive(context, intent);
            return;
        }
        int intExtra = intent.getIntExtra(WidgetCanvasKit.EXTRA_WIDGET_ID, 0);
        // 0 is the default when the extra is missing, so such broadcasts are dropped.
        if (intExtra != 0) {
            Context applicationContext = context.getApplicationContext();
            AppWidgetManager instance = AppWidgetManager.getInstance(applicationContext);
            boolean isOwnWidget = false;
            try {
                int[] appWidgetIds = instance.getAppWidgetIds(new ComponentName(applicationContext, getClass()));
                // Only ids this provider class currently owns are refreshed; a lookup failure
                // leaves isOwnWidget false and the broadcast is ignored.
                isOwnWidget = ArraysKt.contains(appWidgetIds, intExtra);
            } catch (Exception ignored) {
            }
            if (isOwnWidget) {
                // goAsync keeps the broadcast alive past onReceive; the worker must call finish,
                // which manualRefreshWorker does in its finally block.
                BroadcastReceiver.PendingResult goAsync = goAsync();
                new Thread(() -> manualRefreshWorker(applicationContext, instance, intExtra, this, goAsync), "zwzx-widget-manual-refresh").start();
            }
        }
    }

    /**
     * Always draws the non-refreshing state; a failed options lookup leaves the bundle null.
     */
    public final void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, SharedPreferences sharedPreferences) {
        Bundle bundle = null;
        try {
            bundle = appWidgetManager.getAppWidgetOptions(appWidgetId);
        } catch (Exception ignored) {
        }
        appWidgetManager.updateAppWidget(appWidgetId, buildSizedViews(context, sharedPreferences, bundle, appWidgetId, false));
    }

    /**
     * Lists within the limit come back unchanged. Otherwise entries are picked at positions
     * index*(size-1)/(maxCount-1), spread from the first entry toward the last; e.g. 31 sizes with
     * maxCount 16 give position 2 × index, such as 0, 2, 4.
     */
    public final List<SizeF> sampleSizes(List<SizeF> list, int maxCount) {
        if (list.size() <= maxCount) {
            return list;
        }
        if (maxCount <= 1) {
            return CollectionsKt.listOf(CollectionsKt.first(list));
        }
        Iterable<Integer> indices = RangesKt.until(0, maxCount);
        Collection<SizeF> sampled = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(indices, 10));
        for (Integer index : indices) {
            sampled.add(list.get(MathKt.roundToInt((float) index.intValue() * (list.size() - 1) / (maxCount - 1))));
        }
        return CollectionsKt.distinct(sampled);
    }

    /**
     * The fallback list is the subclass defaults plus the size derived from the options, filtered,
     * ordered and capped at 4.
     */
    public final List<SizeF> collectSizes(Context context, Bundle bundle) {
        List<SizeF> sizes = CollectionsKt.toMutableList(getSizeProvider().getDefaultSizes());
        SizeF readWidgetSize = readWidgetSize(bundle, context);
        if (readWidgetSize != null) {
            sizes.add(readWidgetSize);
        }
        return sampleSizes(filterAndSortSizes(sizes), MAX_FALLBACK_SIZES);
    }

    /**
     * Builds the layout for the given options, which are null from createViews, carry one fixed
     * size and optionally CANVAS_MAX_PIXELS from buildSizedViews, or hold the raw options before
     * API 31.
     */
    public abstract RemoteViews createRemoteViews(Context context, SharedPreferences sharedPreferences, Bundle bundle);

    /**
     * Supplies the default sizes and whether canvas pixels are limited.
     */
    public abstract CanvasType getSizeProvider();
}
