// Stand-in for Flutter shared_preferences plugin: not served by any registry. It only lets MainActivity add it to the engine.
package io.flutter.plugins.sharedpreferences;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class SharedPreferencesPlugin implements FlutterPlugin {
}
