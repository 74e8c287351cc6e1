/*
 * Builds home-screen widget previews and clears the previews set on the system, for a fixed table
 * of provider classes keyed by simple class name. getProviderClass resolves a name to a class.
 * requestPreview queues buildPreviewViews on a single worker thread and passes the RemoteViews, or
 * null on any failure, to the callback on that thread. clearPreviewsAsync queues
 * removeWidgetPreviews on the same worker, so preview builds and clears run one at a time in the
 * order queued. getActiveProviderNames reports which table entries currently have widgets placed.
 */
package app.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.RemoteViews;

import com.dalmelio.paipan.AlmanacSmallWidgetProvider;
import com.dalmelio.paipan.AlmanacWidgetProvider;
import com.dalmelio.paipan.CalMonthWidgetProvider;
import com.dalmelio.paipan.PcBzWeekWidgetProvider;
import com.dalmelio.paipan.PcBzWidgetProvider;
import com.dalmelio.paipan.TarotDailySmallWidgetProvider;
import com.dalmelio.paipan.TarotDailyWidgetProvider;
import com.dalmelio.paipan.ZwWidgetProvider;
import com.dalmelio.paipan.ZxWidgetProviderBase;

import es.antonborri.home_widget.HomeWidgetPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.TuplesKt;
import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.MapsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** 小部件预览的构建与清理 */
public final class WidgetPreviewKit {

    @NotNull
    public static final String TAG = "WidgetPreviewKit";

    @NotNull
    public static final WidgetPreviewKit INSTANCE = new WidgetPreviewKit();
    /**
     * One worker thread serves both preview builds and preview clearing, so queued tasks never
     * overlap and run in submission order; its thread comes from createThread.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> createThread(runnable));

    /**
     * Lookup table shared by getActiveProviderNames, getProviderClass and removeWidgetPreviews,
     * keyed by simple class name, e.g. "ZwWidgetProvider" maps to ZwWidgetProvider.class; a
     * provider absent here can be neither previewed by name nor cleared.
     */
    @NotNull
    public static final Map<String, Class<? extends ZxWidgetProviderBase>> providers = MapsKt.mapOf(TuplesKt.to(AlmanacWidgetProvider.class.getSimpleName(), AlmanacWidgetProvider.class), TuplesKt.to(AlmanacSmallWidgetProvider.class.getSimpleName(), AlmanacSmallWidgetProvider.class), TuplesKt.to(PcBzWidgetProvider.class.getSimpleName(), PcBzWidgetProvider.class), TuplesKt.to(PcBzWeekWidgetProvider.class.getSimpleName(), PcBzWeekWidgetProvider.class), TuplesKt.to(ZwWidgetProvider.class.getSimpleName(), ZwWidgetProvider.class), TuplesKt.to(CalMonthWidgetProvider.class.getSimpleName(), CalMonthWidgetProvider.class), TuplesKt.to(TarotDailyWidgetProvider.class.getSimpleName(), TarotDailyWidgetProvider.class), TuplesKt.to(TarotDailySmallWidgetProvider.class.getSimpleName(), TarotDailySmallWidgetProvider.class));

    /** 返回已添加到桌面的小部件名；查询失败时该名仍计入 */
    @NotNull
    public final List<String> getActiveProviderNames(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        ArrayList<String> names = new ArrayList<>();
        for (Map.Entry<String, Class<? extends ZxWidgetProviderBase>> entry : providers.entrySet()) {
            String name = entry.getKey();
            Class<? extends ZxWidgetProviderBase> provider = entry.getValue();
            try {
                int[] widgetIds = mgr.getAppWidgetIds(new ComponentName(context, provider));
                Intrinsics.checkNotNull(widgetIds);
                // A name is dropped only when the manager returns an empty array; any exception,
                // including the null check above failing, leaves name set, so that provider is
                // still reported.
                if (widgetIds.length == 0) {
                    name = null;
                }
            } catch (Exception e) {
            }
            if (name != null) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * Renders one provider's views from the shared home_widget data on the calling thread,
     * creating the provider through its no-argument constructor; any exception in lookup,
     * construction or createViews yields null instead of propagating.
     */
    @Nullable
    public final RemoteViews buildPreviewViews(@NotNull Context context, @NotNull Class<? extends ZxWidgetProviderBase> providerClass) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(providerClass, "providerClass");
        try {
            SharedPreferences prefs = HomeWidgetPlugin.Companion.getData(context);
            ZxWidgetProviderBase provider = providerClass.getDeclaredConstructor().newInstance();
            return provider.createViews(context, prefs);
        } catch (Exception e) {
            return null;
        }
    }

    public final void requestPreview(@NotNull Context context, @NotNull Class<? extends ZxWidgetProviderBase> providerClass, @NotNull Function1<? super RemoteViews, Unit> callback) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(providerClass, "providerClass");
        Intrinsics.checkNotNullParameter(callback, "callback");
        // The queued task keeps only the application context, so the caller's context is not held
        // while the task waits on the worker.
        Context appContext = context.getApplicationContext();
        // Returns at once; the callback later runs on the worker thread, not on the caller's
        // thread.
        executor.execute(() -> buildAndDeliver(appContext, providerClass, callback));
    }

    /**
     * Worker-side body of requestPreview. Throwable, not just Exception, is caught, so even an
     * Error while building becomes a null result and the callback is still invoked once.
     */
    public static final void buildAndDeliver(Context appContext, Class providerClass, Function1 callback) {
        RemoteViews views;
        try {
            WidgetPreviewKit kit = INSTANCE;
            Intrinsics.checkNotNull(appContext);
            views = kit.buildPreviewViews(appContext, providerClass);
        } catch (Throwable th) {
            views = null;
        }
        callback.invoke(views);
    }

    public static final Thread createThread(Runnable runnable) {
        // Daemon, so a pending preview task does not keep the JVM from exiting.
        Thread thread = new Thread(runnable, "zwzx-widget-preview");
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Returns null for any name that is not a key of providers.
     */
    @Nullable
    public final Class<? extends ZxWidgetProviderBase> getProviderClass(@NotNull String simpleName) {
        Intrinsics.checkNotNullParameter(simpleName, "simpleName");
        return providers.get(simpleName);
    }

    public final void removeWidgetPreviews(Context context) {
        // removeWidgetPreview exists only from API level 35, so older devices do nothing here.
        if (Build.VERSION.SDK_INT >= 35) {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            for (Class provider : providers.values()) {
                try {
                    // Each provider is cleared on its own; a failure for one is ignored and the
                    // loop continues with the next.
                    mgr.removeWidgetPreview(new ComponentName(context, provider), 1);
                } catch (Exception e) {
                }
            }
        }
    }

    public final void clearPreviewsAsync(@NotNull Context context, @NotNull Function0<Unit> callback) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(callback, "callback");
        // Below API 35 there is nothing to clear, so the callback runs immediately on the caller's
        // thread instead of on the worker.
        if (Build.VERSION.SDK_INT < 35) {
            callback.invoke();
            return;
        }
        Context appContext = context.getApplicationContext();
        executor.execute(() -> removePreviewsThenCallback(appContext, callback));
    }

    /**
     * Worker-side body of clearPreviewsAsync; whether removal finishes or throws, the callback is
     * invoked once, on the worker thread.
     */
    public static final void removePreviewsThenCallback(Context context, Function0 callback) {
        try {
            WidgetPreviewKit kit = INSTANCE;
            Intrinsics.checkNotNull(context);
            kit.removeWidgetPreviews(context);
        } catch (Throwable th) {
            callback.invoke();
            return;
        }
        callback.invoke();
    }
}
