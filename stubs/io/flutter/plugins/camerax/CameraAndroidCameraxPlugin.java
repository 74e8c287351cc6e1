// Stand-in for Flutter camera_android_camerax plugin: not served by any registry. It only lets MainActivity add it to the engine.
package io.flutter.plugins.camerax;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class CameraAndroidCameraxPlugin implements FlutterPlugin {
}
