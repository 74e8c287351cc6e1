/*
 * Places widget providers through Robolectric's ShadowAppWidgetManager and reads back the bitmap
 * each one drew. Pictures taken before and after data is stored in the home_widget preferences are
 * compared. Data goes in through put and widgets through place; pictures come out through canvas,
 * or through resize when a launcher size is reported. await idles the main looper between polls,
 * so work posted back from worker threads gets to run. MainActivityTest reuses place and await as
 * static imports.
 */
package com.dalmelio.paipan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.util.SizeF;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import app.widget.WidgetSlotScheduler;
import es.antonborri.home_widget.HomeWidgetPlugin;

/** The widgets placed as a launcher does, drawing the data the Dart side stored. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetProvidersTest {

    /**
     * One pillar of chart data; pcMonth repeats it four times.
     */
    static final String P = "{'g':'甲','z':'子','ge':'木','ze':'水','tg':'比肩','tz':'正印'}";

    @Before
    public void quietRescue() {
        // A rescue broadcast from each placement would redraw other widgets behind the tests' back.
        ctx().getSharedPreferences(WidgetSlotScheduler.RESCUE_PREFS_NAME, 0).edit()
                .putLong(WidgetSlotScheduler.KEY_LAST_RESCUE_MS, System.currentTimeMillis()).commit();
    }

    @Test
    public void almanacDrawsTodayWideOrCompact() {
        // Widget ids of one wide and one compact almanac widget.
        int wide = place(AlmanacWidgetProvider.class), small = place(AlmanacSmallWidgetProvider.class);
        // Pictures are taken before any data is stored, to compare with later ones.
        Bitmap emptyWide = resize(wide, 320, 150), emptySmall = resize(small, 320, 150);
        put("almanac_days", days(day(date(0), 16)));
        // Month data is stored alongside the day list before redrawing.
        put("cal_months", "{'months':[" + month() + "]}");
        Bitmap drawn = resize(wide, 320, 150), drawnSmall = resize(small, 320, 150);
        assertFalse(drawn.sameAs(emptyWide));
        assertFalse(drawnSmall.sameAs(emptySmall));
        // At 320x150 the wide layout is kept: width more than twice height (320 / 150 ≈ 2.13).
        assertTrue(drawn.getWidth() > 2 * drawn.getHeight());
        // The compact provider draws a square even when given a wide size.
        assertEquals(drawnSmall.getWidth(), drawnSmall.getHeight());
        // At 180x180 the wide provider also draws a square canvas.
        Bitmap narrow = resize(wide, 180, 180);
        assertEquals(narrow.getWidth(), narrow.getHeight());
    }

    @Test
    public void almanacWithoutTodayShowsTheLastListedDay() {
        // Only the two days before today are listed; there is no entry for today.
        put("almanac_days", days(day(date(-2), 1) + "," + day(date(-1), 16)));
        Bitmap fallback = canvas(place(AlmanacWidgetProvider.class));
        put("almanac_days", days(day(date(0), 16)));
        // Yesterday's entry draws the same as an otherwise identical entry dated today, which
        // shows that the last listed day was drawn.
        assertTrue(fallback.sameAs(canvas(place(AlmanacWidgetProvider.class))));
    }

    @Test
    public void calMonthDrawsTheMonth() {
        assertDrawsData(CalMonthWidgetProvider.class, "cal_months", "{'months':[" + month() + "]}");
    }

    @Test
    public void pcBzDrawsTheChart() {
        assertDrawsData(PcBzWidgetProvider.class, "pc_month", pcMonth());
    }

    @Test
    public void pcBzWeekDrawsTheChartAndWeeks() {
        assertDrawsData(PcBzWeekWidgetProvider.class, "pc_month", pcMonth());
    }

    @Test
    public void tarotFlipDrawsTodaysCardOnce() throws Exception {
        // A 40x70 red PNG is served over loopback as the card image.
        Bitmap image = Bitmap.createBitmap(40, 70, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 picks a free port, which the card URL reads back from the server.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            put("tarot_daily", "{'cards':[{'id':7,'name':'战车','image':'http://127.0.0.1:" + server.getAddress().getPort()
                    + "/7.png','up':['意志'],'down':['失控']}]}");
            int wide = place(TarotDailyWidgetProvider.class), small = place(TarotDailySmallWidgetProvider.class);
            // Child 0 is the unflipped side.
            assertEquals(0, flipper(wide).getDisplayedChild());
            // One tap on the wide widget must flip both the wide and the small widget.
            widgets().getViewFor(wide).findViewById(R.id.widget_root).performClick();
            await(() -> flipper(wide).getDisplayedChild() == 1 && flipper(small).getDisplayedChild() == 1);
            JSONObject draw = new JSONObject(data().getString("tarot_daily_draw", null));
            assertEquals(date(0), draw.getString("date"));
            assertEquals(7, draw.getInt("cardId"));
            // The card image is saved under the app's files directory, and that absolute path is
            // recorded in the draw.
            File face = new File(ctx().getFilesDir(), TarotFlipReceiver.FACE_IMAGE_PATH);
            assertEquals(face.getAbsolutePath(), draw.getString("face"));
            assertTrue(face.isFile());

            // A second flip the same day only redraws: the card stays though the list changed.
            put("tarot_daily", "{'cards':[{'id':8,'name':'星星','up':['希望']}]}");
            // Each update then rebuilds the views, so a new View object shows that a redraw
            // happened.
            widgets().setAlwaysRecreateViewsDuringUpdate(true);
            View before = widgets().getViewFor(wide);
            ctx().sendBroadcast(new Intent(TarotFlipReceiver.ACTION_TAROT_FLIP).setClass(ctx(), TarotFlipReceiver.class));
            // Waits until a different View instance appears, meaning the receiver redrew.
            await(() -> widgets().getViewFor(wide) != before);
            assertEquals(7, new JSONObject(data().getString("tarot_daily_draw", null)).getInt("cardId"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void zwDrawsItsTitleAndOpensTheApp() {
        int id = place(ZwWidgetProvider.class);
        Bitmap drawn = canvas(id);
        // A white bitmap of the same size; the drawing must differ from it.
        Bitmap blank = Bitmap.createBitmap(drawn.getWidth(), drawn.getHeight(), Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        assertFalse(drawn.sameAs(blank));
        widgets().getViewFor(id).findViewById(R.id.widget_root).performClick();
        // The click fires the pending intent, which the shadow records as a started activity.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("demo://link.example/", open.getDataString());
        assertEquals(ctx().getPackageName(), open.getPackage());
        // Resolving the intent confirms that it reaches MainActivity in this package.
        assertEquals(MainActivity.class.getName(), ctx().getPackageManager().resolveActivity(open, 0).activityInfo.name);
    }

    @Test
    public void refreshButtonRedrawsOnlyItsOwnWidget() throws Exception {
        // Widget ids of one month widget and one chart widget from another provider.
        int own = place(CalMonthWidgetProvider.class), foreign = place(PcBzWidgetProvider.class);
        Bitmap emptyOwn = canvas(own), emptyForeign = canvas(foreign);
        put("cal_months", "{'months':[" + month() + "]}");
        // The same action for a widget id this provider does not own is ignored.
        ctx().sendBroadcast(new Intent(WidgetCanvasKit.ACTION_WIDGET_MANUAL_REFRESH)
                .setComponent(new ComponentName(ctx(), CalMonthWidgetProvider.class))
                .putExtra(WidgetCanvasKit.EXTRA_WIDGET_ID, foreign));
        // Clicks the real refresh button of the month widget.
        widgets().getViewFor(own).findViewById(R.id.refresh_button).performClick();
        // The worker thread applies the views, so the image may be caught without its bitmap.
        await(() -> {
            Bitmap now = canvas(own);
            return now != null && !now.sameAs(emptyOwn);
        });
        Thread.sleep(100); // the foreign broadcast went first: had it been handled, it would be done
        assertTrue(canvas(foreign).sameAs(emptyForeign));
    }

    /**
     * Stored data does not redraw widgets that are already placed, so a second widget of the same
     * provider is placed to draw with the data.
     */
    static void assertDrawsData(Class<? extends AppWidgetProvider> provider, String key, String json) {
        Bitmap empty = canvas(place(provider));
        put(key, json);
        assertFalse(empty.sameAs(canvas(place(provider))));
    }

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences data() {
        return HomeWidgetPlugin.Companion.getData(ctx());
    }

    /** Stores widget data as the Dart side does; single quotes stand for JSON's double quotes. */
    static void put(String key, String json) {
        // commit is synchronous, so a provider placed right after sees the new value.
        data().edit().putString(key, json.replace('\'', '"')).commit();
    }

    static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(ctx()));
    }

    static int place(Class<? extends AppWidgetProvider> provider) {
        // Returns the new widget id; every provider is placed with the same widget_zw layout id.
        return widgets().createWidget(provider, R.layout.widget_zw);
    }

    /** The widget's canvas as the launcher shows it, read as AppStart does. */
    static Bitmap canvas(int id) {
        View view = widgets().getViewFor(id);
        ImageView image = view.findViewById(R.id.widget_canvas);
        // Some layouts name the image canvas_image instead of widget_canvas.
        if (image == null) {
            image = view.findViewById(R.id.canvas_image);
        }
        // Returns null while the image has no drawable yet, which the refresh test's await allows
        // for.
        return image.getDrawable() == null ? null : ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    static ViewFlipper flipper(int id) {
        return widgets().getViewFor(id).findViewById(R.id.card_flipper);
    }

    /** The launcher reports one size (dp); the provider redraws for it. */
    static Bitmap resize(int id, float width, float height) {
        Bundle options = new Bundle();
        // OPTION_APPWIDGET_SIZES takes an ArrayList of SizeF, here with a single entry.
        options.putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, new ArrayList<>(List.of(new SizeF(width, height))));
        AppWidgetManager.getInstance(ctx()).updateAppWidgetOptions(id, options);
        return canvas(id);
    }

    /** Runs posted work and polls a background result, for up to 10 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds with a 20 ms sleep give the 10 s limit.
        for (int i = 0; i < 500; i++) {
            // Idling first runs whatever worker threads posted to the main thread before the
            // condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    static String date(int offsetDays) {
        // Uses the local calendar, so date(0) is the same today the device uses.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, offsetDays);
        // Locale.US keeps the digits ASCII whatever the default locale is.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }

    static String days(String entries) {
        return "{'days':[" + entries + "]}";
    }

    /**
     * Builds one day entry with the given date and dn, one time slot of four pillars, and fixed
     * text lists.
     */
    static String day(String date, int dayNumber) {
        return "{'date':'" + date + "','dn':" + dayNumber + ",'lunar':'冬月初七','weekday':'星期三','slots':[{'h':0,'p':[['甲','木','子','水'],"
                + "['丙','火','午','火'],['戊','土','辰','土'],['庚','金','申','金']]}],'yi':['祭祀','出行'],'ji':['动土']}";
    }

    /** This month: 35 cells numbered 1..31, 1..4. */
    static String month() {
        Calendar now = Calendar.getInstance();
        StringBuilder cells = new StringBuilder();
        // i % 31 + 1 numbers cells 0..30 as 1..31 and cells 31..34 as 1..4.
        for (int i = 0; i < 35; i++) {
            cells.append(i > 0 ? "," : "").append("{'d':").append(i % 31 + 1)
                    .append(",'lb':'初一','gz':'甲子','gy':'丙午','gm':'庚子','g':'甲','z':'子','ge':'木','ze':'水','t1':'吉','t2':'平'}");
        }
        // Calendar.MONTH is zero-based, hence the +1; year and month come from today.
        return "{'y':" + now.get(Calendar.YEAR) + ",'m':" + (now.get(Calendar.MONTH) + 1) + ",'title':'本月','rows':5,'cells':[" + cells + "]}";
    }

    static String pcMonth() {
        // Four copies of P form the four pillars under bz.p, followed by one month built by
        // month().
        return "{'name':'张三','bz':{'p':[" + P + "," + P + "," + P + "," + P + "]},'months':[" + month() + "]}";
    }
}
