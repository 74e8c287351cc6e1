/*
 * Wraps the RemoteViews constructor that takes a map, passing stackDims unchanged.
 */
package app.widget;

import android.widget.RemoteViews;

import java.util.Map;

public final class RemoteViewsFactory {

    public static RemoteViews createRemoteViews(Map stackDims) {
        return new RemoteViews(stackDims);
    }
}
