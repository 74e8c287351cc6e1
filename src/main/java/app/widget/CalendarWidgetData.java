/*
 * Reads JSON stored in SharedPreferences to pick the current month, today's cell and a current
 * time-slot label, builds the header date line, and draws title and status-dot pieces of the
 * calendar widget on a Canvas. getCurrentMonthData selects a month object. findTodayCellIndex
 * turns it into a cell index or -1, and formatDateLine takes that index and falls back to the last
 * non-dim cell when it is -1. Today's date comes from Calendar.getInstance and WidgetCanvasKit,
 * and all paints and theme colors come from WidgetCanvasKit.
 */
package app.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Calendar;

import com.dalmelio.paipan.WidgetCanvasKit;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 月视图小组件 - 数据解析
 */
public final class CalendarWidgetData {

    /**
     * Preferences key under which getCurrentMonthData expects a JSON object holding a "months"
     * array.
     */
    @NotNull
    public static final String monthsPrefsKey = "cal_months";

    /**
     * Shared instance that serves as the receiver for the instance methods, including the one
     * passed to formatDateLine$default.
     */
    @NotNull
    public static final CalendarWidgetData INSTANCE = new CalendarWidgetData();

    /**
     * Seven weekday labels; getWeekdayLabels hands out this same array object rather than a copy.
     */
    @NotNull
    public static final String[] weekdayLabels = new String[]{"日", "一", "二", "三", "四", "五", "六"};

    public static final float spToPx(Context context, float f) {
        WidgetCanvasKit widgetCanvasKit = WidgetCanvasKit.INSTANCE;
        return widgetCanvasKit.dpToPx(context, f);
    }

    public static final float dpToPx(Context context, float f) {
        WidgetCanvasKit widgetCanvasKit = WidgetCanvasKit.INSTANCE;
        return widgetCanvasKit.dpToPx(context, f);
    }

    /**
     * Default-argument bridge. When bit 8 of mask is set, preFormatted is replaced by null, so the
     * date line gets no hour suffix. With mask 0 the given preFormatted is used as is.
     */
    public static String formatDateLine$default(CalendarWidgetData calendarWidgetData, JSONArray cells, int todayIndex,
            boolean showLunar, String preFormatted, int mask, Object marker) {
        return calendarWidgetData.formatDateLine(cells, todayIndex, showLunar, (mask & 8) != 0 ? null : preFormatted);
    }

    /**
     * Walks the "almanac_days" JSON: it picks a day, then a slot by hour, then the fourth element
     * of that slot's "p" array, and joins that element's entries 0 and 2 into the label. Returns
     * null when any step finds nothing.
     */
    @Nullable
    public final String readCurrentSlotLabel(@NotNull SharedPreferences widgetData) {
        try {
            String raw = widgetData.getString("almanac_days", null);
            JSONArray days;
            if (raw != null) {
                days = new JSONObject(raw).optJSONArray("days");
            } else {
                days = null;
            }
            // today's entry, or the last available day when today is missing
            JSONObject current = null;
            if (days != null) {
                // The date string from WidgetCanvasKit is compared exactly with each day's "date"
                // text.
                String todayStr = WidgetCanvasKit.INSTANCE.getTodayDateString();
                int n = days.length();
                for (int i = 0; i < n; i++) {
                    JSONObject dayObj = days.optJSONObject(i);
                    if (dayObj != null) {
                        if (Intrinsics.areEqual(dayObj.optString("date"), todayStr)) {
                            current = dayObj;
                            break;
                        }
                        current = dayObj;
                    }
                }
            }
            JSONArray slots;
            if (current != null) {
                slots = current.optJSONArray("slots");
            } else {
                slots = null;
            }
            // last slot whose hour is not after the current shichen hour
            JSONObject slot = null;
            if (slots != null) {
                // Slots must be in ascending order of "h", because the loop stops at the first
                // slot past the current hour. Example: hours 1, 3, 5 with current hour 4 keep the
                // slot with h 3. Current hour 0 keeps none, and the method returns null.
                int shichenHour = WidgetCanvasKit.INSTANCE.getCurrentShichenHour();
                int n2 = slots.length();
                for (int i2 = 0; i2 < n2; i2++) {
                    JSONObject slotObj = slots.optJSONObject(i2);
                    if (slotObj != null) {
                        if (slotObj.optInt("h") > shichenHour) {
                            break;
                        }
                        slot = slotObj;
                    }
                }
            }
            JSONArray p2;
            JSONArray pillars;
            if (slot != null && (p2 = slot.optJSONArray("p")) != null) {
                // Index 3 of "p" is the pillar array read here. If "p" has fewer than four
                // entries, optJSONArray yields null.
                pillars = p2.optJSONArray(3);
            } else {
                pillars = null;
            }
            if (pillars != null) {
                // optString returns "" for absent entries, so a missing item only shortens the
                // joined text.
                String label = pillars.optString(0) + pillars.optString(2);
                // Only a joined length of exactly two characters is accepted, such as one
                // character from each entry. Anything else falls through to null.
                if (label != null && label.length() == 2) {
                    return label;
                }
            }
        } catch (Exception e) {
            // malformed data: no label
        }
        return null;
    }

    /**
     * The center is half the width and height. The title sits 12 units above it and the hint 10
     * below, both converted through spToPx.
     */
    public final void drawTitle(
            @NotNull Canvas canvas, @NotNull Context context, int width, int height, boolean isDark
    ) {
        float spToPx = spToPx(context, 14.0f);
        WidgetCanvasKit widgetCanvasKit = WidgetCanvasKit.INSTANCE;
        Paint titlePaint = widgetCanvasKit.createPaint(spToPx, widgetCanvasKit.getTitleColor(isDark), true);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        // The mask 4 passed to createPaint$default leaves the third argument at its default
        // instead of the false written here.
        Paint hintPaint = WidgetCanvasKit.createPaint$default(widgetCanvasKit, spToPx(context, 12.0f),
                widgetCanvasKit.getHintColor(isDark), false, 4, null);
        hintPaint.setTextAlign(Paint.Align.CENTER);
        float cx = width / 2.0f;
        float cy = height / 2.0f;
        widgetCanvasKit.drawCenteredText(canvas, "万年历", cx, cy - spToPx(context, 12.0f), titlePaint);
        widgetCanvasKit.drawCenteredText(canvas, "打开知行八字同步日历数据", cx, cy + spToPx(context, 10.0f), hintPaint);
    }

    /**
     * Status 1 selects the metal background and the first label, and any other status selects the
     * earth background and the second label. The circle radius of 4.5 and the label size of 5.5
     * are dp values converted through dpToPx, and the label is drawn in white at the circle's
     * centre.
     */
    public final void drawDot(
            @NotNull Canvas canvas, @NotNull Context context, int status, float cx, float cy, boolean isDark
    ) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        WidgetCanvasKit widgetCanvasKit = WidgetCanvasKit.INSTANCE;
        paint.setColor(status == 1 ? widgetCanvasKit.getMetalBackground(isDark) : widgetCanvasKit.getEarthBackground(isDark));
        canvas.drawCircle(cx, cy, dpToPx(context, 4.5f), paint);
        Paint dotLabelPaint = widgetCanvasKit.createPaint(dpToPx(context, 5.5f), Color.WHITE, true);
        dotLabelPaint.setTextAlign(Paint.Align.CENTER);
        widgetCanvasKit.drawCenteredText(canvas, status == 1 ? "班" : "休", cx, cy, dotLabelPaint);
    }

    @NotNull
    public final String[] getWeekdayLabels() {
        return weekdayLabels;
    }

    @NotNull
    public final String formatDateLine(
            @NotNull JSONArray cells, int todayIndex, boolean showLunar, @Nullable String preFormatted
    ) {
        JSONObject cell;
        // A negative todayIndex, as findTodayCellIndex returns outside the current month, skips
        // the lookup. An out-of-range index also gets null from optJSONObject, which leads to the
        // fallback as well.
        if (todayIndex >= 0) {
            cell = cells.optJSONObject(todayIndex);
        } else {
            cell = null;
        }
        if (cell == null) {
            // fall back to the last non-dimmed cell
            for (int i = cells.length() - 1; -1 < i; i--) {
                JSONObject candidate = cells.optJSONObject(i);
                if (candidate != null && !candidate.optBoolean("dim", false)) {
                    cell = candidate;
                    break;
                }
            }
        }
        // When no usable cell exists, including when cells is empty, the result is an empty
        // string.
        if (cell == null) {
            return "";
        }
        String gyStr = cell.optString("gy");
        String gmStr = cell.optString("gm");
        String gy = gyStr;
        // optString gives "" for a missing key, so a cell without "gy" or "gm" produces an empty
        // line rather than a partial one.
        if (gy.length() == 0) {
            return "";
        }
        String gm = gmStr;
        if (gm.length() == 0) {
            return "";
        }
        // Example: gy "A", gm "B", ld "C" and preFormatted "D" with showLunar true give "A年 · B月 ·
        // C · D时". With showLunar false and preFormatted null the result is "A年 · B月".
        String base = gy + "年 · " + gm + "月";
        if (showLunar) {
            String ld = cell.optString("ld");
            String lunarLabel = ld;
            if (lunarLabel.length() > 0) {
                base = base + " · " + lunarLabel;
            }
        }
        // Both null and empty preFormatted leave the hour part out.
        if (preFormatted != null) {
            if (!Intrinsics.areEqual(preFormatted, "")) {
                return base + " · " + preFormatted + "时";
            }
        }
        return base;
    }

    /**
     * Parses the stored month bundle and returns the first entry, in array order, whose "y" and
     * "m" equal the current year and 1-based month. Unparseable JSON, a missing key or an empty
     * array give null. With no match it falls back to element 0, which is itself null when that
     * element is not an object.
     */
    @Nullable
    public final JSONObject getCurrentMonthData(@NotNull SharedPreferences widgetData) {
        JSONObject bundleJson;
        JSONArray months;
        try {
            String raw = widgetData.getString(monthsPrefsKey, null);
            bundleJson = null;
            if (raw != null) {
                bundleJson = new JSONObject(raw);
            }
            months = bundleJson != null ? bundleJson.optJSONArray("months") : null;
        } catch (Exception e) {
            months = null;
        }
        if (months == null) {
            return null;
        }
        if (months.length() == 0) {
            return null;
        }
        Calendar today = Calendar.getInstance();
        int i = 0;
        int n = months.length();
        while (i < n) {
            JSONObject monthObj = months.optJSONObject(i);
            if (monthObj != null) {
                // Calendar.MONTH counts from 0, so 1 is added to compare with
                // the 1-based "m"; January reads 0 and matches m 1.
                if (monthObj.optInt("y") == today.get(Calendar.YEAR) && monthObj.optInt("m") == today.get(Calendar.MONTH) + 1) {
                    return monthObj;
                }
            }
            i++;
        }
        return months.optJSONObject(0);
    }

    /**
     * Returns the index of the first non-dim cell whose "d" equals today's day of month, and only
     * when the month's "y" and "m" are the current year and month. Otherwise it returns -1, which
     * formatDateLine treats as no index. Dim cells are skipped so that a dimmed cell carrying the
     * same day number is never chosen.
     */
    public final int findTodayCellIndex(@NotNull JSONObject month, @NotNull JSONArray cells) {
        Calendar today = Calendar.getInstance();
        if (month.optInt("y") == today.get(Calendar.YEAR) && month.optInt("m") == today.get(Calendar.MONTH) + 1) {
            int day = today.get(Calendar.DAY_OF_MONTH);
            int i = 0;
            int n = cells.length();
            while (i < n) {
                JSONObject cellObj = cells.optJSONObject(i);
                if (cellObj != null) {
                    if (!cellObj.optBoolean("dim", false) && cellObj.optInt("d") == day) {
                        return i;
                    }
                }
                i++;
            }
            return -1;
        }
        return -1;
    }
}
