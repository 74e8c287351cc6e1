// Stand-in for the home_widget plugin (not served): the Dart side writes widget data into the
// app's "HomeWidgetPreferences", and getData hands those preferences to the widgets.
package es.antonborri.home_widget

import android.content.Context
import android.content.SharedPreferences
import io.flutter.embedding.engine.plugins.FlutterPlugin

class HomeWidgetPlugin : FlutterPlugin {
    companion object {
        fun getData(context: Context): SharedPreferences =
            context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
    }
}
