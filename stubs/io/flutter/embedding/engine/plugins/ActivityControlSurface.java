// Stand-in for Flutter's activity control surface: hands a new Intent to every added plugin that
// listens for new Intents, the route real plugins take.
package io.flutter.embedding.engine.plugins;

import android.content.Intent;

import io.flutter.plugin.common.PluginRegistry.NewIntentListener;

public final class ActivityControlSurface {
    private final PluginRegistry plugins;

    public ActivityControlSurface(PluginRegistry plugins) {
        this.plugins = plugins;
    }

    public void onNewIntent(Intent intent) {
        for (FlutterPlugin plugin : plugins.all()) {
            if (plugin instanceof NewIntentListener) {
                ((NewIntentListener) plugin).onNewIntent(intent);
            }
        }
    }
}
