/*
 * Refreshes all widgets and re-arms the slot alarm when a tick, rescue, boot, time change, time
 * zone change or package replace broadcast arrives. onReceive hands the work to a background
 * thread and keeps the broadcast alive with goAsync until that thread calls finish. Any other
 * action, or an intent with no action, is ignored.
 */
package com.dalmelio.paipan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

import app.widget.WidgetSlotScheduler;

public final class WidgetSlotUpdateReceiver extends BroadcastReceiver {
    @NotNull
    public static final String TAG = "WidgetSlotReceiver";

    @NotNull
    public static final Companion Companion = new Companion(null);

    @Override
    public void onReceive(@NotNull final Context context, @NotNull final Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        final String action = intent.getAction();
        // An intent without an action is dropped before any work starts.
        if (action == null) {
            return;
        }
        if (Intrinsics.areEqual(action, WidgetSlotScheduler.ACTION_SLOT_TICK) || Intrinsics.areEqual(action, WidgetSlotScheduler.ACTION_RESCUE) || Intrinsics.areEqual(action, Intent.ACTION_BOOT_COMPLETED) || Intrinsics.areEqual(action, Intent.ACTION_TIME_CHANGED) || Intrinsics.areEqual(action, Intent.ACTION_TIMEZONE_CHANGED) || Intrinsics.areEqual(action, Intent.ACTION_MY_PACKAGE_REPLACED)) {
            final Context appContext = context.getApplicationContext();
            // goAsync keeps the broadcast pending past onReceive; the finally block below calls
            // finish on every path out of run.
            final PendingResult pending = goAsync();
            Thread thread = new Thread(new Runnable() {
                @Override
                public final void run() {
                    long startedAt = System.currentTimeMillis();
                    try {
                        // Only a rescue broadcast passes a provider to exclude; every other action
                        // refreshes all widgets.
                        String excludeProvider = Intrinsics.areEqual(action, WidgetSlotScheduler.ACTION_RESCUE) ? intent.getStringExtra(WidgetSlotScheduler.EXTRA_EXCLUDE_PROVIDER) : null;
                        Intrinsics.checkNotNull(appContext);
                        // Widgets are updated before the next alarm is scheduled. If the update
                        // throws, the alarm is still scheduled, so the refresh goes on.
                        try {
                            WidgetSlotScheduler.INSTANCE.updateAllWidgets(appContext, action, excludeProvider);
                        } finally {
                            WidgetSlotScheduler.INSTANCE.scheduleSlotAlarm(appContext, action);
                        }
                    } catch (Exception e) {
                        // Failures are logged; the pending result is still finished below.
                        Log.w(TAG, "widget refresh failed: " + action, e);
                    } finally {
                        long elapsed = System.currentTimeMillis() - startedAt;
                        pending.finish();
                    }
                }
            }, "acme-widget-refresh");
            // The thread is started and onReceive returns at once, leaving completion to the
            // pending result.
            thread.start();
        }
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
