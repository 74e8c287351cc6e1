/*
 * Runs the app as a JUnit test so that Robolectric supplies the Android runtime. The steps run in
 * a fixed order: widget data is committed first, then MainActivity is built, and only then is each
 * provider in WidgetSlotScheduler.PROVIDER_CLASSES placed. Because of this order, both the
 * activity and the widgets read the stored data. Output goes to standard out and to one PNG per
 * provider class.
 */
package com.dalmelio.paipan;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import app.widget.WidgetSlotScheduler;
import es.antonborri.home_widget.HomeWidgetPlugin;

/**
 * The start: runs the app with Robolectric as its Android host. It stores the widget data of the
 * optional JSON file named by -Dwidget.data (the Dart side's part), starts MainActivity and prints
 * its channels, then places one of each widget on the home screen and writes what each drew to
 * target/widgets/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The empty default means no file was given, so the widget preferences are left as they
        // are.
        String dataFile = System.getProperty("widget.data", "");
        if (!dataFile.isEmpty()) {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
            SharedPreferences.Editor editor = HomeWidgetPlugin.Companion.getData(context).edit();
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Each value is stored as a string: nested objects and arrays become their JSON
                // text, and numbers become their decimal text.
                editor.putString(key, data.get(key).toString());
            }
            // commit writes synchronously, so the data is in place before the activity and the
            // widgets read it.
            editor.commit();
        }

        // setup() drives the activity through create, start, resume and visible before it is
        // returned.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MainActivity registered: " + activity.getFlutterEngine().getDartExecutor().channels());

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        File out = new File("target/widgets");
        out.mkdirs();
        for (Class<? extends ZxWidgetProviderBase> provider : WidgetSlotScheduler.PROVIDER_CLASSES) {
            // createWidget returns the new widget id, and getViewFor gives the views that widget
            // currently shows; every provider is placed with the widget_zw layout id.
            View view = widgets.getViewFor(widgets.createWidget(provider, R.layout.widget_zw));
            ImageView canvas = view.findViewById(R.id.widget_canvas);
            // Some layouts name the image canvas_image instead of widget_canvas, so both ids are
            // tried in turn.
            if (canvas == null) {
                canvas = view.findViewById(R.id.canvas_image);
            }
            // The ImageView's drawable wraps the bitmap the provider set with setImageViewBitmap.
            Bitmap bitmap = ((BitmapDrawable) canvas.getDrawable()).getBitmap();
            File png = new File(out, provider.getSimpleName() + ".png");
            try (FileOutputStream stream = new FileOutputStream(png)) {
                // Quality 100 has no effect for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println(provider.getSimpleName() + " drew " + png);
        }
    }
}
