/*
 * A broadcast receiver that, on the flip action, draws a random card from the cached "tarot_daily"
 * JSON, saves the result as "tarot_daily_draw" and redraws both tarot widget sizes. onReceive
 * moves the work to a named thread that holds the PendingResult from goAsync. flipInBackground
 * runs one flip at a time on a shared lock and always finishes that result. Each day gets one
 * draw: if today's draw already exists, the receiver only redraws the widgets. createFlipIntent
 * builds the broadcast PendingIntent that carries this action.
 */
package com.dalmelio.paipan

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.util.Log
import es.antonborri.home_widget.HomeWidgetPlugin
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom

/**
 * 塔罗翻牌：在应用内完成“抽取 + 刷新小组件”。
 *
 *   1. 读缓存里的 tarot_daily（含牌图 URL）
 *   2. 安全随机抽一张；仅当牌有 down 且未限定 uprightOnly 时才随机正逆位
 *   3. 把牌图下载到 files/home_widget/tarot_draw_face.webp
 *   4. 写 tarot_daily_draw，并刷新塔罗今日小组件
 *
 * 全程在后台线程执行。
 */
class TarotFlipReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_TAROT_FLIP) return
        val appContext = context.applicationContext
        // goAsync keeps the broadcast alive after onReceive returns until finish is called, which
        // allows slow work such as the network download to run off the main thread.
        val pending = goAsync()
        Thread({
            flipInBackground(pending, appContext)
        }, "zwzx-tarot-flip").start()
    }

    private fun flipInBackground(
        pending: PendingResult,
        context: Context,
    ) {
        try {
            // LOCK is shared by all instances, so two flips that arrive together run one after the
            // other. The second one then finds the draw the first one saved and only redraws.
            synchronized(LOCK) {
                drawDailyCard(context)
            }
        } catch (e: Throwable) {
            Log.w(LOG_TAG, "tarot flip failed", e)
        } finally {
            // Because this runs in finally, the broadcast is released even when the draw throws.
            pending.finish()
        }
    }

    fun drawDailyCard(context: Context) {
        val prefs = HomeWidgetPlugin.getData(context)
        val today = WidgetCanvasKit.INSTANCE.getTodayDateString()
        val drawn = try {
            prefs.getString("tarot_daily_draw", null)?.let(::JSONObject)
        } catch (_: Exception) {
            null
        }
        if (drawn != null && drawn.optString("date") == today) {
            // 今日已抽过：直接重绘，不换牌。
            refreshWidgets(context)
            return
        }
        val daily = try {
            prefs.getString("tarot_daily", null)?.let(::JSONObject)
        } catch (_: Exception) {
            null
        } ?: return
        val cards = daily.optJSONArray("cards") ?: return
        if (cards.length() == 0) return
        val random = SecureRandom()
        val card = cards.optJSONObject(random.nextInt(cards.length()))
            ?: return
        // A card has an orientation only when its "down" entry is a non-null array. Without one,
        // the saved "orientation" is JSON null and the card is never reversed.
        val hasOrientation = !card.isNull("down") && card.optJSONArray("down") != null
        // With "uprightOnly" true, a card that has "down" is always saved as upright ("正位").
        // Otherwise a coin flip from the same SecureRandom decides.
        val reversed = hasOrientation && !daily.optBoolean("uprightOnly", false) &&
            random.nextBoolean()
        // The image is downloaded only when "image" is a non-empty string. A failed download gives
        // null, which is saved as a JSON null "face".
        val face = TarotDailyKit.INSTANCE.optNonEmptyString(card, "image")?.let { downloadFaceImage(context, it) }
        val result = JSONObject().apply {
            put("date", today)
            put("deckId", daily.optInt("deckId"))
            put("cardId", card.optInt("id"))
            put("reversed", reversed)
            put("orientation", if (hasOrientation) {
                if (reversed) "逆位" else "正位"
            } else {
                JSONObject.NULL
            })
            put("name", card.optString("name"))
            put("nameEn", card.optString("nameEn"))
            // The keywords come from "down" when the card is reversed and from "up" otherwise.
            put("keywords", JSONArray(
                TarotDailyKit.INSTANCE.parseStringList(
                    card.optJSONArray(if (reversed) "down" else "up"),
                ),
            ))
            put("face", face ?: JSONObject.NULL)
        }
        // 同步写入，刷新小组件前抽卡记录已落盘。
        prefs.edit().putString("tarot_daily_draw", result.toString()).commit()
        refreshWidgets(context)
    }

    /** 把牌图下载到临时文件，写完且能解出尺寸才替换正式文件。失败返回 null。 */
    fun downloadFaceImage(context: Context, url: String): String? {
        val dest = File(context.filesDir, FACE_IMAGE_PATH)
        // The ".part" file sits next to the final file, which lets renameTo move it within the
        // same folder.
        val part = File(dest.parentFile, "${dest.name}.part")
        return try {
            dest.parentFile?.mkdirs()
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 3000
                readTimeout = 4000
            }
            try {
                // An early return still runs the finally block, so the connection is always
                // disconnected.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                    return null
                }
                conn.inputStream.use { input -> part.outputStream().use { input.copyTo(it) } }
            } finally {
                conn.disconnect()
            }
            // A decode that reads only the header fills in the width and height without loading
            // any pixels. A width or height of zero or less means the file is not a readable
            // image, and the old face file stays in place.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(part.path, options)
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                part.delete()
                return null
            }
            // If the rename fails, the file is copied over the destination and the temporary file
            // is then removed.
            if (!part.renameTo(dest)) {
                part.copyTo(dest, overwrite = true)
                part.delete()
            }
            dest.absolutePath
        } catch (_: Exception) {
            part.delete()
            null
        }
    }

    fun refreshWidgets(context: Context) {
        val manager = AppWidgetManager.getInstance(context)
        val data = HomeWidgetPlugin.getData(context)
        listOf(
            TarotDailyWidgetProvider(),
            TarotDailySmallWidgetProvider(),
        ).forEach { provider ->
            val ids = WidgetCanvasKit.INSTANCE.getWidgetIds(context, manager, provider.javaClass, IntArray(0))
            ids.forEach { id ->
                try {
                    provider.updateWidget(context, manager, id, data)
                } catch (_: Exception) {
                    // 单个 widget 绘制失败不影响其它实例刷新。
                }
            }
        }
    }

    companion object {
        const val ACTION_TAROT_FLIP = "com.dalmelio.paipan.action.TAROT_FLIP"

        /** 牌图落盘路径，相对 filesDir。 */
        const val FACE_IMAGE_PATH = "home_widget/tarot_draw_face.webp"

        const val LOG_TAG = "TarotFlip"

        private val LOCK = Any()

        const val REQUEST_CODE = 9201

        /**
         * The fixed request code and action always resolve to the same PendingIntent.
         * FLAG_UPDATE_CURRENT updates it in place, and FLAG_IMMUTABLE stops the holder from
         * changing the intent.
         */
        fun createFlipIntent(context: Context): PendingIntent = PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            Intent(context, TarotFlipReceiver::class.java)
                .setAction(ACTION_TAROT_FLIP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }
}
