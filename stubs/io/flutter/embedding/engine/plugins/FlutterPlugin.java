// Stand-in for Flutter's FlutterPlugin (the embedding is not served): the type the engine's plugin
// registry takes.
package io.flutter.embedding.engine.plugins;

public interface FlutterPlugin {
}
