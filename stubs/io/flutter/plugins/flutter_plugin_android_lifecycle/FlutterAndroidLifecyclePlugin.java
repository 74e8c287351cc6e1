// Stand-in for Flutter flutter_plugin_android_lifecycle plugin: not served by any registry. It only lets MainActivity add it to the engine.
package io.flutter.plugins.flutter_plugin_android_lifecycle;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class FlutterAndroidLifecyclePlugin implements FlutterPlugin {
}
