// Stand-in for Flutter's engine plugin registry: keeps each plugin added to the engine.
package io.flutter.embedding.engine.plugins;

import java.util.ArrayList;
import java.util.List;

public final class PluginRegistry {
    private final List<FlutterPlugin> plugins = new ArrayList<>();

    public void add(FlutterPlugin plugin) {
        plugins.add(plugin);
    }

    public boolean has(Class<? extends FlutterPlugin> pluginClass) {
        for (FlutterPlugin plugin : plugins) {
            if (pluginClass.isInstance(plugin)) {
                return true;
            }
        }
        return false;
    }

    List<FlutterPlugin> all() {
        return plugins;
    }
}
