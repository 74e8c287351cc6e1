// Stand-in for Flutter in_app_purchase plugin (billing service: plain, no purchases): not served by any registry. It only lets MainActivity add it to the engine.
package io.flutter.plugins.inapppurchase;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class InAppPurchasePlugin implements FlutterPlugin {
}
