// Stand-in for Flutter image_picker plugin: not served by any registry. It only lets MainActivity add it to the engine.
package io.flutter.plugins.imagepicker;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class ImagePickerPlugin implements FlutterPlugin {
}
