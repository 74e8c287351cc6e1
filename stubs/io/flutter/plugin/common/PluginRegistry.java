// Stand-in for Flutter's PluginRegistry listener types: a plugin that wants new Intents.
package io.flutter.plugin.common;

import android.content.Intent;

public interface PluginRegistry {
    interface NewIntentListener {
        boolean onNewIntent(Intent intent);
    }
}
