/*
 * Shows a short toast when a widget pin succeeds, and builds the broadcast PendingIntent that
 * triggers it. createPendingIntent targets this receiver explicitly, tags the intent with the pin
 * action and the provider name, and onReceive only shows the toast without reading either.
 */
package com.dalmelio.paipan;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class WidgetPinSuccessReceiver extends BroadcastReceiver {
    /**
     * Extra key carrying the provider name; onReceive does not read it.
     */
    @NotNull
    public static final String EXTRA_PROVIDER = "provider";
    @NotNull
    public static final String TAG = "WidgetPinSuccess";

    @NotNull
    public static final String ACTION_WIDGET_PIN_SUCCEEDED = "com.dalmelio.paipan.action.WIDGET_PIN_SUCCEEDED";

    @NotNull
    public static final Companion Companion = new Companion(null);

    @Override
    public void onReceive(@NotNull Context context, @NotNull Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        // The application context is used so the toast does not depend on the receiver's context.
        Toast.makeText(context.getApplicationContext(), R.string.widget_pin_success, Toast.LENGTH_SHORT).show();
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }

        @NotNull
        public final PendingIntent createPendingIntent(@NotNull Context context, @NotNull String providerName) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(providerName, "providerName");
            Intent intent = new Intent(context, WidgetPinSuccessReceiver.class);
            intent.setAction(WidgetPinSuccessReceiver.ACTION_WIDGET_PIN_SUCCEEDED);
            intent.putExtra(WidgetPinSuccessReceiver.EXTRA_PROVIDER, providerName);
            int flags = 0;
            if (Build.VERSION.SDK_INT >= 31) {
                // API 31 and above requires an explicit mutability flag.
                flags = PendingIntent.FLAG_MUTABLE;
            }
            PendingIntent createPendingIntent = PendingIntent.getBroadcast(context, providerName.hashCode(), intent, flags | PendingIntent.FLAG_UPDATE_CURRENT);
            Intrinsics.checkNotNullExpressionValue(createPendingIntent, "getBroadcast(...)");
            return createPendingIntent;
        }

        public Companion() {
        }
    }
}
