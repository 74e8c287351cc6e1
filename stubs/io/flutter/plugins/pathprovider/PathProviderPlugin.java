// Stand-in for Flutter path_provider plugin: not served by any registry. It only lets MainActivity add it to the engine.
package io.flutter.plugins.pathprovider;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class PathProviderPlugin implements FlutterPlugin {
}
