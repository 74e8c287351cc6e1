/*
 * Drives MainActivity inside Robolectric and talks to it only through channel calls, as the Dart
 * side would. Each reply is checked against the Android state it should change: window flags,
 * MediaStore rows, alarms, started activities, toasts and sensor listeners. call() is the common
 * path. It invokes a method on the engine's DartExecutor, then uses WidgetProvidersTest.await to
 * idle the main looper until the Reply is marked done, so answers given later from other threads
 * are still caught. Tests that depend on privacy consent go through start(), which stores the flag
 * before the activity is built.
 */
package com.dalmelio.paipan;

import static com.dalmelio.paipan.WidgetProvidersTest.await;
import static com.dalmelio.paipan.WidgetProvidersTest.place;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import app.widget.WidgetSlotScheduler;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.imagepicker.ImagePickerPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's channels, called as the Dart side calls them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Channel names used by several tests.
     */
    private static final String PREVIEW = "com.dalmelio.paipan/widget_preview";
    private static final String ENCODER = "app/native_video_encoder";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    /** What the Dart side gets back: a value or an error code. */
    private static final class Reply implements MethodChannel.Result {
        /**
         * The fields are volatile because a reply may be set on another thread while the test
         * thread polls done.
         */
        volatile boolean done;
        volatile Object value;
        volatile String error;

        /**
         * done is written after value, so a poll that sees done also sees the value.
         */
        public void success(Object result) {
            value = result;
            done = true;
        }

        /**
         * Only the code is kept; the message and details are dropped, so tests compare error codes
         * alone.
         */
        public void error(String code, String message, Object details) {
            error = code;
            done = true;
        }

        public void notImplemented() {
            error = "notImplemented";
            done = true;
        }
    }

    /** A plugin that wants new Intents, as the WeChat plugin does. */
    private static final class IntentPlugin implements FlutterPlugin, io.flutter.plugin.common.PluginRegistry.NewIntentListener {
        /**
         * Intents delivered to this plugin, in order of arrival.
         */
        final List<Intent> got = new ArrayList<>();

        /**
         * Returns ArrayList.add's result, which is true, so the intent counts as handled.
         */
        public boolean onNewIntent(Intent intent) {
            return got.add(intent);
        }
    }

    /**
     * The key carries the "flutter." prefix inside FlutterSharedPreferences, where Dart's
     * shared_preferences plugin keeps its values. It is committed before the activity is built so
     * that creation reads it.
     */
    private void start(boolean consent, Intent intent) {
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putBoolean("flutter.privacyConsentAccepted", consent).commit();
        // A null intent lets Robolectric build its default launch intent.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private DartExecutor dart() {
        return activity.getFlutterEngine().getDartExecutor();
    }

    private Reply call(String channel, String method, Object arguments) throws InterruptedException {
        Reply reply = new Reply();
        dart().invokeMethod(channel, method, arguments, reply);
        await(() -> reply.done);
        return reply;
    }

    /**
     * Takes alternating key and value arguments; each key must be a String.
     */
    private static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** The stream MediaStore hands out for the next inserted image row. */
    private ByteArrayOutputStream nextMediaRow() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Registers the output stream for id 1 of the external images table, the row the next
        // image insert is expected to get, so the bytes written there can be inspected.
        shadowOf(app.getContentResolver()).registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), out);
        return out;
    }

    private String insertedRelativePath() {
        // Reads only the first insert, so each test that calls this inserts a single image row.
        return shadowOf(app.getContentResolver()).getInsertStatements().get(0)
            .getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
    }

    private static boolean isJpeg(byte[] bytes) {
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        return bytes.length > 2 && bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xD8;
    }

    // Every channel, the non-sensitive plugins only, and the slot alarm on create and on resume.
    @Test
    public void startRegistersChannelsAndSchedulesTheSlotAlarm() {
        // A widget is placed before the activity is created, ahead of the alarm checks below.
        place(PcBzWidgetProvider.class);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Only create() has run here, so the first alarm is checked before start and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm must be due in the future, not at or before the current moment.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        assertEquals(WidgetSlotScheduler.ACTION_SLOT_TICK, shadowOf(alarm.operation).getSavedIntent().getAction());
        controller.start().resume();
        assertNotNull(alarms.getNextScheduledAlarm());

        activity = controller.get();
        // A TreeSet makes the comparison order-free, but the set must match exactly, so a new
        // channel has to be added here.
        assertEquals(new TreeSet<>(Arrays.asList("app/display_info", "app/gpu_info", ENCODER, "app/plugin_control",
            "app/screen_protect", "app/screenshot", "app/shortcut_permission", "app/walle_channel", "app/wechat_launch",
            PREVIEW)), dart().channels());
        assertTrue(activity.getFlutterEngine().getPlugins().has(es.antonborri.home_widget.HomeWidgetPlugin.class));
        assertFalse(activity.getFlutterEngine().getPlugins().has(ImagePickerPlugin.class));
        assertFalse(activity.getFlutterEngine().getPlugins().has(ij.a_2.class));
    }

    // Consent given later: the first call registers the sensitive plugins, the second does not.
    @Test
    public void registerSensitivePluginsAnswersTrueOnceAfterConsent() throws Exception {
        // With consent false at start, the sensitive plugins stay unregistered until the channel
        // call.
        start(false, null);
        // The first call answers true because it registers the plugins; the second finds them
        // already registered and answers false.
        assertEquals(true, call("app/plugin_control", "registerSensitivePlugins", null).value);
        assertEquals(false, call("app/plugin_control", "registerSensitivePlugins", null).value);
        assertTrue(activity.getFlutterEngine().getPlugins().has(ImagePickerPlugin.class));
        assertTrue(activity.getFlutterEngine().getPlugins().has(ij.a_2.class));
        assertTrue(dart().channels().contains("app/compass_accuracy"));
    }

    @Test
    public void storedConsentRegistersSensitivePluginsAtStart() throws Exception {
        start(true, null);
        assertTrue(activity.getFlutterEngine().getPlugins().has(ImagePickerPlugin.class));
        assertTrue(activity.getFlutterEngine().getPlugins().has(ij.a_2.class));
        assertTrue(dart().channels().contains("app/compass_accuracy"));
        // The plugins were already registered at start, so even the first call answers false.
        assertEquals(false, call("app/plugin_control", "registerSensitivePlugins", null).value);
    }

    // No GL under Robolectric, so the fallback.
    @Test
    public void maxTextureSizeFallsBackTo4096() throws Exception {
        start(false, null);
        // Robolectric has no GL context, so the channel answers with its fallback of 4096.
        assertEquals(4096, call("app/gpu_info", "getMaxTextureSize", null).value);
    }

    @Test
    public void screenProtectionSetsAndClearsFlagSecure() throws Exception {
        start(false, null);
        call("app/screen_protect", "enableProtection", null);
        // FLAG_SECURE is read from the window attributes after each call.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        call("app/screen_protect", "disableProtection", null);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    // Logical sizes times scale; a zero-size region answers null.
    @Test
    public void screenshotGivesJpegBytesAndSavesToGallery() throws Exception {
        start(false, null);
        // A 10x5 region at scale 2 yields a 20x10 bitmap: each logical size is multiplied by
        // scale.
        byte[] jpeg = (byte[]) call("app/screenshot", "captureRegionToBytes",
            args("left", 1.0, "top", 2.0, "width", 10.0, "height", 5.0, "scale", 2.0)).value;
        assertTrue(isJpeg(jpeg));
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(20, bitmap.getWidth());
        assertEquals(10, bitmap.getHeight());

        // The stream is registered before the call, so the JPEG written to the new row is
        // captured.
        ByteArrayOutputStream row = nextMediaRow();
        assertEquals(true, call("app/screenshot", "captureRegionToGallery", args("width", 8.0, "height", 8.0)).value);
        // No album was passed, and the image lands in Pictures/Screenshots.
        assertEquals("Pictures/Screenshots", insertedRelativePath());
        assertTrue(isJpeg(row.toByteArray()));

        // A zero width yields null, not an error.
        assertNull(call("app/screenshot", "captureRegionToBytes", args("width", 0.0, "height", 5.0)).value);
    }

    // No channel in Robolectric's APK; a channel in the APK Signing Block is read.
    @Test
    public void walleChannelIsReadFromTheApk() throws Exception {
        start(false, null);
        // Robolectric's own APK has no signing block, so the channel reads as an empty string.
        assertEquals("", call("app/walle_channel", "getChannel", null).value);

        byte[] json = "{\"channel\":\"huawei\"}".getBytes(StandardCharsets.UTF_8);
        // The block size counts everything after its leading 8-byte field. That is 12 bytes for
        // the pair's 8-byte length and 4-byte id, then the JSON value, then 24 bytes for the
        // trailing 8-byte size and 16-byte magic.
        int block = 12 + json.length + 24;
        // The file holds the leading size field (8 bytes), the block, then a 22-byte
        // end-of-central-directory record.
        ByteBuffer apk = ByteBuffer.allocate(8 + block + 22).order(ByteOrder.LITTLE_ENDIAN);
        // Writes the size, one id-value pair, the size again and the magic. After that comes the
        // end record with its signature, 8 zero bytes of disk and entry counts, a zero directory
        // size, then the central directory offset 8 + block, which points just past the signing
        // block, and a zero comment length.
        apk.putLong(block).putLong(json.length + 4).putInt(0x71777777).put(json).putLong(block)
            .put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII))
            .putInt(0x06054b50).putLong(0).putInt(0).putInt(8 + block).putShort((short) 0);
        File file = tmp.newFile("app.apk");
        Files.write(file.toPath(), apk.array());
        // Points the app's sourceDir at the built file, so the next getChannel reads it.
        activity.getApplicationContext().getApplicationInfo().sourceDir = file.getPath();
        assertEquals("huawei", call("app/walle_channel", "getChannel", null).value);
    }

    @Test
    public void maxWindowShortestSideIsInDp() throws Exception {
        start(false, null);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The expected value is the shorter side in pixels divided by density; the 1.0 tolerance
        // absorbs rounding.
        double expected = Math.min(metrics.widthPixels, metrics.heightPixels) / (double) metrics.density;
        assertEquals(expected, (Double) call("app/display_info", "maxWindowShortestSideDp", null).value, 1.0);
    }

    // Providers with widgets, their count, and bad provider names.
    @Test
    public void widgetPreviewChannelCountsAndChecksProviders() throws Exception {
        // Two widgets of one provider: boundProviders lists its name once, and the count is 2.
        place(PcBzWidgetProvider.class);
        place(PcBzWidgetProvider.class);
        start(false, null);
        assertEquals(Arrays.asList("PcBzWidgetProvider"), call(PREVIEW, "boundProviders", null).value);
        assertEquals(2, call(PREVIEW, "widgetInstanceCount", args("provider", "PcBzWidgetProvider")).value);
        // A known provider with no widgets counts 0, while an unknown name is an error.
        assertEquals(0, call(PREVIEW, "widgetInstanceCount", args("provider", "CalMonthWidgetProvider")).value);
        assertEquals("INVALID_PROVIDER", call(PREVIEW, "widgetInstanceCount", args("provider", "Nope")).error);
        // Missing arguments are also reported as an invalid provider.
        assertEquals("INVALID_PROVIDER", call(PREVIEW, "widgetInstanceCount", null).error);
        Reply update = call(PREVIEW, "updatePreviews", null);
        // updatePreviews answers success with a null value.
        assertTrue(update.error == null && update.value == null);
    }

    // A pin request answers on the UI thread and the launcher's callback shows the toast.
    @Test
    public void requestPinWidgetPinsKnownProvidersOnly() throws Exception {
        start(false, null);
        // A blank name is refused just like an unknown one.
        assertEquals("INVALID_PROVIDER", call(PREVIEW, "requestPinWidget", args("provider", " ")).error);
        assertEquals("INVALID_PROVIDER", call(PREVIEW, "requestPinWidget", args("provider", "Nope")).error);

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Pinning support is switched on in the shadow before a pin is requested.
        widgets.setRequestPinAppWidgetSupported(true);
        assertEquals(true, call(PREVIEW, "requestPinWidget", args("provider", "PcBzWidgetProvider")).value);
        // Running the main looper delivers the launcher's callback, which shows the toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.widget_pin_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shortcutPermissionChecksAndOpensSettings() throws Exception {
        start(false, null);
        // Only the type of the reply is checked.
        assertTrue(call("app/shortcut_permission", "checkInstallShortcut", null).value instanceof Integer);
        assertEquals(true, call("app/shortcut_permission", "openPermissionSettings", null).value);
        // The settings intent names this app's package in the extra_pkgname extra.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(app.getPackageName(), started.getStringExtra("extra_pkgname"));
    }

    // The flagged cold-start Intent reaches the plugins once, on replay.
    @Test
    public void coldStartIntentIsReplayedOnce() throws Exception {
        // The flagged launch intent becomes the activity's starting intent through start.
        Intent launch = new Intent(app, MainActivity.class).putExtra("FLAG_PAYLOAD_FROM_WECHAT", true);
        start(false, launch);
        IntentPlugin plugin = new IntentPlugin();
        // The plugin is added after start, so it can only receive the launch intent through a
        // replay.
        activity.getFlutterEngine().getPlugins().add(plugin);
        assertTrue(plugin.got.isEmpty());
        call("app/wechat_launch", "replayColdStartLaunch", null);
        // A second replay must not deliver the intent again.
        call("app/wechat_launch", "replayColdStartLaunch", null);
        assertEquals(1, plugin.got.size());
        assertTrue(plugin.got.get(0).getBooleanExtra("FLAG_PAYLOAD_FROM_WECHAT", false));
    }

    // Start, frames and stop write the file; prepare; savePhoto adds a gallery row.
    @Test
    public void videoEncoderRecordsAndSavesPhotos() throws Exception {
        // A fake AVC encoder with 1024-byte buffers copies each input to its output, so recording
        // can run under Robolectric.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        start(false, null);
        String path = new File(tmp.getRoot(), "clip.mp4").getPath();
        assertEquals(true, call(ENCODER, "startRecording",
            args("width", 16, "height", 16, "fps", 30, "bitrate", 100000, "outputPath", path)).value);
        // 16 x 16 pixels x 4 bytes (RGBA) = 1024 bytes, which matches the codec's buffer size.
        byte[] frame = new byte[16 * 16 * 4];
        Arrays.fill(frame, (byte) 0x7F);
        for (int i = 0; i < 3; i++) {
            call(ENCODER, "addFrame", args("data", frame, "width", 16, "height", 16));
        }
        // stopRecording answers with the output path it wrote.
        assertEquals(path, call(ENCODER, "stopRecording", null).value);
        assertTrue(new File(path).length() > 0);

        assertEquals(true, call(ENCODER, "prepare", null).value);
        ByteArrayOutputStream row = nextMediaRow();
        // The album name Compass gives the relative path Pictures/Compass.
        assertEquals(true, call(ENCODER, "savePhoto", args("data", frame, "width", 16, "height", 16, "album", "Compass")).value);
        assertEquals("Pictures/Compass", insertedRelativePath());
        assertTrue(isJpeg(row.toByteArray()));
    }

    // Without a magnetic sensor the stream answers -1.
    @Test
    public void compassWithoutSensorSendsMinusOne() {
        start(true, null);
        List<Object> events = new ArrayList<>();
        // With no magnetic sensor, -1 arrives as soon as listening starts.
        dart().listen("app/compass_accuracy", null, events::add);
        assertEquals(Arrays.asList(-1), events);
    }

    // A changed accuracy reaches Dart once; cancel unregisters the listener.
    @Test
    public void compassSendsAccuracyChangesUntilCancelled() {
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // The sensor is added before start, so the activity can find it.
        sensors.addSensor(magnetic);
        start(true, null);
        List<Object> events = new ArrayList<>();
        dart().listen("app/compass_accuracy", null, events::add);
        // The compass stream's listener is the only one registered.
        SensorEventListener listener = sensors.getListeners().get(0);
        listener.onAccuracyChanged(magnetic, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        // The same accuracy is reported twice, but only the change reaches Dart, giving one event.
        listener.onAccuracyChanged(magnetic, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        assertEquals(Arrays.asList(SensorManager.SENSOR_STATUS_ACCURACY_HIGH), events);
        dart().cancel("app/compass_accuracy", null);
        assertFalse(sensors.hasListener(listener));
    }
}
