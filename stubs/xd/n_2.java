// Stand-in for a Flutter plugin that MainActivity adds under an obfuscated name: not served by any registry. It only lets MainActivity add it to the engine.
package xd;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class n_2 implements FlutterPlugin {
}
