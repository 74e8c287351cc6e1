/*
 * Asks the launcher to pin a widget of the named provider, optionally with a preview, and reports
 * whether the request went out. A receiver's PendingIntent gets the success callback.
 */
package com.dalmelio.paipan;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import app.widget.WidgetPreviewKit;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WidgetPinKit {

    @NotNull
    public static final WidgetPinKit INSTANCE = new WidgetPinKit();

    @NotNull
    public static final String TAG = "WidgetPinKit";

    /**
     * Returns false below API 26, for an unknown provider name or when the launcher cannot pin.
     * Otherwise it returns what requestPinAppWidget returns.
     */
    public final boolean requestPinWidget(@NotNull Context context, @NotNull String providerName, @Nullable RemoteViews views) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(providerName, "providerName");
        if (Build.VERSION.SDK_INT < 26) {
            return false;
        }
        Class<?> providerClass = WidgetPreviewKit.INSTANCE.getProviderClass(providerName);
        if (providerClass == null) {
            return false;
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (!appWidgetManager.isRequestPinAppWidgetSupported()) {
            return false;
        }
        ComponentName componentName = new ComponentName(context, providerClass);
        PendingIntent successCallback = WidgetPinSuccessReceiver.Companion.createPendingIntent(context, providerName);
        Bundle bundle = null;
        if (views != null) {
            bundle = new Bundle();
            bundle.putParcelable("appWidgetPreview", views);
        }
        // Only a request that carried a preview is retried after a failure; a failure without one
        // is rethrown to the caller.
        try {
            return appWidgetManager.requestPinAppWidget(componentName, bundle, successCallback);
        } catch (Exception e) {
            if (views == null) {
                throw e;
            }
            // Retry without the preview
            return appWidgetManager.requestPinAppWidget(componentName, null, successCallback);
        }
    }
}
