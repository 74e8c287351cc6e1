/*
 * Draws a bazi chart panel onto a Canvas from two JSON objects: a header line with the profile
 * name and birth text, then a nine-column grid. The first five columns hold flow data for the
 * current hour, day, month and year plus the 运 column, and the last four hold the natal pillars
 * from bz's "p" array. findDay picks the day entry from payload's "bzFlow", and findHour picks an
 * hour from that day. Each column becomes a PillarCell, and one loop lays out seven stacked rows
 * per column. All measures are converted with dp, and colors and text drawing go through
 * WidgetCanvasKit.
 */
package app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;

import com.dalmelio.paipan.WidgetCanvasKit;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 八字命盘图：档案头（名字 · 出生时间）+ 九列命盘（流时、流日、流月、流年、运与四柱），日柱标签高亮。
 */
public final class BaziDrawer {
    /**
     * The class has no fields other than this instance, so each call works only from its
     * arguments.
     */
    @NotNull
    public static final BaziDrawer INSTANCE = new BaziDrawer();

    /**
     * All coordinates are canvas pixels. The header is drawn along top, and the grid fills the
     * rest of the box down to bottom, growing past bottom when the box is shorter than the
     * content.
     */
    public final void draw(@NotNull Canvas canvas, @NotNull Context context, boolean dark, @NotNull JSONObject payload, @NotNull JSONObject bz, float left, float right, float top, float bottom) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(payload, "payload");
        Intrinsics.checkNotNullParameter(bz, "bz");
        WidgetCanvasKit widgetCanvasKit = WidgetCanvasKit.INSTANCE;
        int titleColor = widgetCanvasKit.getTitleColor(dark);
        int hintColor = widgetCanvasKit.getHintColor(dark);
        int woodBackground = widgetCanvasKit.getWoodBackground(dark);
        // Keeps 28dp clear at the right end of the header, so the birth text, and the name after
        // it, end before that point.
        float nameRight = right - dp(context, 28.0f);
        float headerY = top + dp(context, 8.0f);
        Paint namePaint = widgetCanvasKit.createPaint(dp(context, 12.0f), titleColor, true);
        String birth = bz.optString("birth");
        Intrinsics.checkNotNull(birth);
        // optString yields an empty string for a missing key, so a profile without "birth" skips
        // this block and the name keeps the full width.
        if (birth.length() > 0) {
            Paint birthPaint = WidgetCanvasKit.createPaint$default(widgetCanvasKit, dp(context, 9.5f), hintColor, false, 4, null);
            // Truncates at the start, so the end of the birth text stays visible. The text is
            // capped at 62% of the space: with left 0 and nameRight 272, the cap is about 168.6px,
            // and a 120px result gives birthX 152 and leaves the name up to 144.
            String birthText = TextUtils.ellipsize(birth, new TextPaint(birthPaint), RangesKt.coerceAtLeast((nameRight - left) * 0.62f, 0.0f), TextUtils.TruncateAt.START).toString();
            float birthX = nameRight - birthPaint.measureText(birthText);
            widgetCanvasKit.drawCenteredText(canvas, birthText, birthX, headerY, birthPaint);
            nameRight = birthX - dp(context, 8.0f);
        }
        String name = payload.optString("name");
        // An empty or missing "name" shows the default label 我的档案.
        if (name.length() == 0) {
            name = "我的档案";
        }
        // The name is cut at the end to fit whatever is left, clamped at 0 so a crowded header
        // yields an empty string rather than a negative width.
        String nameText = TextUtils.ellipsize(name, new TextPaint(namePaint), RangesKt.coerceAtLeast(nameRight - left, 0.0f), TextUtils.TruncateAt.END).toString();
        widgetCanvasKit.drawCenteredText(canvas, nameText, left, headerY, namePaint);
        JSONObject bzFlow = payload.optJSONObject("bzFlow");
        // If no day entry is found, the hour, day and month cells get null data. They then draw
        // only their labels, and the year cell does the same.
        JSONObject day = findDay(bzFlow);
        JSONObject dayun = bzFlow != null ? bzFlow.optJSONObject("dy") : null;
        JSONObject flowMonth = day != null ? day.optJSONObject("fm") : null;
        JSONArray pillars = bz.optJSONArray("p");
        PillarCell hourCell = new PillarCell("流时", false, null, null, findHour(day));
        PillarCell dayCell = new PillarCell("流日", false, null, null, day != null ? day.optJSONObject("fd") : null);
        // Empty "r1"/"r2" values become null because the render loop draws the top and bottom text
        // whenever it is not null, so an empty string would still be drawn.
        String monthTop = flowMonth != null ? flowMonth.optString("r1") : null;
        if (monthTop != null && monthTop.length() == 0) {
            monthTop = null;
        }
        String monthBottom = flowMonth != null ? flowMonth.optString("r2") : null;
        if (monthBottom != null && monthBottom.length() == 0) {
            monthBottom = null;
        }
        PillarCell monthCell = new PillarCell("流月", false, monthTop, monthBottom, flowMonth);
        PillarCell yearCell = new PillarCell("流年", false, null, null, day != null ? day.optJSONObject("fy") : null);
        String dayunLabel;
        if (dayun != null && dayun.optBoolean("xy")) {
            dayunLabel = "小运";
        } else {
            dayunLabel = "大运";
        }
        String dayunStart = null;
        if (dayun != null) {
            // optInt gives 0 for a missing key, so only a positive start or end year is shown
            // above or below the 运 column.
            int start = dayun.optInt("sy");
            if (start > 0) {
                dayunStart = String.valueOf(start);
            }
        }
        String dayunEnd = null;
        if (dayun != null) {
            int end = dayun.optInt("ey");
            if (end > 0) {
                dayunEnd = String.valueOf(end);
            }
        }
        PillarCell dayunCell = new PillarCell(dayunLabel, false, dayunStart, dayunEnd, dayun);
        PillarCell yearPillarCell = new PillarCell("年柱", false, null, null, pillars != null ? pillars.optJSONObject(0) : null);
        PillarCell monthPillarCell = new PillarCell("月柱", false, null, null, pillars != null ? pillars.optJSONObject(1) : null);
        // A non-empty "sexLabel" replaces the 日柱 label. This column is the only one built with
        // highlighted set to true.
        String dayPillarLabel = bz.optString("sexLabel");
        if (dayPillarLabel.length() == 0) {
            dayPillarLabel = "日柱";
        }
        Intrinsics.checkNotNullExpressionValue(dayPillarLabel, "ifEmpty(...)");
        PillarCell dayPillarCell = new PillarCell(dayPillarLabel, true, null, null, pillars != null ? pillars.optJSONObject(2) : null);
        PillarCell hourPillarCell = new PillarCell("时柱", false, null, null, pillars != null ? pillars.optJSONObject(3) : null);
        // The list order fixes the columns from left to right. Indexes 0 to 4 are the flow columns
        // and 5 to 8 the natal pillars, which the divider and the x shift split.
        List<PillarCell> cells = CollectionsKt.listOf(hourCell, dayCell, monthCell, yearCell, dayunCell, yearPillarCell, monthPillarCell, dayPillarCell, hourPillarCell);
        float smallSize = dp(context, 8.0f);
        float labelSize = dp(context, 9.5f);
        float tenGodSize = dp(context, 9.5f);
        float pillarSize = dp(context, 17.0f);
        float gridTop = top + dp(context, 18.0f);
        // Sums seven rows with no gaps, one each for top, label, stem god, stem, branch, branch
        // god and bottom: 8+9.5+9.5+17+17+9.5+8 = 78.5dp.
        float contentHeight = 2 * smallSize + labelSize + 2 * tenGodSize + 2 * pillarSize;
        float gridHeight = RangesKt.coerceAtLeast(bottom - gridTop, contentHeight);
        // Spreads the spare height over the six gaps between rows, clamped to 1.5–6dp. A 100dp
        // grid gives 21.5/6 ≈ 3.6dp, and a 120dp grid gives 6.8, which is clamped to 6.
        float gap = RangesKt.coerceIn((gridHeight - contentHeight) / 6.0f, dp(context, 1.5f), dp(context, 6.0f));
        float blockHeight = contentHeight + 6 * gap;
        // When the clamp caps the gap, the block is shorter than the grid and is centered in it. A
        // 120dp grid with a 114.5dp block is shifted down 2.75dp.
        float blockTop = gridTop + RangesKt.coerceAtLeast((gridHeight - blockHeight) / 2.0f, 0.0f);
        float dividerWidth = dp(context, 1.0f);
        // The divider's width is taken out first, so 361px across gives nine 40px columns plus 1px
        // for the divider.
        float columnWidth = (right - left - dividerWidth) / 9.0f;
        float dividerX = left + 5 * columnWidth + dividerWidth / 2.0f;
        Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dividerPaint.setColor(WidgetCanvasKit.INSTANCE.withAlpha(hintColor, 77));
        // A 0.8dp bar at 77 alpha, inset 4dp from the block's top and bottom.
        canvas.drawRect(dividerX - dp(context, 0.4f), blockTop + dp(context, 4.0f), dividerX + dp(context, 0.4f), blockTop + blockHeight - dp(context, 4.0f), dividerPaint);
        int size = cells.size();
        for (int i = 0; i < size; i++) {
            PillarCell pillarCell = cells.get(i);
            // Columns after the divider are shifted right by its width.
            float centerX = left + i * columnWidth + (i >= 5 ? dividerWidth : 0.0f) + columnWidth / 2.0f;
            JSONObject data = pillarCell.getData();
            // Missing "ge"/"ze" pass null to getElementColor. The resulting colors tint both the
            // large glyphs and the text rows that go with them.
            int stemColor = widgetCanvasKit.getElementColor(data != null ? data.optString("ge") : null, dark);
            int branchColor = widgetCanvasKit.getElementColor(data != null ? data.optString("ze") : null, dark);
            float halfSmall = smallSize / 2.0f;
            float topY = blockTop + halfSmall;
            String topText = pillarCell.getTop();
            if (topText != null) {
                Paint topPaint = WidgetCanvasKit.createPaint$default(widgetCanvasKit, smallSize, hintColor, false, 4, null);
                topPaint.setTextAlign(Paint.Align.CENTER);
                widgetCanvasKit.drawCenteredText(canvas, topText, centerX, topY, topPaint);
            }
            float halfLabel = labelSize / 2.0f;
            // Each row center is the previous center plus half the previous row, one gap and half
            // this row, so the rows stack without overlap whatever gap is chosen.
            float labelY = topY + (halfSmall + gap + halfLabel);
            // The highlighted day-pillar label uses the wood background color instead of the hint
            // color.
            Paint labelPaint = WidgetCanvasKit.createPaint$default(widgetCanvasKit, labelSize, pillarCell.isHighlighted() ? woodBackground : hintColor, false, 4, null);
            Paint.Align align = Paint.Align.CENTER;
            labelPaint.setTextAlign(align);
            widgetCanvasKit.drawCenteredText(canvas, pillarCell.getLabel(), centerX, labelY, labelPaint);
            float halfTenGod = tenGodSize / 2.0f;
            float stemGodY = labelY + (halfLabel + gap + halfTenGod);
            String stemGod;
            if (data != null) {
                stemGod = data.optString("tg");
            } else {
                stemGod = null;
            }
            if (stemGod == null) {
                stemGod = "";
            }
            if (stemGod.length() > 0) {
                // The stem god text reuses the stem's element color at alpha 191, so it reads
                // lighter than the glyph below it.
                Paint stemGodPaint = WidgetCanvasKit.createPaint$default(widgetCanvasKit, tenGodSize, widgetCanvasKit.withAlpha(stemColor, 191), false, 4, null);
                stemGodPaint.setTextAlign(align);
                widgetCanvasKit.drawCenteredText(canvas, stemGod, centerX, stemGodY, stemGodPaint);
            }
            float halfTenGodGap = halfTenGod + gap;
            float halfPillar = pillarSize / 2.0f;
            float stemY = stemGodY + (halfTenGodGap + halfPillar);
            String stem;
            if (data != null) {
                stem = data.optString("g");
            } else {
                stem = null;
            }
            if (stem == null) {
                stem = "";
            }
            if (stem.length() > 0) {
                Paint stemPaint = widgetCanvasKit.createPaint(pillarSize, stemColor, true);
                stemPaint.setTextAlign(align);
                widgetCanvasKit.drawCenteredText(canvas, stem, centerX, stemY, stemPaint);
            }
            // The stem and branch rows are the same height, so the two half-heights add up to one
            // pillarSize.
            float branchY = stemY + (pillarSize + gap);
            String branch;
            if (data != null) {
                branch = data.optString("z");
            } else {
                branch = null;
            }
            if (branch == null) {
                branch = "";
            }
            if (branch.length() > 0) {
                Paint branchPaint = widgetCanvasKit.createPaint(pillarSize, branchColor, true);
                branchPaint.setTextAlign(align);
                widgetCanvasKit.drawCenteredText(canvas, branch, centerX, branchY, branchPaint);
            }
            float branchGodY = branchY + (halfPillar + gap + halfTenGod);
            String branchGod;
            if (data != null) {
                branchGod = data.optString("tz");
            } else {
                branchGod = null;
            }
            if (branchGod == null) {
                branchGod = "";
            }
            if (branchGod.length() > 0) {
                Paint branchGodPaint = WidgetCanvasKit.createPaint$default(widgetCanvasKit, tenGodSize, widgetCanvasKit.withAlpha(branchColor, 191), false, 4, null);
                branchGodPaint.setTextAlign(align);
                widgetCanvasKit.drawCenteredText(canvas, branchGod, centerX, branchGodY, branchGodPaint);
            }
            // The bottom row sits one gap below the branch god row, which closes the block at
            // blockTop + contentHeight + 6·gap.
            float bottomY = branchGodY + (halfTenGodGap + halfSmall);
            String bottomText = pillarCell.getBottom();
            if (bottomText != null) {
                Paint bottomPaint = WidgetCanvasKit.createPaint$default(widgetCanvasKit, smallSize, hintColor, false, 4, null);
                bottomPaint.setTextAlign(align);
                widgetCanvasKit.drawCenteredText(canvas, bottomText, centerX, bottomY, bottomPaint);
            }
        }
    }

    /** Today's entry in the flow's "days", else the last non-null entry. */
    public final JSONObject findDay(JSONObject flow) {
        // Returns null when flow, "days" or every entry is missing. optString gives "" for an
        // entry without "date", so such an entry can only serve as the fallback.
        JSONObject lastDay = null;
        if (flow == null) {
            return lastDay;
        }
        JSONArray days = flow.optJSONArray("days");
        if (days == null) {
            return lastDay;
        }
        String todayDateString = WidgetCanvasKit.INSTANCE.getTodayDateString();
        int i = 0;
        int length = days.length();
        while (true) {
            if (i < length) {
                JSONObject entry = days.optJSONObject(i);
                if (entry != null) {
                    // The loop returns on the first entry whose date matches, so later entries
                    // with the same date are never used.
                    if (Intrinsics.areEqual(entry.optString("date"), todayDateString)) {
                        return entry;
                    }
                    lastDay = entry;
                }
                i++;
            } else {
                break;
            }
        }
        return lastDay;
    }

    /** The last "hours" entry whose h is not after the current hour, else the first entry. */
    public final JSONObject findHour(JSONObject day) {
        JSONObject current = null;
        if (day == null) {
            return current;
        }
        JSONArray hours = day.optJSONArray("hours");
        if (hours == null) {
            return current;
        }
        // With "h" values 1, 3, 5 and a current hour of 4, the loop keeps the h=3 entry and stops
        // at 5.
        int currentShichenHour = WidgetCanvasKit.INSTANCE.getCurrentShichenHour();
        int i = 0;
        int length = hours.length();
        while (i < length) {
            JSONObject entry = hours.optJSONObject(i);
            if (entry == null) {
                i++;
            } else if (entry.optInt("h") > currentShichenHour) {
                break;
            } else {
                current = entry;
                i++;
            }
        }
        // If even the first entry is later than now, or all are null, the first entry is used. An
        // empty array yields null.
        return current == null ? hours.optJSONObject(0) : current;
    }

    /**
     * Converts dp to pixels through WidgetCanvasKit's dpToPx for the given context.
     */
    public static final float dp(Context context, float value) {
        return WidgetCanvasKit.INSTANCE.dpToPx(context, value);
    }

    /**
     * Holds one grid column: its label, whether that label is highlighted, optional small texts
     * above and below, and the JSON that supplies the "g", "z", "tg", "tz", "ge" and "ze" values.
     */
    public static final class PillarCell {
        @NotNull
        public final String label;
        public final boolean highlighted;
        @Nullable
        public final String top;
        @Nullable
        public final String bottom;
        @Nullable
        public final JSONObject data;

        public PillarCell(@NotNull String label, boolean highlighted, @Nullable String top, @Nullable String bottom, @Nullable JSONObject data) {
            Intrinsics.checkNotNullParameter(label, "label");
            this.label = label;
            this.highlighted = highlighted;
            this.top = top;
            this.bottom = bottom;
            this.data = data;
        }

        @NotNull
        public final String getLabel() {
            return this.label;
        }

        public final boolean isHighlighted() {
            return this.highlighted;
        }

        @Nullable
        public final String getTop() {
            return this.top;
        }

        @Nullable
        public final String getBottom() {
            return this.bottom;
        }

        @Nullable
        public final JSONObject getData() {
            return this.data;
        }
    }
}
