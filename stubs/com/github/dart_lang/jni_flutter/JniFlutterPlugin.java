// Stand-in for Dart jni_flutter plugin: not served by any registry. It only lets MainActivity add it to the engine.
package com.github.dart_lang.jni_flutter;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class JniFlutterPlugin implements FlutterPlugin {
}
