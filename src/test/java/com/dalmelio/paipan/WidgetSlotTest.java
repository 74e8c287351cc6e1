/*
 * Exercises the widget slot scheduler under Robolectric: where the next slot falls, that the slot
 * alarm is armed only while a widget is placed, that rescue broadcasts wait twenty minutes between
 * sends, and that WidgetSlotUpdateReceiver redraws widgets and re-arms the alarm. Widgets are
 * placed, their data written, their canvases rendered and async work awaited through helpers
 * imported from WidgetProvidersTest. setUp stamps the last rescue as now, so requestRescue stays
 * quiet until a test backdates that stamp.
 */
package com.dalmelio.paipan;

import static com.dalmelio.paipan.WidgetProvidersTest.await;
import static com.dalmelio.paipan.WidgetProvidersTest.canvas;
import static com.dalmelio.paipan.WidgetProvidersTest.ctx;
import static com.dalmelio.paipan.WidgetProvidersTest.day;
import static com.dalmelio.paipan.WidgetProvidersTest.date;
import static com.dalmelio.paipan.WidgetProvidersTest.days;
import static com.dalmelio.paipan.WidgetProvidersTest.month;
import static com.dalmelio.paipan.WidgetProvidersTest.place;
import static com.dalmelio.paipan.WidgetProvidersTest.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import app.widget.WidgetSlotScheduler;

/** The two-hour slot alarm, the rescue broadcast and WidgetSlotUpdateReceiver. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetSlotTest {

    static final WidgetSlotScheduler SLOTS = WidgetSlotScheduler.INSTANCE;

    SharedPreferences rescue;
    ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        rescue = ctx().getSharedPreferences(WidgetSlotScheduler.RESCUE_PREFS_NAME, 0);
        // Without this stamp a leftover or zero value could let requestRescue broadcast during an
        // unrelated test.
        rescue.edit().putLong(WidgetSlotScheduler.KEY_LAST_RESCUE_MS, System.currentTimeMillis()).commit();
        // The shadow lets tests list, peek and fire the alarms the scheduler sets.
        alarms = shadowOf(ctx().getSystemService(AlarmManager.class));
    }

    @Test
    public void nextSlotIsTheNextOddHourPlusTwoSeconds() {
        assertEquals(at(5, 15, 0, 2), SLOTS.nextSlotTimeMillis(at(5, 14, 30, 0)));
        // 15:10 is already past the 15:00 slot, so the next one is two hours on, 17:00:02.
        assertEquals(at(5, 17, 0, 2), SLOTS.nextSlotTimeMillis(at(5, 15, 10, 0)));
        // After 23:00 the expected slot is midnight of the next day, 00:00:02, not 01:00:02.
        assertEquals(at(6, 0, 0, 2), SLOTS.nextSlotTimeMillis(at(5, 23, 40, 0)));
    }

    @Test
    public void alarmIsSetOnlyWhileWidgetsExist() {
        // A tick left from earlier is cancelled while no widget is placed.
        ctx().getSystemService(AlarmManager.class).set(AlarmManager.RTC, 1L, SLOTS.buildTickPendingIntent(ctx()));
        // No widget is placed yet, so scheduling must cancel the stale tick set just above rather
        // than arm one.
        SLOTS.scheduleSlotAlarm(ctx(), "test");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // No scheduleSlotAlarm call follows, so placing the widget must itself leave exactly one
        // alarm.
        place(ZwWidgetProvider.class);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled.get(0).getType());
        assertEquals(SLOTS.nextSlotTimeMillis(System.currentTimeMillis()), scheduled.get(0).getTriggerAtMs());
    }

    @Test
    public void rescueWaitsTwentyMinutes() {
        // Fetched once; the size checks below rely on this list showing broadcasts sent afterward.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // setUp stamped the last rescue as now, so this request is inside the wait and sends
        // nothing.
        SLOTS.requestRescue(ctx(), "x.Provider");
        assertTrue(sent.isEmpty());
        long now = System.currentTimeMillis();
        // Backdating by 21 minutes puts the last rescue just past the twenty-minute wait.
        rescue.edit().putLong(WidgetSlotScheduler.KEY_LAST_RESCUE_MS, now - 21 * 60_000L).commit();
        SLOTS.requestRescue(ctx(), "x.Provider");
        assertEquals(1, sent.size());
        assertEquals(WidgetSlotScheduler.ACTION_RESCUE, sent.get(0).getAction());
        assertEquals("x.Provider", sent.get(0).getStringExtra(WidgetSlotScheduler.EXTRA_EXCLUDE_PROVIDER));
        // The send restamps the time, so the next request waits twenty minutes again.
        assertTrue(rescue.getLong(WidgetSlotScheduler.KEY_LAST_RESCUE_MS, 0) >= now);
    }

    @Test
    public void receiverUpdatesWidgetsAndRearmsTheAlarm() throws Exception {
        int almanac = place(AlmanacWidgetProvider.class), calendar = place(CalMonthWidgetProvider.class);
        // Baselines taken before any data is written, so a later difference means the widget was
        // redrawn.
        Bitmap emptyAlmanac = canvas(almanac), emptyCalendar = canvas(calendar);
        put("almanac_days", days(day(date(0), 16)));
        put("cal_months", "{'months':[" + month() + "]}");

        // Unknown actions are ignored; a rescue updates all but the named provider, then re-arms.
        SLOTS.cancelSlotAlarm(ctx());
        // After the cancel above no alarm is left, so the one alarm awaited below proves the
        // receiver re-armed after the rescue.
        ctx().sendBroadcast(receiverIntent("com.dalmelio.paipan.action.UNKNOWN"));
        ctx().sendBroadcast(receiverIntent(WidgetSlotScheduler.ACTION_RESCUE)
                .putExtra(WidgetSlotScheduler.EXTRA_EXCLUDE_PROVIDER, CalMonthWidgetProvider.class.getName()));
        await(() -> alarms.getScheduledAlarms().size() == 1);
        assertFalse(canvas(almanac).sameAs(emptyAlmanac));
        // The calendar provider was named as excluded, so its canvas is still blank.
        assertTrue(canvas(calendar).sameAs(emptyCalendar));

        // The alarm's own tick updates every widget and arms the next slot.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Firing removes the fired alarm, so seeing one again means the tick armed the next slot.
        await(() -> alarms.getScheduledAlarms().size() == 1);
        // The tick excludes no provider, so the calendar is now drawn too.
        assertFalse(canvas(calendar).sameAs(emptyCalendar));
    }

    static Intent receiverIntent(String action) {
        // setClass sends the intent straight to the receiver, so only its action decides what the
        // receiver does.
        return new Intent(action).setClass(ctx(), WidgetSlotUpdateReceiver.class);
    }

    static long at(int dayOfMonth, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current time's fields, milliseconds included, so expected and computed
        // slot times match exactly.
        calendar.clear();
        calendar.set(2026, Calendar.JANUARY, dayOfMonth, hour, minute, second);
        return calendar.getTimeInMillis();
    }
}
