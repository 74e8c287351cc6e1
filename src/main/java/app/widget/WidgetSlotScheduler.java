/*
 * Keeps placed home-screen widgets refreshed by one wake-up alarm aimed at the next slot hour plus
 * a small offset. scheduleSlotAlarm first checks that some listed provider has a placed widget,
 * cancelling the alarm otherwise, then sets a windowed alarm whose PendingIntent targets
 * WidgetSlotUpdateReceiver with ACTION_SLOT_TICK; cancelSlotAlarm must rebuild that same intent
 * and request code to find it. updateAllWidgets redraws every placed widget from the home_widget
 * data, optionally skipping one provider class. requestRescue sends an ACTION_RESCUE broadcast to
 * the same receiver, rate-limited by a timestamp kept in its own preferences file.
 */
package app.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dalmelio.paipan.AlmanacSmallWidgetProvider;
import com.dalmelio.paipan.AlmanacWidgetProvider;
import com.dalmelio.paipan.CalMonthWidgetProvider;
import com.dalmelio.paipan.PcBzWeekWidgetProvider;
import com.dalmelio.paipan.PcBzWidgetProvider;
import com.dalmelio.paipan.TarotDailySmallWidgetProvider;
import com.dalmelio.paipan.TarotDailyWidgetProvider;
import com.dalmelio.paipan.WidgetCanvasKit;
import com.dalmelio.paipan.WidgetSlotUpdateReceiver;
import com.dalmelio.paipan.ZwWidgetProvider;
import com.dalmelio.paipan.ZxWidgetProviderBase;

import es.antonborri.home_widget.HomeWidgetPlugin;

import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** 2小时整点槽位对齐调度 */
public final class WidgetSlotScheduler {

    @NotNull
    public static final String TAG = "WidgetSlotScheduler";
    /**
     * Shared by buildTickPendingIntent and cancelSlotAlarm; with the action and receiver class it
     * identifies the single tick PendingIntent, so changing it in only one place would leave a
     * scheduled alarm impossible to cancel.
     */
    public static final int ALARM_REQUEST_CODE = 9101;
    /**
     * Used as the alarm window length: 600000 ms is 10 minutes, so the system may deliver the tick
     * anywhere from the trigger time to 10 minutes after it.
     */
    public static final long SLOT_INTERVAL_MS = 600000;
    /**
     * Added after the hour boundary, so a 15:00 slot triggers at 15:00:02.
     */
    public static final long SLOT_OFFSET_MS = 2000;

    @NotNull
    public static final String ACTION_SLOT_TICK = "com.dalmelio.paipan.action.WIDGET_SLOT_TICK";

    @NotNull
    public static final String ACTION_RESCUE = "com.dalmelio.paipan.action.WIDGET_RESCUE";

    @NotNull
    public static final String EXTRA_EXCLUDE_PROVIDER = "exclude_provider";

    @NotNull
    public static final String RESCUE_PREFS_NAME = "zx_widget_rescue";
    @NotNull
    public static final String KEY_LAST_RESCUE_MS = "last_rescue_ms";
    /**
     * 1200000 ms is 20 minutes between accepted requestRescue broadcasts.
     */
    public static final long RESCUE_COOLDOWN_MS = 1200000;

    @NotNull
    public static final WidgetSlotScheduler INSTANCE = new WidgetSlotScheduler();

    /**
     * Provider set walked by hasAnyWidgets and updateAllWidgets; this order is the order in which
     * updateAllWidgets redraws providers.
     */
    @NotNull
    public static final List<Class<? extends ZxWidgetProviderBase>> PROVIDER_CLASSES = CollectionsKt.listOf(new Class[]{AlmanacWidgetProvider.class, AlmanacSmallWidgetProvider.class, CalMonthWidgetProvider.class, PcBzWidgetProvider.class, PcBzWeekWidgetProvider.class, ZwWidgetProvider.class, TarotDailyWidgetProvider.class, TarotDailySmallWidgetProvider.class});

    /**
     * Returns true at the first provider with any placed widget, and false only when every listed
     * provider has none.
     */
    public final boolean hasAnyWidgets(Context context, AppWidgetManager appWidgetManager) {
        Iterable<Class<? extends ZxWidgetProviderBase>> providerClasses = PROVIDER_CLASSES;
        if ((providerClasses instanceof Collection) && ((Collection<?>) providerClasses).isEmpty()) {
            return false;
        }
        for (Class<? extends ZxWidgetProviderBase> providerClass : providerClasses) {
            if (INSTANCE.getWidgetIds(context, appWidgetManager, providerClass).length != 0) {
                return true;
            }
        }
        return false;
    }

    public final int[] getWidgetIds(Context context, AppWidgetManager appWidgetManager, Class<?> cls) {
        return WidgetCanvasKit.INSTANCE.getWidgetIds(context, appWidgetManager, cls, new int[0]);
    }

    public final void scheduleSlotAlarm(@NotNull Context context, @NotNull String reason) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(reason, "reason");
        Context appContext = context.getApplicationContext();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);
        Intrinsics.checkNotNull(appContext);
        Intrinsics.checkNotNull(appWidgetManager);
        // With no widgets placed, any pending tick is cancelled so the device is not woken, and no
        // new alarm is set.
        if (!hasAnyWidgets(appContext, appWidgetManager)) {
            cancelSlotAlarm(appContext);
            return;
        }
        Object systemService = appContext.getSystemService(Context.ALARM_SERVICE);
        AlarmManager alarmManager = null;
        if (systemService instanceof AlarmManager) {
            alarmManager = (AlarmManager) systemService;
        }
        // Without an AlarmManager nothing is scheduled, and any existing alarm is left as it is.
        if (alarmManager == null) {
            return;
        }
        // Mask 1 selects the current time as the starting point.
        long trigger = nextSlotTimeMillis$default(this, 0L, 1, null);
        // buildTickPendingIntent returns the same PendingIntent each time, so setting it replaces
        // an earlier tick alarm instead of adding a second one.
        try {
            // RTC_WAKEUP: wall-clock time that wakes the device. Scheduling errors are
            // ignored and leave no alarm set.
            alarmManager.setWindow(AlarmManager.RTC_WAKEUP, trigger, SLOT_INTERVAL_MS, buildTickPendingIntent(appContext));
        } catch (Exception e) {
        }
    }

    public final void cancelSlotAlarm(Context context) {
        Object systemService = context.getSystemService(Context.ALARM_SERVICE);
        AlarmManager alarmManager = null;
        if (systemService instanceof AlarmManager) {
            alarmManager = (AlarmManager) systemService;
        }
        if (alarmManager == null) {
            return;
        }
        Intent intent = new Intent(context, WidgetSlotUpdateReceiver.class).setAction(ACTION_SLOT_TICK);
        // 只取已存在的 PendingIntent，不新建
        PendingIntent pi = PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        // Null means no tick PendingIntent exists, so there is nothing to cancel; cancelling the
        // PendingIntent too makes the next FLAG_NO_CREATE lookup return null.
        if (pi != null) {
            alarmManager.cancel(pi);
            pi.cancel();
        }
    }

    public final PendingIntent buildTickPendingIntent(Context context) {
        Intent intent = new Intent(context, WidgetSlotUpdateReceiver.class).setAction(ACTION_SLOT_TICK);
        // FLAG_UPDATE_CURRENT keeps one PendingIntent for this request code and intent, updating
        // its extras instead of creating another.
        PendingIntent broadcast = PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intrinsics.checkNotNullExpressionValue(broadcast, "getBroadcast(...)");
        return broadcast;
    }

    /**
     * When bit 0 of mask is set, fromMillis is ignored and the current time is used.
     */
    public static /* synthetic */ long nextSlotTimeMillis$default(WidgetSlotScheduler widgetSlotScheduler, long fromMillis, int mask, Object obj) {
        return widgetSlotScheduler.nextSlotTimeMillis((mask & 1) != 0 ? System.currentTimeMillis() : fromMillis);
    }

    /** 下一个奇数整点（23点则为次日0点），再加偏移 */
    public final long nextSlotTimeMillis(long fromMillis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(fromMillis);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        // Even hours step to the next odd hour and odd hours skip two: 14:25 gives 15, 15:25 gives
        // 17, 22:10 gives 23. Hour 23 becomes 24, which the lenient Calendar rolls to 00:00 the
        // next day, so midnight is a slot too and 00:xx then gives 01.
        int nextSlotHour = hour == 23 ? 24 : hour % 2 == 1 ? hour + 2 : hour + 1;
        cal.set(Calendar.HOUR_OF_DAY, nextSlotHour);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Computed in the device's default time zone; e.g. from 14:25 the result is 15:00:02.000
        // that day.
        return cal.getTimeInMillis() + SLOT_OFFSET_MS;
    }

    public static /* synthetic */ int updateAllWidgets$default(WidgetSlotScheduler widgetSlotScheduler, Context context, String reason, String excludeProvider, int mask, Object obj) {
        // When bit 2 of mask (value 4) is set, no provider is excluded.
        return widgetSlotScheduler.updateAllWidgets(context, reason, (mask & 4) != 0 ? null : excludeProvider);
    }

    /**
     * Synchronized on the instance, so two calls never redraw at the same time. Returns how many
     * updateWidget calls returned normally across all providers.
     */
    public final synchronized int updateAllWidgets(@NotNull Context context, @NotNull String reason, @Nullable String excludeProvider) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(reason, "reason");
        Context appContext = context.getApplicationContext();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);
        Intrinsics.checkNotNull(appContext);
        SharedPreferences prefs = HomeWidgetPlugin.Companion.getData(appContext);
        int count = 0;
        for (Class<? extends ZxWidgetProviderBase> providerClass : PROVIDER_CLASSES) {
            Intrinsics.checkNotNull(appWidgetManager);
            int[] widgetIds = getWidgetIds(appContext, appWidgetManager, providerClass);
            // excludeProvider is matched against the fully qualified name from getName, not the
            // simple name used as key elsewhere; a provider with no placed widgets is skipped
            // before it is constructed.
            if (widgetIds.length == 0 || Intrinsics.areEqual(providerClass.getName(), excludeProvider)) {
                continue;
            }
            try {
                // One provider instance serves all its widget ids; if construction throws, that
                // whole class is skipped and adds nothing to the count.
                ZxWidgetProviderBase provider = providerClass.getDeclaredConstructor().newInstance();
                for (int widgetId : widgetIds) {
                    // A failing widget is skipped without counting: three widgets of one provider
                    // where one throws add 2.
                    try {
                        provider.updateWidget(appContext, appWidgetManager, widgetId, prefs);
                        count++;
                    } catch (Exception inner) {
                    }
                }
            } catch (Exception e) {
            }
        }
        return count;
    }

    public final void requestRescue(@NotNull Context context, @NotNull String excludeProvider) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(excludeProvider, "excludeProvider");
        Context appContext = context.getApplicationContext();
        // The cooldown timestamp lives in its own preferences file, apart from the home_widget
        // data used for drawing.
        SharedPreferences prefs = appContext.getSharedPreferences(RESCUE_PREFS_NAME, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long lastMs = prefs.getLong(KEY_LAST_RESCUE_MS, 0L);
        // Drops the request within 20 minutes after the last accepted rescue: last at 10:00, a
        // call at 10:15 is dropped, one at 10:25 is sent. A stored time later than now does not
        // block, and the default 0 never blocks.
        if (lastMs <= now && now < lastMs + RESCUE_COOLDOWN_MS) {
            return;
        }
        Intent intent = new Intent(appContext, WidgetSlotUpdateReceiver.class).setAction(ACTION_RESCUE).putExtra(EXTRA_EXCLUDE_PROVIDER, excludeProvider);
        Intrinsics.checkNotNullExpressionValue(intent, "putExtra(...)");
        try {
            appContext.sendBroadcast(intent);
            // The timestamp is written only after sendBroadcast returns, so a failed send does not
            // start the cooldown.
            prefs.edit().putLong(KEY_LAST_RESCUE_MS, now).apply();
        } catch (Exception e) {
        }
    }
}
