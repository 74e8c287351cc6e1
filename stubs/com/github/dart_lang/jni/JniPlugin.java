// Stand-in for Dart jni plugin: not served by any registry. It only lets MainActivity add it to the engine.
package com.github.dart_lang.jni;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class JniPlugin implements FlutterPlugin {
}
