/*
 * Draws a home-screen almanac widget as one bitmap set into a RemoteViews layout.
 * createRemoteViews picks compact (123×123 design units) or wide (320×150) mode from the
 * compactMode flag and the widget's minimum width. It then has renderBitmap paint today's entry,
 * taken from the JSON stored under "almanac_days". renderBitmap fills a rounded background and
 * hands drawing to drawContent, which shows a placeholder title and hint when no entry exists and
 * otherwise the compact or full layout. computeHeaderLayout and computeLunarLayout are shared by
 * the drawing code and by applySizing, so the card placed around the canvas lines up with what was
 * drawn.
 */
package com.dalmelio.paipan;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.widget.RemoteViews;

import kotlin.Unit;
import kotlin.Pair;

import kotlin.jvm.functions.Function1;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.ranges.RangesKt;

import app.widget.CalendarWidgetData;
import app.widget.CanvasType;

import kotlin.text.StringsKt;

/**
 * Subclass hooks are getSizeProvider and createRemoteViews; every other method is a drawing or
 * layout helper reached from createRemoteViews.
 */
public class AlmanacWidgetProvider extends ZxWidgetProviderBase {
   /**
    * Preference key for the day JSON, expected as an object whose "days" array holds entries with
    * a "date" string.
    */
   public static final String ALMANAC_DAYS_KEY = "almanac_days";
   /**
    * Sizes in dp. The drawing and layout code writes these same numbers as literals, so editing a
    * constant here does not move anything drawn.
    */
   public static final float SLOT_ROW_HEIGHT = 44.0F;
   public static final float FOOTER_ROW_HEIGHT = 18.0F;
   public static final int COMPACT_MIN_WIDTH = 200;
   public static final float LARGE_WIDGET_SIZE = 123.0F;
   public static final float WIDE_WIDGET_WIDTH = 320.0F;
   public static final float NARROW_WIDGET_HEIGHT = 150.0F;
   public static final float TEXT_PADDING = 14.0F;
   public static final float SPACING_SMALL = 4.0F;
   public static final float SPACING_MEDIUM = 8.0F;
   public static final float SPACING_LARGE = 18.0F;
   public static final float SPACING_XLARGE = 20.0F;
   public static final Companion Companion = new Companion();
   /**
    * Column headers for the four pillars, indexed 0–3 in the same order as the entries of a slot's
    * "p" array.
    */
   public static final String[] UNIT_LABELS = new String[]{"年", "月", "日", "时"};
   /**
    * When true, forces the compact layout whatever width the host reports.
    */
   public boolean compactMode;
   public final CanvasType sizeProvider = CanvasType.WIDE_CANVAS;

   @Override
   public CanvasType getSizeProvider() {
      return this.sizeProvider;
   }

   /**
    * Read by createRemoteViews, which ORs it with the narrow-width test.
    */
   public boolean getCompactMode() {
      return this.compactMode;
   }

   @Override
   public RemoteViews createRemoteViews(Context context, SharedPreferences widgetData, Bundle extras) {
      // Fallback used when there is no options bundle or the bundle gives no positive width.
      int minWidth = 320;
      if (extras != null) {
         // Bundle.getInt returns 0 for a missing key, so a missing width falls into the
         // non-positive branch and the 320 default stands.
         Integer minWidthValue = extras.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
         if (minWidthValue > 0) {
            minWidth = minWidthValue;
         } else {
            minWidthValue = null;
         }

         if (minWidthValue != null) {
            minWidth = minWidthValue;
         }
      }

      // Example: a reported min width of 180 makes isCompact true, so the design box is 123×123; a
      // width of 250 keeps the 320×150 wide box.
      boolean isCompact = this.getCompactMode() || minWidth < 200;
      float designWidth = isCompact ? 123.0F : 320.0F;
      float designHeight = isCompact ? 123.0F : 150.0F;
      WidgetCanvasKit wck = WidgetCanvasKit.INSTANCE;
      // The frame built from the widget's real size drives the canvas pixel size, the frame
      // padding and the centring applied below.
      WidgetCanvasKit.CardFrame frame = WidgetCanvasKit.createCardFrame$default(wck, context, wck.getWidgetSize(context, extras, (int) designWidth, (int) designHeight), designWidth, designHeight, null, null, false, 48, null);
      Pair<Integer, Integer> canvasSize = wck.getCanvasSize(extras, frame);
      int pixelWidth = canvasSize.getFirst();
      int pixelHeight = canvasSize.getSecond();
      int layoutRes = isCompact ? R.layout.widget_compact_canvas : R.layout.widget_wide_canvas;
      RemoteViews views = new RemoteViews(context.getPackageName(), layoutRes);
      String daysJson = widgetData.getString(ALMANAC_DAYS_KEY, null);
      String todayDate = wck.getTodayDateString();
      // Only decides whether applySizing reserves room for the month grid. findDayEntry falls back
      // to the last listed day, so this is true whenever the stored list has any object entry, not
      // just one for today.
      boolean hasSchedule = this.findDayEntry(daysJson, todayDate) != null;
      // The design sizes chosen inside renderBitmap come from the same compact flag, so the two
      // stay in step.
      Bitmap bitmap = this.renderBitmap(context, widgetData, isCompact, pixelWidth, pixelHeight);
      views.setImageViewBitmap(R.id.widget_canvas, bitmap);
      // Tapping anywhere on the widget root opens the "/calendar" route of the app.
      views.setOnClickPendingIntent(R.id.widget_root, wck.createOpenPendingIntent(context, "/calendar", 0));
      wck.applyFramePadding(context, views, frame);
      wck.centerCanvasInWidget(views, context, frame.getWidthValue(), frame.getHeightValue(), designWidth, designHeight, false);
      // Runs after padding and centring so its card layout is applied last to the same
      // RemoteViews.
      this.applySizing(context, views, widgetData, frame, isCompact, hasSchedule);
      return views;
   }

   /**
    * Allocates a fresh ARGB_8888 bitmap of the given pixel size on every call and draws the whole
    * widget into it.
    */
   public final Bitmap renderBitmap(Context context, SharedPreferences widgetData, boolean compact, int pixelWidth, int pixelHeight) {
      WidgetCanvasKit wck = WidgetCanvasKit.INSTANCE;
      boolean isNight = wck.isNightMode(context);
      float designWidth = compact ? 123.0F : 320.0F;
      float designHeight = compact ? 123.0F : 150.0F;
      Bitmap bitmap = Bitmap.createBitmap(pixelWidth, pixelHeight, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      bgPaint.setColor(isNight ? Color.BLACK : Color.WHITE);
      // The corner radius is 16 design units scaled to the actual pixel size by
      // WidgetCanvasKit.scaleFactor.
      float scale = wck.scaleFactor(pixelWidth, pixelHeight, designWidth, designHeight, 16.0F);
      RectF bgRect = new RectF(0.0F, 0.0F, pixelWidth, pixelHeight);
      canvas.drawRoundRect(bgRect, scale, scale, bgPaint);
      String daysJson = widgetData.getString(ALMANAC_DAYS_KEY, null);
      String todayDate = wck.getTodayDateString();
      // Parses the stored JSON again rather than reusing the lookup made in createRemoteViews;
      // both calls use the same key and date.
      JSONObject dayData = this.findDayEntry(daysJson, todayDate);
      // drawScaledCanvas calls the lambda with a width and height that drawContent receives as
      // widthPx and heightPx for all layout math.
      wck.drawScaledCanvas(canvas, context, pixelWidth, pixelHeight, designWidth, designHeight, false,
            (w, h) -> drawContent(dayData, canvas, context, isNight, compact, this, widgetData, w, h));
      return bitmap;
   }

   /**
    * Positions the card behind the canvas. In compact mode it aligns to the lunar line; in wide
    * mode it sets a bottom offset so the card ends just below the yi/ji row.
    */
   public final void applySizing(Context context, RemoteViews remoteViews, SharedPreferences prefs, WidgetCanvasKit.CardFrame frame, boolean compact, boolean hasToday) {
      float density = context.getResources().getDisplayMetrics().density;
      if (compact) {
         WidgetCanvasKit wck = WidgetCanvasKit.INSTANCE;
         // Layout is computed for the full 123 dp compact height in pixels, matching the box
         // drawContent lays out in compact mode.
         LunarLayout layout = this.computeLunarLayout(context, wck.dpToPx(context, 123.0F));
         // Aligns the card's top with the centre of the lunar line.
         float extraTopPx = layout.getTop() + (layout.getHeight() - wck.dpToPx(context, 20.0F)) / 2.0F;
         // Dividing by density turns the pixel offset back into dp, the unit applyCardLayout takes
         // here.
         wck.applyCardLayout(context, remoteViews, frame, 123.0F, 123.0F, 20.0F, 8.0F, extraTopPx / density, 0.0F);
         return;
      }

      WidgetCanvasKit wck = WidgetCanvasKit.INSTANCE;
      float canvasHeightPx = wck.dpToPx(context, 150.0F);
      // The grid is counted only when a day entry exists and the month data has a full week of
      // cells, so the bottom matches what drawFullLayout draws.
      float bottomPx = this.computeHeaderLayout(context, canvasHeightPx, hasToday && this.hasMonthCells(prefs)).getBottom();
      // The offset is the space left below the content after the 18 dp yi/ji row, converted to dp.
      wck.applyCardLayout(context, remoteViews, frame, 320.0F, 150.0F, 18.0F, 14.0F, 0.0F, RangesKt.coerceAtLeast((canvasHeightPx - (bottomPx + wck.dpToPx(context, 18.0F))) / density, 0.0F));
   }

   /**
    * Vertically centres one block: header, optional one-week grid, then the yi/ji footer row. It
    * returns pixel positions for each band. Header height is the tallest of three stacks: the day
    * number; lunar line + 1 dp + weekday; and a slot label over two slot values.
    */
   public final DayLayout computeHeaderLayout(Context context, float availableSpacePx, boolean hasGrid) {
      float dayNumberHeight = this.lineHeight(context, 32.0F, true);
      float lunarHeight = this.lineHeight(context, 14.0F, true);
      float weekdayHeight = this.lineHeight(context, 11.0F, false);
      float slotLabelHeight = this.lineHeight(context, 9.0F, false);
      float slotValueHeight = this.lineHeight(context, 16.0F, true);
      float headerHeightPx = Math.max(dayNumberHeight, Math.max(lunarHeight + toPixelsHeader(context, 1.0F) + weekdayHeight, slotLabelHeight + slotValueHeight * 2.0F));
      // Grid band: 2 dp gap, 1 dp divider, 2 dp gap and a 44 dp row of cells; zero when hasGrid is
      // false.
      float gridHeightPx = hasGrid ? toPixelsHeader(context, 2.0F) + toPixelsHeader(context, 1.0F) + toPixelsHeader(context, 2.0F) + toPixelsHeader(context, 44.0F) : 0.0F;
      // Content = grid + header + 2 dp gap + 18 dp footer row.
      float contentHeightPx = gridHeightPx + headerHeightPx + toPixelsHeader(context, 2.0F) + toPixelsHeader(context, 18.0F);
      float paddingPx = toPixelsHeader(context, 4.0F);
      // Centres the content inside 4 dp padding. Example at density 1 with a 40 px header and the
      // grid: content = 49 + 40 + 2 + 18 = 109, so top = 4 + (150 − 8 − 109) / 2 = 20.5. Content
      // taller than the space gives a smaller top that can fall inside the padding.
      float topPx = paddingPx + (availableSpacePx - paddingPx * 2.0F - contentHeightPx) / 2.0F;
      float headerEndPx = topPx + headerHeightPx;
      float headerBottomPx = headerEndPx + toPixelsHeader(context, 2.0F);
      // The grid starts after the 2 dp gap, the 1 dp divider drawn at headerBottom and another 2
      // dp gap.
      float footerTopPx = toPixelsHeader(context, 1.0F) + headerBottomPx + toPixelsHeader(context, 2.0F);
      // The yi/ji row begins 2 dp below the grid, or 2 dp below the header when there is no grid.
      float bottomPx = (hasGrid ? footerTopPx + toPixelsHeader(context, 44.0F) : headerEndPx) + toPixelsHeader(context, 2.0F);
      return new DayLayout(topPx, headerHeightPx, headerBottomPx, footerTopPx, bottomPx);
   }

   /**
    * Wide layout with 14 dp side margins: the day header, then a one-week grid when month data
    * allows it, then the yi and ji row at layout.getBottom().
    */
   public final void drawFullLayout(Canvas canvas, Context context, boolean isNightMode, SharedPreferences prefs, JSONObject data, float widthPx, float heightPx) {
      float leftPx = toPixelsCell(context, 14.0F);
      float rightPx = widthPx - toPixelsCell(context, 14.0F);
      JSONObject monthData = CalendarWidgetData.INSTANCE.getCurrentMonthData(prefs);
      JSONArray cells = monthData != null ? monthData.optJSONArray("cells") : null;
      // At least seven cells, one full week, are required before the grid and its divider are
      // drawn.
      boolean hasGrid = monthData != null && cells != null && cells.length() >= 7;
      DayLayout layout = this.computeHeaderLayout(context, heightPx, hasGrid);
      this.drawDayHeader(canvas, context, isNightMode, data, leftPx, rightPx, layout);
      if (hasGrid && monthData != null && cells != null) {
         float dividerY = layout.getHeaderBottom();
         float dividerBottom = layout.getHeaderBottom() + toPixelsCell(context, 1.0F);
         Paint dividerPaint = new Paint();
         dividerPaint.setColor(context.getColor(R.color.divider));
         // A 1 dp divider at headerBottom separates the header from the grid, matching the gap
         // computeHeaderLayout leaves.
         canvas.drawRect(leftPx, dividerY, rightPx, dividerBottom, dividerPaint);
         this.drawMonthGrid(canvas, context, monthData, cells, leftPx, layout.getFooterTop(), rightPx - leftPx, toPixelsCell(context, 44.0F));
      }

      // The row is 18 dp tall and 23 dp narrower than the content width. Missing or empty
      // "yi"/"ji" arrays show a dash through joinItems.
      this.drawYiJi(canvas, context, this.joinItems(data.optJSONArray("yi")), this.joinItems(data.optJSONArray("ji")), leftPx, layout.getBottom(), rightPx - leftPx - toPixelsCell(context, 23.0F), toPixelsCell(context, 18.0F));
   }

   /**
    * Draws one week of the month as seven columns. Each column stacks a weekday label, day number,
    * optional badge ("lb") and optional text ("gz"), centred vertically on the row. Today's column
    * gets a rounded highlight and its own text colours.
    */
   public final void drawMonthGrid(Canvas canvas, Context context, JSONObject monthData, JSONArray cells, float x, float y, float width, float height) {
      WidgetCanvasKit wck = WidgetCanvasKit.INSTANCE;
      boolean isNightMode = wck.isNightMode(context);
      int titleColor = wck.getTitleColor(isNightMode);
      int labelColor = wck.getHintColor(isNightMode);
      int highlightBg = wck.getWoodBackground(isNightMode);
      int accentColor = wck.getFireBackground(isNightMode);
      CalendarWidgetData calendarData = CalendarWidgetData.INSTANCE;
      int todayIndex = calendarData.findTodayCellIndex(monthData, cells);
      // Shows the week holding today, or the last week when today is not found.
      int weekRowStart = (todayIndex >= 0 ? todayIndex / 7 : (cells.length() - 1) / 7) * 7;
      // Example: todayIndex 17 gives row start 14 and highlight column 3. With today missing and
      // 30 cells, the row starts at (29 / 7) * 7 = 28, so only columns 0 and 1 are drawn before
      // the loop stops at the end of the array.
      int todayRelativeCol = todayIndex >= 0 ? todayIndex % 7 : -1;
      float colWidth = width / 7.0F;
      float centerY = y + height / 2.0F;
      float weekdaySize = toPixelsSlot(context, 8.0F);
      float daySize = toPixelsSlot(context, 11.0F);
      float badgeSize = toPixelsSlot(context, 7.5F);
      float ganzhiSize = toPixelsSlot(context, 7.5F);
      float gapPx = toPixelsSlot(context, 1.25F);
      // Stack height used for centring: the four font sizes taken as line heights plus three 1.25
      // dp gaps.
      float totalHeight = weekdaySize + daySize + badgeSize + ganzhiSize + 3 * gapPx;

      for (int col = 0; col < 7; ++col) {
         int gridIndex = weekRowStart + col;
         if (gridIndex >= cells.length()) {
            break;
         }

         JSONObject cellData = cells.optJSONObject(gridIndex);
         // A null cell leaves its column blank but keeps later columns in place.
         if (cellData != null) {
            float cellLeft = x + col * colWidth;
            float cellCenterX = cellLeft + colWidth / 2.0F;
            boolean isToday = col == todayRelativeCol;
            // The first and last columns draw their day numbers in the accent colour unless they
            // are today.
            boolean isWeekend = col == 0 || col == 6;
            if (isToday) {
               float halfHeight = totalHeight / 2.0F;
               // The highlight covers the whole stack plus 3 dp above and below, inset 1.5 dp from
               // each column edge.
               RectF highlightRect = new RectF(cellLeft + toPixelsSlot(context, 1.5F), centerY - halfHeight - toPixelsSlot(context, 3.0F),
                     x + (col + 1) * colWidth - toPixelsSlot(context, 1.5F), centerY + halfHeight + toPixelsSlot(context, 3.0F));
               Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
               highlightPaint.setColor(highlightBg);
               canvas.drawRoundRect(highlightRect, toPixelsSlot(context, 8.0F), toPixelsSlot(context, 8.0F), highlightPaint);
            }

            float halfWeekday = weekdaySize / 2.0F;
            // Each line's centre is the previous centre plus half of each line's size and the gap
            // between them.
            float weekdayY = centerY - totalHeight / 2.0F + halfWeekday;
            Paint weekdayPaint = WidgetCanvasKit.createPaint$default(wck, weekdaySize, isToday ? -419430401 : labelColor, false, 4, null);
            weekdayPaint.setTextAlign(Paint.Align.CENTER);
            wck.drawCenteredText(canvas, calendarData.getWeekdayLabels()[col], cellCenterX, weekdayY, weekdayPaint);
            float halfDay = daySize / 2.0F;
            float dayY = weekdayY + (halfWeekday + gapPx + halfDay);
            Paint dayPaint = wck.createPaint(daySize, isToday ? Color.WHITE : (isWeekend ? accentColor : titleColor), true);
            dayPaint.setTextAlign(Paint.Align.CENTER);
            String dayText = String.valueOf(cellData.optInt("d"));
            wck.drawCenteredText(canvas, dayText, cellCenterX, dayY, dayPaint);
            int workStatus = cellData.optInt("w");
            // Only "w" values 1 and 2 draw a dot, placed 5 dp right of the day number's right edge
            // and 1.5 dp above its centre; other values draw nothing.
            if (workStatus == 1 || workStatus == 2) {
               float dayTextRight = cellCenterX + dayPaint.measureText(dayText) / 2.0F;
               calendarData.drawDot(canvas, context, workStatus, toPixelsSlot(context, 5.0F) + dayTextRight, dayY - toPixelsSlot(context, 1.5F), isNightMode);
            }

            float halfBadge = badgeSize / 2.0F;
            float badgeY = dayY + (halfDay + gapPx + halfBadge);
            String lunarBadge = cellData.optString("lb");
            if (lunarBadge.length() > 0) {
               int lunarBadgeColor;
               if (isToday) {
                  lunarBadgeColor = -419430401;
               } else {
                  // A cell with "f" equal to 1 draws its badge in the accent colour when not
                  // today.
                  lunarBadgeColor = cellData.optInt("f") == 1 ? accentColor : labelColor;
               }

               Paint lunarBadgePaint = WidgetCanvasKit.createPaint$default(wck, badgeSize, lunarBadgeColor, false, 4, null);
               lunarBadgePaint.setTextAlign(Paint.Align.CENTER);
               // Shrinks the badge text to fit the column.
               if (lunarBadgePaint.measureText(lunarBadge) > colWidth - toPixelsSlot(context, 4.0F)) {
                  // Scales the size by the ratio of allowed to measured width. Example: a 40 px
                  // badge with 30 px allowed is drawn at three quarters of badgeSize.
                  lunarBadgePaint.setTextSize(badgeSize * (colWidth - toPixelsSlot(context, 4.0F)) / lunarBadgePaint.measureText(lunarBadge));
               }

               wck.drawCenteredText(canvas, lunarBadge, cellCenterX, badgeY, lunarBadgePaint);
            }

            float ganzhiY = badgeY + (halfBadge + gapPx + ganzhiSize / 2.0F);
            String ganzhi = cellData.optString("gz");
            if (ganzhi.length() > 0) {
               Paint ganzhiPaint = WidgetCanvasKit.createPaint$default(wck, ganzhiSize, isToday ? -637534209 : labelColor, false, 4, null);
               ganzhiPaint.setTextAlign(Paint.Align.CENTER);
               wck.drawCenteredText(canvas, ganzhi, cellCenterX, ganzhiY, ganzhiPaint);
            }
         }
      }
   }

   /**
    * Compact layout with 8 dp margins: an ellipsized lunar line at the top, a date and weekday
    * line under the divider, and four pillar columns from layout.getBottom() down.
    */
   public final void drawCompactLayout(Canvas canvas, Context context, boolean isNightMode, JSONObject data, float widthPx, float heightPx) {
      float leftPx = toPixelsWeek(context, 8.0F);
      float rightPx = widthPx - toPixelsWeek(context, 8.0F);
      LunarLayout layout = this.computeLunarLayout(context, heightPx);
      WidgetCanvasKit wck = WidgetCanvasKit.INSTANCE;
      Paint lunarPaint = wck.createPaint(toPixelsWeek(context, 16.0F), wck.getTitleColor(isNightMode), true);
      float contentWidth = rightPx - leftPx;
      // 23 dp is kept free at the right of the lunar line.
      float lunarMaxWidth = RangesKt.coerceAtLeast(contentWidth - toPixelsWeek(context, 23.0F), 0.0F);
      String lunar = data.optString("lunar");
      // The text is drawn from leftPx with the paint's default alignment, centred on the middle of
      // the lunar band.
      wck.drawCenteredText(canvas, this.ellipsize(lunar, lunarMaxWidth, lunarPaint), leftPx, layout.getTop() + layout.getHeight() / 2.0F, lunarPaint);
      String solarDate = data.optString("date");
      String datePrefix;
      // Expects "yyyy-MM-dd"; shows month and day without leading zeros.
      if (solarDate.length() >= 10) {
         // Characters 5–7 and 8–10 are the month and day of the expected date form.
         String month = solarDate.substring(5, 7);
         String trimmedMonth = StringsKt.trimStart(month, '0');
         String day = solarDate.substring(8, 10);
         datePrefix = trimmedMonth + "月" + StringsKt.trimStart(day, '0') + "日 · ";
      } else {
         datePrefix = "";
      }

      Paint solarPaint = WidgetCanvasKit.createPaint$default(wck, toPixelsWeek(context, 10.0F), wck.getHintColor(isNightMode), false, 4, null);
      // The date prefix and weekday share one line limited to the full content width.
      String solar = this.ellipsize(datePrefix + data.optString("weekday"), contentWidth, solarPaint);
      float dividerY = layout.getDividerY();
      // The date line is centred half a line height below the divider.
      wck.drawCenteredText(canvas, solar, leftPx, layout.getLineHeight() / 2.0F + dividerY, solarPaint);
      JSONArray slots = this.pickCurrentSlots(data.optJSONArray("slots"));
      // With no slot data the pillar area, labels included, stays empty.
      if (slots != null) {
         Paint labelPaint = WidgetCanvasKit.createPaint$default(wck, toPixelsWeek(context, 8.0F), wck.getHintColor(isNightMode), false, 4, null);
         labelPaint.setTextAlign(Paint.Align.CENTER);
         Paint ganzhiPaint = wck.createPaint(toPixelsWeek(context, 15.0F), wck.getTitleColor(isNightMode), true);
         ganzhiPaint.setTextAlign(Paint.Align.CENTER);
         float cellLabelHeight = this.lineHeight(context, 8.0F, false);
         float cellValueHeight = this.lineHeight(context, 15.0F, true);
         float cellWidth = contentWidth / 4.0F;

         // Each slot array holds [top text, top element key, bottom text, bottom element key]; the
         // keys pick the colour through getElementColor. A null slot leaves its quarter blank.
         for (int idx = 0; idx < 4; ++idx) {
            JSONArray slot = slots.optJSONArray(idx);
            if (slot != null) {
               float cx = idx * cellWidth + leftPx + cellWidth / 2.0F;
               float topY = layout.getBottom();
               float halfLabel = cellLabelHeight / 2.0F;
               float labelY = topY + halfLabel;
               wck.drawCenteredText(canvas, UNIT_LABELS[idx], cx, labelY, labelPaint);
               float valueY = labelY + (halfLabel + cellValueHeight / 2.0F);
               ganzhiPaint.setColor(wck.getElementColor(slot.optString(1), isNightMode));
               wck.drawCenteredText(canvas, slot.optString(0), cx, valueY, ganzhiPaint);
               ganzhiPaint.setColor(wck.getElementColor(slot.optString(3), isNightMode));
               wck.drawCenteredText(canvas, slot.optString(2), cx, valueY + cellValueHeight, ganzhiPaint);
            }
         }
      }
   }

   /**
    * Returns the "p" array of the current slot, or null when the list is null or empty or the
    * chosen slot has no "p". Slots are expected in ascending "h" order, since the scan stops at
    * the first one that starts after the current hour.
    */
   public final JSONArray pickCurrentSlots(JSONArray shichenArr) {
      if (shichenArr != null && shichenArr.length() != 0) {
         int currentHour = WidgetCanvasKit.INSTANCE.getCurrentShichenHour();
         JSONObject target = null;

         // Picks the last slot that has already started.
         for (int idx = 0, len = shichenArr.length(); idx < len; ++idx) {
            JSONObject slot = shichenArr.optJSONObject(idx);
            if (slot != null) {
               // Example: "h" values 1, 3, 5 with current hour 4 select the slot at 3. With
               // current hour 0 nothing matches, so the first slot is used below. Null entries are
               // skipped.
               if (slot.optInt("h") > currentHour) {
                  break;
               }

               target = slot;
            }
         }

         if (target == null) {
            target = shichenArr.optJSONObject(0);
         }

         return target != null ? target.optJSONArray("p") : null;
      } else {
         return null;
      }
   }

   /**
    * Wide header row: the day number ("dn") at leftPx, four pillar columns packed against rightPx,
    * and the lunar and weekday lines in the space between, ellipsized to fit.
    */
   public final void drawDayHeader(Canvas canvas, Context context, boolean isNightMode, JSONObject data, float leftPx, float rightPx, DayLayout layout) {
      float centerY = layout.getTop() + layout.getHeight() / 2.0F;
      WidgetCanvasKit wck = WidgetCanvasKit.INSTANCE;
      Paint dayNumPaint = wck.createPaint(toPixelsDay(context, 32.0F), wck.getTitleColor(isNightMode), true);
      String dayNumStr = String.valueOf(data.optInt("dn"));
      wck.drawCenteredText(canvas, dayNumStr, leftPx, centerY, dayNumPaint);
      JSONArray slots = this.pickCurrentSlots(data.optJSONArray("slots"));
      Paint slotLabelPaint = WidgetCanvasKit.createPaint$default(wck, toPixelsDay(context, 9.0F), wck.getHintColor(isNightMode), false, 4, null);
      slotLabelPaint.setTextAlign(Paint.Align.CENTER);
      Paint slotValuePaint = wck.createPaint(toPixelsDay(context, 16.0F), wck.getTitleColor(isNightMode), true);
      slotValuePaint.setTextAlign(Paint.Align.CENTER);
      float pillGap = toPixelsDay(context, 9.0F);
      // Each column is as wide as its widest line.
      float[] colWidths = new float[4];

      for (int col = 0; col < 4; ++col) {
         JSONArray slot = slots != null ? slots.optJSONArray(col) : null;
         float labelWidth = slotLabelPaint.measureText(UNIT_LABELS[col]);
         String topText = slot != null ? slot.optString(0) : null;
         // A missing slot or text is measured as empty, so that column is only as wide as its
         // label.
         float topWidth = slotValuePaint.measureText(topText == null ? "" : topText);
         String bottomText = slot != null ? slot.optString(2) : null;
         colWidths[col] = Math.max(labelWidth, Math.max(topWidth, slotValuePaint.measureText(bottomText == null ? "" : bottomText)));
      }

      // The pillar block, with 9 dp gaps between its four columns, is placed so that it ends at
      // rightPx.
      float pillsLeft = rightPx - (ArraysKt.sum(colWidths) + 3.0F * pillGap);
      float slotLabelHeight = this.lineHeight(context, 9.0F, false);
      float slotValueHeight = this.lineHeight(context, 16.0F, true);
      float colLeft = pillsLeft;

      for (int col = 0; col < 4; ++col) {
         float cx = colLeft + colWidths[col] / 2.0F;
         float halfLabel = slotLabelHeight / 2.0F;
         // The label sits at the top of a label-plus-two-values stack centred on the header's
         // centre line. Labels are drawn even when slot data is missing.
         float unitLabelY = centerY - (slotLabelHeight + slotValueHeight * 2.0F) / 2.0F + halfLabel;
         wck.drawCenteredText(canvas, UNIT_LABELS[col], cx, unitLabelY, slotLabelPaint);
         JSONArray slot = slots != null ? slots.optJSONArray(col) : null;
         if (slot != null) {
            float unitValueY = unitLabelY + (halfLabel + slotValueHeight / 2.0F);
            slotValuePaint.setColor(wck.getElementColor(slot.optString(1), isNightMode));
            wck.drawCenteredText(canvas, slot.optString(0), cx, unitValueY, slotValuePaint);
            slotValuePaint.setColor(wck.getElementColor(slot.optString(3), isNightMode));
            wck.drawCenteredText(canvas, slot.optString(2), cx, unitValueY + slotValueHeight, slotValuePaint);
         }

         // Each column advances by its own width plus the gap, so columns vary in width.
         colLeft += colWidths[col] + pillGap;
      }

      Paint lunarPaint = wck.createPaint(toPixelsDay(context, 14.0F), wck.getTitleColor(isNightMode), true);
      Paint weekdayPaint = WidgetCanvasKit.createPaint$default(wck, toPixelsDay(context, 11.0F), wck.getHintColor(isNightMode), false, 4, null);
      // The middle text starts 9 dp right of the measured day number.
      float middleStart = leftPx + dayNumPaint.measureText(dayNumStr) + toPixelsDay(context, 9.0F);
      // The middle text must end 6 dp before the pillar block.
      float middleMaxWidth = RangesKt.coerceAtLeast(pillsLeft - toPixelsDay(context, 6.0F) - middleStart, 0.0F);
      float lunarHeight = this.lineHeight(context, 14.0F, true);
      float weekdayHeight = this.lineHeight(context, 11.0F, false);
      // The lunar line, a 1 dp gap and the weekday line form a stack centred on the header's
      // centre line.
      float blockTop = centerY - (toPixelsDay(context, 1.0F) + lunarHeight + weekdayHeight) / 2.0F;
      float halfLunar = lunarHeight / 2.0F;
      float lunarY = blockTop + halfLunar;
      String lunar = data.optString("lunar");
      wck.drawCenteredText(canvas, this.ellipsize(lunar, middleMaxWidth, lunarPaint), middleStart, lunarY, lunarPaint);
      float weekdayY = lunarY + (halfLunar + toPixelsDay(context, 1.0F) + weekdayHeight / 2.0F);
      String weekday = data.optString("weekday");
      wck.drawCenteredText(canvas, this.ellipsize(weekday, middleMaxWidth, weekdayPaint), middleStart, weekdayY, weekdayPaint);
   }

   /**
    * Splits the width into two equal columns with an 8 dp gap: "宜" with yi on the left, "忌" with
    * ji on the right. Example at density 1 with width 300: each column is (300 − 8) / 2 = 146 px
    * and the second starts at x + 154.
    */
   public final void drawYiJi(Canvas canvas, Context context, String yi, String ji, float x, float y, float width, float height) {
      float gap = toPixelsFooter(context, 8.0F);
      float halfWidth = (width - gap) / 2.0F;
      float pillWidth = toPixelsFooter(context, 24.0F);
      float pillRadius = toPixelsFooter(context, 6.0F);
      WidgetCanvasKit wck = WidgetCanvasKit.INSTANCE;
      Paint labelPaint = wck.createPaint(toPixelsFooter(context, 10.0F), context.getColor(R.color.pill_label), true);
      labelPaint.setTextAlign(Paint.Align.CENTER);
      Paint textPaint = WidgetCanvasKit.createPaint$default(wck, toPixelsFooter(context, 11.0F), wck.getTitleColor(wck.isNightMode(context)), false, 4, null);
      textPaint.setTextAlign(Paint.Align.LEFT);
      drawLabeledPill(y, pillWidth, height, canvas, pillRadius, labelPaint, halfWidth, this, textPaint, context, x, "宜", yi, context.getColor(R.color.yi_background));
      drawLabeledPill(y, pillWidth, height, canvas, pillRadius, labelPaint, halfWidth, this, textPaint, context, x + halfWidth + gap, "忌", ji, context.getColor(R.color.ji_background));
   }

   /**
    * Draws a 24 dp rounded label box with the label centred in it. The value text starts 6 dp to
    * its right and is ellipsized to the column's right edge. It takes the provider only to call
    * ellipsize.
    */
   public static final void drawLabeledPill(float y, float pillWidth, float rowHeight, Canvas canvas, float radius, Paint labelPaint, float columnWidth, AlmanacWidgetProvider provider, Paint textPaint, Context context, float x, String label, String value, int bgColor) {
      RectF pillRect = new RectF(x, y, pillWidth + x, y + rowHeight);
      Paint pillBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      pillBgPaint.setColor(bgColor);
      canvas.drawRoundRect(pillRect, radius, radius, pillBgPaint);
      WidgetCanvasKit wck = WidgetCanvasKit.INSTANCE;
      wck.drawCenteredText(canvas, label, pillRect.centerX(), pillRect.centerY(), labelPaint);
      float textLeft = pillRect.right + toPixelsFooter(context, 6.0F);
      wck.drawCenteredText(canvas, provider.ellipsize(value, RangesKt.coerceAtLeast(x + columnWidth - textLeft, 0.0F), textPaint), textLeft, y + rowHeight / 2.0F, textPaint);
   }

   /**
    * Drops one character at a time from the end until the prefix plus "…" fits, measuring each
    * try. Example: if only three characters fit, "ABCDE" becomes "ABC…". Empty text and text that
    * already fits come back unchanged. If no prefix fits, a bare "…" is returned even when it is
    * wider than maxWidth.
    */
   public final String ellipsize(String text, float maxWidth, Paint paint) {
      if (text.length() == 0) {
         return text;
      }

      if (paint.measureText(text) <= maxWidth) {
         return text;
      }

      int length;
      for (length = text.length(); length > 0; --length) {
         if (!(paint.measureText(text.substring(0, length) + "…") > maxWidth)) {
            break;
         }
      }

      if (length > 0) {
         return text.substring(0, length) + "…";
      }

      return "…";
   }

   /**
    * The size goes through dpToPx like every other size here. Ascent is negative, so descent minus
    * ascent is the full line height. The colour is irrelevant because only the metrics are read.
    */
   public final float lineHeight(Context context, float sizeSp, boolean bold) {
      WidgetCanvasKit wck = WidgetCanvasKit.INSTANCE;
      Paint.FontMetrics metrics = wck.createPaint(wck.dpToPx(context, sizeSp), 0, bold).getFontMetrics();
      return metrics.descent - metrics.ascent;
   }

   /**
    * Each index is turned into text through optItem. A null or empty array gives a dash so the
    * pill is never blank.
    */
   public final String joinItems(JSONArray array) {
      if (array != null && array.length() != 0) {
         return CollectionsKt.joinToString(RangesKt.until(0, array.length()), " ", "", "", -1, "...",
               (Function1<Integer, CharSequence>) i -> optItem(array, i));
      }

      return "—";
   }

   /**
    * Returns the entry whose "date" equals todayDate exactly. It returns null for null or empty
    * input, a missing "days" array, or JSON that fails to parse.
    */
   public final JSONObject findDayEntry(String daysJson, String todayDate) {
      if (daysJson != null && daysJson.length() != 0) {
         try {
            JSONArray array = new JSONObject(daysJson).optJSONArray("days");
            if (array == null) {
               return null;
            }

            // Falls back to the last listed day when today is missing.
            JSONObject last = null;
            // Null entries are skipped and can never be the fallback.
            for (int idx = 0, len = array.length(); idx < len; ++idx) {
               JSONObject item = array.optJSONObject(idx);
               if (item != null) {
                  if (item.optString("date").equals(todayDate)) {
                     return item;
                  }

                  last = item;
               }
            }

            return last;
         } catch (Exception e) {
            return null;
         }
      }

      return null;
   }

   /**
    * Applies the same seven-cell rule as drawFullLayout, so applySizing and the drawn grid agree.
    */
   public final boolean hasMonthCells(SharedPreferences prefs) {
      JSONObject monthData = CalendarWidgetData.INSTANCE.getCurrentMonthData(prefs);
      JSONArray cells = monthData != null ? monthData.optJSONArray("cells") : null;
      return cells != null && cells.length() >= 7;
   }

   /**
    * Compact vertical layout: an 8 dp top pad, a lunar band at least 20 dp tall, a divider 1 dp
    * below it, then the date line. The "bottom" field it returns is the top of the pillar block.
    */
   public final LunarLayout computeLunarLayout(Context context, float availableSpacePx) {
      float lunarHeight = Math.max(this.lineHeight(context, 16.0F, true), toPixelsCard(context, 20.0F));
      float solarLineHeight = this.lineHeight(context, 10.0F, false);
      float pillarsHeight = this.lineHeight(context, 8.0F, false) + this.lineHeight(context, 15.0F, true) * 2.0F;
      float topPadding = toPixelsCard(context, 8.0F);
      float dividerY = topPadding + lunarHeight + toPixelsCard(context, 1.0F);
      // Pillars sit at the bottom but never overlap the date line.
      float pillarsTop = Math.max(availableSpacePx - topPadding - pillarsHeight, dividerY + solarLineHeight + toPixelsCard(context, 6.0F));
      return new LunarLayout(topPadding, lunarHeight, dividerY, solarLineHeight, pillarsTop);
   }

   /**
    * This and the six helpers below are identical dp-to-pixel conversions through
    * WidgetCanvasKit.dpToPx.
    */
   public static final float toPixelsCell(Context context, float dp) {
      return WidgetCanvasKit.INSTANCE.dpToPx(context, dp);
   }

   public static final float toPixelsDay(Context context, float dp) {
      return WidgetCanvasKit.INSTANCE.dpToPx(context, dp);
   }

   public static final float toPixelsWeek(Context context, float dp) {
      return WidgetCanvasKit.INSTANCE.dpToPx(context, dp);
   }

   public static final float toPixelsSlot(Context context, float dp) {
      return WidgetCanvasKit.INSTANCE.dpToPx(context, dp);
   }

   public static final float toPixelsFooter(Context context, float dp) {
      return WidgetCanvasKit.INSTANCE.dpToPx(context, dp);
   }

   public static final float toPixelsHeader(Context context, float dp) {
      return WidgetCanvasKit.INSTANCE.dpToPx(context, dp);
   }

   public static final float toPixelsCard(Context context, float dp) {
      return WidgetCanvasKit.INSTANCE.dpToPx(context, dp);
   }

   /**
    * JSONArray.optString gives an empty string for a missing index, so gaps add no text.
    */
   public static final CharSequence optItem(JSONArray array, int i) {
      return array.optString(i);
   }

   /**
    * Receives the scaled drawing size from drawScaledCanvas. A null day entry shows a fixed title
    * and sync hint instead of either layout.
    */
   public static final Unit drawContent(JSONObject dayData, Canvas canvas, Context context, boolean isNight, boolean compact, AlmanacWidgetProvider provider, SharedPreferences widgetData, float widthPx, float heightPx) {
      if (dayData == null) {
         WidgetCanvasKit.INSTANCE.drawTitleAndHint(canvas, context, widthPx, heightPx, isNight, "知行八字", "打开 App 同步今日黄历");
      } else if (compact) {
         provider.drawCompactLayout(canvas, context, isNight, dayData, widthPx, heightPx);
      } else {
         provider.drawFullLayout(canvas, context, isNight, widgetData, dayData, widthPx, heightPx);
      }

      return Unit.INSTANCE;
   }

   public static final class Companion {
      public Companion() {
      }
   }

   /**
    * Pixel positions from computeHeaderLayout. top and height bound the header band, headerBottom
    * is the divider's y, footerTop is the grid's top, and bottom is the top of the yi/ji row.
    */
   public static final class DayLayout {
      public final float top;
      public final float height;
      public final float headerBottom;
      public final float footerTop;
      public final float bottom;

      public DayLayout(float top, float height, float headerBottom, float footerTop, float bottom) {
         this.top = top;
         this.height = height;
         this.headerBottom = headerBottom;
         this.footerTop = footerTop;
         this.bottom = bottom;
      }

      public final float getHeaderBottom() {
         return this.headerBottom;
      }

      public final float getHeight() {
         return this.height;
      }

      public final float getTop() {
         return this.top;
      }

      public final float getFooterTop() {
         return this.footerTop;
      }

      public final float getBottom() {
         return this.bottom;
      }
   }

   /**
    * Pixel positions from computeLunarLayout. top and height bound the lunar band, dividerY and
    * lineHeight place the date line, and bottom is the top of the pillar columns.
    */
   public static final class LunarLayout {
      public final float top;
      public final float height;
      public final float dividerY;
      public final float lineHeight;
      public final float bottom;

      public LunarLayout(float top, float height, float dividerY, float lineHeight, float bottom) {
         this.top = top;
         this.height = height;
         this.dividerY = dividerY;
         this.lineHeight = lineHeight;
         this.bottom = bottom;
      }

      public final float getHeight() {
         return this.height;
      }

      public final float getTop() {
         return this.top;
      }

      public final float getBottom() {
         return this.bottom;
      }

      public final float getLineHeight() {
         return this.lineHeight;
      }

      public final float getDividerY() {
         return this.dividerY;
      }
   }
}
