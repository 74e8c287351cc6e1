// Stand-in for Flutter geolocator plugin: not served by any registry. It only lets MainActivity add it to the engine.
package com.baseflow.geolocator;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class GeolocatorPlugin implements FlutterPlugin {
}
