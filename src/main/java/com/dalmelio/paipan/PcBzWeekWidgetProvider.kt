/*
 * Builds a square home-screen widget that paints one bitmap: a bazi card on top and, under it,
 * three week rows, all read from the JSON stored under "pc_month". createRemoteViews measures a
 * frame from the widget options, parses that JSON, and passes the pixel size to
 * renderWidgetBitmap. renderWidgetBitmap paints a rounded background and then runs
 * drawCalendarContent inside the scaled 320 by 320 design space. drawCalendarContent either draws
 * an open hint or stacks the bazi card, a divider, weekday headers and three weeks counted from
 * today. Tapping the widget opens "/personal-calendar".
 */
package com.dalmelio.paipan

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.widget.RemoteViews
import app.widget.BaziDrawer
import app.widget.CanvasType
import app.widget.WeekStripRenderer
import org.json.JSONObject
import java.util.Calendar

class PcBzWeekWidgetProvider : ZxWidgetProviderBase() {

    override fun getSizeProvider() = CanvasType.SQUARE_CANVAS

    override fun createRemoteViews(
        context: Context,
        widgetData: SharedPreferences,
        options: Bundle?
    ): RemoteViews {
        val widgetSize = WidgetCanvasKit.INSTANCE.getWidgetSize(context, options, 320, 320)
        val frame = WidgetCanvasKit.INSTANCE.createCardFrame(
            context,
            widgetSize,
            DESIGN_WIDTH,
            DESIGN_HEIGHT,
            null,
            null,
            false
        )
        val (bitmapWidth, bitmapHeight) = WidgetCanvasKit.INSTANCE.getCanvasSize(options, frame)

        // A missing key gives null through let, and malformed JSON is caught and also becomes
        // null, so drawCalendarContent draws the hint and the widget update does not fail.
        val pcMonthJson = try {
            widgetData.getString("pc_month", null)?.let { JSONObject(it) }
        } catch (_: Exception) {
            null
        }

        // The bitmap and the click intent are set first; the frame padding and centring are then
        // applied to the same RemoteViews, using the frame's dp size and the 320 by 320 design
        // size.
        return RemoteViews(context.packageName, R.layout.widget_canvas).apply {
            setImageViewBitmap(
                R.id.canvas_image,
                renderWidgetBitmap(context, pcMonthJson, bitmapWidth, bitmapHeight)
            )
            setOnClickPendingIntent(
                R.id.widget_root,
                WidgetCanvasKit.INSTANCE.createOpenPendingIntent(context, "/personal-calendar", REQUEST_CODE)
            )
        }.also { remoteViews ->
            WidgetCanvasKit.INSTANCE.applyFramePadding(context, remoteViews, frame)
            WidgetCanvasKit.INSTANCE.centerCanvasInWidget(
                remoteViews,
                context,
                frame.widthValue,
                frame.heightValue,
                DESIGN_WIDTH,
                DESIGN_HEIGHT,
                false
            )
        }
    }

    fun renderWidgetBitmap(
        context: Context,
        pcMonthJson: JSONObject?,
        widthPx: Int,
        heightPx: Int
    ): Bitmap {
        val isDark = WidgetCanvasKit.INSTANCE.isNightMode(context)
        val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (isDark) Color.BLACK else Color.WHITE
        }
        // The 16-unit radius is given in design units and converted to the real bitmap size by
        // scaleDesignValue, so corners keep their proportion at any widget size.
        val cornerRadius = WidgetCanvasKit.INSTANCE.scaleFactor(widthPx, heightPx, DESIGN_WIDTH, DESIGN_HEIGHT, 16f)
        canvas.drawRoundRect(
            RectF(0f, 0f, widthPx.toFloat(), heightPx.toFloat()),
            cornerRadius,
            cornerRadius,
            bgPaint
        )

        // The lambda lays out content with the width and height that drawScaledCanvas hands it,
        // not with widthPx and heightPx directly.
        WidgetCanvasKit.INSTANCE.drawScaledCanvas(
            canvas,
            context,
            widthPx,
            heightPx,
            DESIGN_WIDTH,
            DESIGN_HEIGHT,
            false
        ) { canvasWidth, canvasHeight ->
            drawCalendarContent(
                canvas = canvas,
                context = context,
                isDark = isDark,
                monthJson = pcMonthJson,
                width = canvasWidth,
                height = canvasHeight
            )
        }

        return bitmap
    }

    fun drawCalendarContent(
        canvas: Canvas,
        context: Context,
        isDark: Boolean,
        monthJson: JSONObject?,
        width: Float,
        height: Float
    ) {
        val bzData = monthJson?.optJSONObject("bz")
        // The full layout needs JSON that is present, has no true "empty" flag, and has a "bz"
        // object whose "p" array holds at least four entries. A "p" with three entries, or no "bz"
        // at all, falls back to the hint.
        val hasBazi =
            !(monthJson == null || monthJson.optBoolean("empty", false)) &&
                bzData != null &&
                (bzData.optJSONArray("p")?.length() ?: 0) >= 4

        if (!hasBazi) {
            WeekStripRenderer.INSTANCE.drawOpenHint(canvas, context, width.toInt(), height.toInt(), isDark, "个人历")
            return
        }

        val pad = dpToPx(context, 12f)
        val baziCardHeight = dpToPx(context, 112f)
        val baziY = pad

        // The card spans from pad to width minus pad and runs from pad down to 6dp above the
        // divider, which leaves a small gap before the divider.
        BaziDrawer.INSTANCE.draw(
            canvas,
            context,
            isDark,
            monthJson,
            bzData,
            pad,
            width - pad,
            baziY,
            baziY + baziCardHeight - dpToPx(context, 6f)
        )

        // When no current month is found, only the bazi card is drawn and the divider, headers and
        // weeks are skipped.
        val currentMonth = WeekStripRenderer.INSTANCE.findCurrentMonth(monthJson)
        if (currentMonth == null) {
            return
        }

        val dividerY = baziY + baziCardHeight
        val dividerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (isDark) 0x1FFFFFFF else 0x14000000
        }
        canvas.drawRect(
            pad,
            dividerY,
            width - pad,
            dividerY + dpToPx(context, 1f),
            dividerPaint
        )

        val weekHeaderHeight = dpToPx(context, 10f)
        val headerPaint = WidgetCanvasKit.INSTANCE.createPaint(dpToPx(context, 9f), WidgetCanvasKit.INSTANCE.getHintColor(isDark), false).apply {
            textAlign = Paint.Align.CENTER
        }
        // Seven equal columns share the padded width. For example, a width of 320 and a pad of 12
        // give (320 - 24) / 7, about 42.3 per column, and header i is centred at pad + 42.3 * i +
        // 21.1.
        val cellWidth = (width - pad * 2f) / 7f
        val headerY = dividerY + weekHeaderHeight
        (0 until 7).forEach { index ->
            WidgetCanvasKit.INSTANCE.drawCenteredText(
                canvas,
                WeekStripRenderer.WEEKDAY_NAMES[index],
                pad + cellWidth * index + cellWidth / 2f,
                headerY,
                headerPaint
            )
        }

        val calendarStartY = headerY + dpToPx(context, 8f)
        val calendarBottomPadding = pad
        // Whatever height is left below the headers, less the bottom pad, is split evenly into
        // three row bands, and each week is centred in its band.
        val rowHeight = (height - calendarStartY - calendarBottomPadding) / 3f
        val today = Calendar.getInstance()

        // 自今天起逐周绘制三行，只有第一行标出今天。
        (0 until 3).forEach { week ->
            val weekYear = today.clone() as Calendar
            // Row 1 is today plus 7 days and row 2 is today plus 14 days. The month lookup uses
            // the year and month of that shifted date, so a row can fall in the next month or the
            // next year.
            weekYear.add(Calendar.DAY_OF_YEAR, week * 7)

            // The return inside this inline forEach leaves drawCalendarContent itself. If a later
            // month or its "cells" is missing, that row and every row after it are left undrawn.
            val weekMonth = if (week == 0) {
                currentMonth
            } else {
                WeekStripRenderer.INSTANCE.findMonth(
                    monthJson,
                    weekYear.get(Calendar.YEAR),
                    weekYear.get(Calendar.MONTH) + 1
                )
            } ?: return

            val monthCells = weekMonth.optJSONArray("cells") ?: return

            val (groupStart, todayIndex) = WeekStripRenderer.INSTANCE.locateDay(
                weekMonth,
                monthCells,
                weekYear.get(Calendar.YEAR),
                weekYear.get(Calendar.MONTH) + 1,
                weekYear.get(Calendar.DAY_OF_MONTH)
            )

            // 定位到当天所在周组时，标记该周中与今天不在同一个月的日期。
            val highlightable = todayIndex >= 0
            // Column i holds the date shifted by i minus todayIndex from the row's date. It is
            // flagged when its year or month differs from today's, not from the row's. For
            // example, if today is the 30th of a 30-day month at index 2, the columns at index 3
            // and above are flagged. A row that lies wholly in the next month is flagged in every
            // column.
            val recFlags = if (highlightable) {
                BooleanArray(7) { i ->
                    val d = weekYear.clone() as Calendar
                    d.add(Calendar.DAY_OF_YEAR, i - todayIndex)
                    d.get(Calendar.YEAR) != today.get(Calendar.YEAR) ||
                        d.get(Calendar.MONTH) != today.get(Calendar.MONTH)
                }
            } else null

            // Only row 0 passes todayIndex; later rows pass -1, so today is marked once.
            WeekStripRenderer.INSTANCE.drawWeek(
                canvas,
                context,
                isDark,
                monthCells,
                groupStart,
                if (week == 0) todayIndex else -1,
                pad,
                width - pad,
                calendarStartY + rowHeight * week + rowHeight / 2f,
                false,
                true,
                recFlags
            )
        }
    }

    companion object {
        private const val REQUEST_CODE = 7
        private const val DESIGN_WIDTH = 320f
        private const val DESIGN_HEIGHT = 320f

        private fun dpToPx(context: Context, dp: Float): Float =
            WidgetCanvasKit.INSTANCE.dpToPx(context, dp)
    }
}
