// Stand-in for a Flutter plugin that MainActivity adds under an obfuscated name: not served by any registry. It only lets MainActivity add it to the engine.
package mq;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class g_2 implements FlutterPlugin {
}
