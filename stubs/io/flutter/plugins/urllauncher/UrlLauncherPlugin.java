// Stand-in for Flutter url_launcher plugin: not served by any registry. It only lets MainActivity add it to the engine.
package io.flutter.plugins.urllauncher;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class UrlLauncherPlugin implements FlutterPlugin {
}
