// Stand-in for Flutter quick_actions plugin: not served by any registry. It only lets MainActivity add it to the engine.
package io.flutter.plugins.quickactions;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class QuickActionsPlugin implements FlutterPlugin {
}
