/*
 * Hosts the Flutter UI and links native Android features to Dart over method channels. These cover
 * plugin registration gated by a stored consent flag, GPU texture limits, window size in dp, a
 * screen-capture guard, region screenshots, a channel id lookup, shortcut-permission checks,
 * widget previews and pinning, and replay of a held launch Intent. configureFlutterEngine caches
 * the engine and installs every channel before any plugin is added, so a later consent call can
 * reach the cached engine. Lifecycle callbacks and channel handlers share four fields: the
 * registration flag, the engine, the held Intent and the replay flag.
 */
package com.dalmelio.paipan

import android.app.AppOpsManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.opengl.GLES20
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.PixelCopy
import android.view.WindowManager

import dk.t0_2

import ib.qb_2

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.imagepicker.ImagePickerPlugin
import io.flutter.plugins.inapppurchase.InAppPurchasePlugin
import io.flutter.plugins.pathprovider.PathProviderPlugin
import io.flutter.plugins.sharedpreferences.SharedPreferencesPlugin
import io.flutter.plugins.urllauncher.UrlLauncherPlugin

import java.io.ByteArrayOutputStream

import jj.f_2

import mq.g_2

import nj.e0_2

import app.widget.CompassAccuracyChannel
import app.widget.WidgetPreviewKit
import app.widget.WidgetSlotScheduler

import xd.n_2

class MainActivity : FlutterActivity() {

    /**
     * True once the sensitive plugin set has been added, either at startup with prior consent or
     * through the plugin-control channel; it keeps that set from being added a second time.
     */
    private var pluginsRegistered = false
    /**
     * The engine handed to configureFlutterEngine, kept so the plugin-control handler can register
     * plugins later; while it is null that handler answers false.
     */
    private var cachedEngine: FlutterEngine? = null

    /** 冷启动时带 FLAG_PAYLOAD_FROM_WECHAT 的启动 Intent，暂存到 Dart 侧调用 replayColdStartLaunch 时再转交给插件。 */
    private var pendingIntent: Intent? = null
    /** replayColdStartLaunch 是否已调用；调用之后 onNewIntent 不再暂存 Intent。 */
    private var coldStartReplayed = false

    private fun storeLaunchIntent(i: Intent?) {
        // Only Intents whose boolean extra is true are kept. A null Intent, or one without the
        // extra, leaves any earlier held Intent as it was, and a later matching Intent replaces
        // it.
        if (i?.getBooleanExtra("FLAG_PAYLOAD_FROM_WECHAT", false) == true) {
            pendingIntent = i
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // 仅在非状态恢复、且不是从最近任务重新打开时暂存启动 Intent
        if (savedInstanceState == null &&
            (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0
        ) {
            storeLaunchIntent(intent)
        }
        // The Intent is held before super.onCreate sets up the Flutter engine and its channels, so
        // a replay request from Dart can find it.
        super.onCreate(savedInstanceState)
        // Scheduling is requested on every creation with the tag "app_start", and onResume repeats
        // it with "app_resume", so a cold start asks twice.
        WidgetSlotScheduler.INSTANCE.scheduleSlotAlarm(applicationContext, "app_start")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Once Dart has asked for the replay, new Intents are no longer held; they pass only
        // through super.onNewIntent.
        if (!coldStartReplayed) {
            storeLaunchIntent(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        WidgetSlotScheduler.INSTANCE.scheduleSlotAlarm(applicationContext, "app_resume")
    }

    /** 查询 OpenGL ES 允许的最大纹理边长，查询失败时返回 4096。 */
    private fun getMaxTextureSize(): Int {
        try {
            // Builds a throwaway EGL context only to query GL. It initializes the default display,
            // picks one ES 2 config, makes a 1x1 pbuffer current, reads GL_MAX_TEXTURE_SIZE, then
            // unbinds, destroys and terminates. A GL query needs a current context, which is why
            // the pbuffer exists.
            val egl = javax.microedition.khronos.egl.EGLContext.getEGL() as javax.microedition.khronos.egl.EGL10
            val display = egl.eglGetDisplay(javax.microedition.khronos.egl.EGL10.EGL_DEFAULT_DISPLAY)
            val version = IntArray(2)
            egl.eglInitialize(display, version)
            // Asks only for configs that can render OpenGL ES 2, and at most one config is
            // requested below.
            val configAttribs = intArrayOf(
                javax.microedition.khronos.egl.EGL10.EGL_RENDERABLE_TYPE,
                4 /* EGL_OPENGL_ES2_BIT */,
                javax.microedition.khronos.egl.EGL10.EGL_NONE
            )
            val configs = arrayOfNulls<javax.microedition.khronos.egl.EGLConfig>(1)
            val numConfigs = IntArray(1)
            egl.eglChooseConfig(display, configAttribs, configs, 1, numConfigs)
            // With no matching config no context can be created, so the 4096 fallback is returned
            // at once.
            if (numConfigs[0] == 0) return 4096

            // Client version 2 selects an ES 2 context, matching the GLES20 query below.
            val contextAttribs = intArrayOf(
                0x3098 /* EGL_CONTEXT_CLIENT_VERSION */, 2, javax.microedition.khronos.egl.EGL10.EGL_NONE
            )
            val ctx = egl.eglCreateContext(
                display, configs[0],
                javax.microedition.khronos.egl.EGL10.EGL_NO_CONTEXT, contextAttribs
            )
            // The surface is 1x1 because nothing is drawn; it only lets the context be made
            // current.
            val surf = egl.eglCreatePbufferSurface(
                display, configs[0],
                intArrayOf(
                    0x3057 /* EGL_WIDTH */, 1,
                    0x3056 /* EGL_HEIGHT */, 1,
                    javax.microedition.khronos.egl.EGL10.EGL_NONE
                )
            )
            egl.eglMakeCurrent(display, surf, surf, ctx)
            val maxSize = IntArray(1)
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0)
            // Unbinding first releases the surface and context from this thread before they are
            // destroyed.
            egl.eglMakeCurrent(
                display,
                javax.microedition.khronos.egl.EGL10.EGL_NO_SURFACE,
                javax.microedition.khronos.egl.EGL10.EGL_NO_SURFACE,
                javax.microedition.khronos.egl.EGL10.EGL_NO_CONTEXT
            )
            egl.eglDestroySurface(display, surf)
            egl.eglDestroyContext(display, ctx)
            egl.eglTerminate(display)
            // A reading of zero or less also falls back to 4096, as does any Throwable thrown on
            // the way.
            return maxSize[0].takeIf { it > 0 }
                ?: 4096
        } catch (_: Throwable) {
            return 4096
        }
    }

    /** 当前窗口能达到的最大最短边（dp 单位）。 */
    private fun getMaxWindowShortestSideDp(): Double {
        val wPx: Int
        val hPx: Int
        // On API 30+ maximumWindowMetrics gives the largest bounds this window could take. Older
        // releases use the display's real size instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            @Suppress("NewApi")
            val bounds = windowManager.maximumWindowMetrics.bounds
            wPx = bounds.width()
            hPx = bounds.height()
        } else {
            val size = Point()
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getRealSize(size)
            wPx = size.x
            hPx = size.y
        }
        // Dividing by density, the pixels-per-dp factor, turns pixels into dp. Worked: a 1080x2400
        // px maximum at density 2.75 gives 1080 / 2.75 ≈ 392.7 dp. Rotation does not matter, since
        // the shorter side is taken.
        val shortestPx = minOf(wPx, hPx)
        val density = resources.displayMetrics.density
        return shortestPx.toDouble() / density
    }

    /** 注册会持有/访问敏感 API 的插件。 */
    private fun registerSensitivePlugins(flutterEngine: FlutterEngine) {
        // One try covers the whole list, so an exception from one step skips every step after it.
        // CompassAccuracyChannel is attached to the same binary messenger the engine's channels
        // use.
        try {
            flutterEngine.plugins.add(ij.a_2())
            flutterEngine.plugins.add(mj.c_2())
            CompassAccuracyChannel.INSTANCE.register(
                flutterEngine.dartExecutor.binaryMessenger,
                applicationContext
            )
            flutterEngine.plugins.add(ImagePickerPlugin())
            flutterEngine.plugins.add(io.flutter.plugins.camerax.CameraAndroidCameraxPlugin())
            flutterEngine.plugins.add(t0_2())
        } catch (_: Exception) {}
    }

    /**
     * 注册不涉及敏感 API 的插件，每个插件单独容错。
     */
    private fun registerPlugins(flutterEngine: FlutterEngine) {
        // These plugins are added whether or not consent was given; only the set in
        // registerSensitivePlugins waits for it. Adds run in this order.
        try { flutterEngine.plugins.add(zj.e_2()) } catch (_: Exception) {}
        try { flutterEngine.plugins.add(yj.b_2()) } catch (_: Exception) {}
        try { flutterEngine.plugins.add(ak.a_2()) } catch (_: Exception) {}
        try { flutterEngine.plugins.add(bj.f_2()) } catch (_: Exception) {}
        try { flutterEngine.plugins.add(dl.a_2()) } catch (_: Exception) {}
        try { flutterEngine.plugins.add(dj.e_2()) } catch (_: Exception) {}
        try { flutterEngine.plugins.add(InAppPurchasePlugin()) } catch (_: Exception) {}
        try { flutterEngine.plugins.add(bk.c_2()) } catch (_: Exception) {}
        try { flutterEngine.plugins.add(PathProviderPlugin()) } catch (_: Exception) {}

        try { flutterEngine.plugins.add(n_2()) } catch (_: Exception) {}
        try { flutterEngine.plugins.add(ck.f_2()) } catch (_: Exception) {}
        try { flutterEngine.plugins.add(SharedPreferencesPlugin()) } catch (_: Exception) {}
        try { flutterEngine.plugins.add(e0_2()) } catch (_: Exception) {}
        try { flutterEngine.plugins.add(hj.c_2()) } catch (_: Exception) {}
        try { flutterEngine.plugins.add(UrlLauncherPlugin()) } catch (_: Exception) {}
        try { flutterEngine.plugins.add(qb_2()) } catch (_: Exception) {}
        try { flutterEngine.plugins.add(g_2()) } catch (_: Exception) {}
        try { flutterEngine.plugins.add(el.b_2()) } catch (_: Exception) {}
        try { flutterEngine.plugins.add(com.baseflow.geolocator.GeolocatorPlugin()) } catch (_: Exception) {}
        try { flutterEngine.plugins.add(io.flutter.plugins.flutter_plugin_android_lifecycle.FlutterAndroidLifecyclePlugin()) } catch (_: Exception) {}
        try { flutterEngine.plugins.add(com.github.dart_lang.jni.JniPlugin()) } catch (_: Exception) {}
        try { flutterEngine.plugins.add(com.github.dart_lang.jni_flutter.JniFlutterPlugin()) } catch (_: Exception) {}
        try { flutterEngine.plugins.add(ce.b_2()) } catch (_: Exception) {}
        try { flutterEngine.plugins.add(io.flutter.plugins.quickactions.QuickActionsPlugin()) } catch (_: Exception) {}
        try { flutterEngine.plugins.add(oq.d_2()) } catch (_: Exception) {}
        try { flutterEngine.plugins.add(es.antonborri.home_widget.HomeWidgetPlugin()) } catch (_: Exception) {}
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Cached first, so the plugin-control handler installed just below can reach the engine
        // later.
        cachedEngine = flutterEngine

        // All channels are installed before any plugin, regardless of consent. This lets Dart
        // always call them, including to ask for the sensitive plugins once consent is given.
        setupPluginControlChannel(flutterEngine)
        setupGpuInfoChannel(flutterEngine)
        setupScreenProtectChannel(flutterEngine)
        setupScreenshotChannel(flutterEngine)
        setupWalleChannel(flutterEngine)
        setupDisplayInfoChannel(flutterEngine)
        setupWidgetPreviewChannel(flutterEngine)
        setupShortcutPermissionChannel(flutterEngine)
        setupWechatLaunchChannel(flutterEngine)

        // The video encoder is registered on the same messenger with the application context, also
        // without waiting for consent.
        NativeVideoEncoder.companion.register(
            flutterEngine.dartExecutor.binaryMessenger,
            applicationContext,
        )

        // Consent is read from the preferences file that Flutter's shared_preferences writes, so a
        // value Dart saved in an earlier run decides which path runs here.
        if (isPrivacyConsentAccepted()) {
            // 已同意过：冷启动直接把敏感插件接上。
            registerPlugins(flutterEngine)
            registerSensitivePlugins(flutterEngine)
            pluginsRegistered = true
        } else {
            // 未同意：仅注册非敏感插件，敏感插件等到用户同意后再注册
            registerPlugins(flutterEngine)
        }

    }

    // 按 scale 把逻辑坐标换算为物理像素，用 PixelCopy 截取窗口中的区域；
    // 低于 API 26、区域为空或截取失败时回调 null。
    private fun captureRegion(call: MethodCall, callback: (Bitmap?) -> Unit) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            callback(null)
            return
        }

        // A missing scale means 1.0. Worked: left 10.5 and width 100 at scale 3.0 give a rect
        // starting at x 31 that is 300 px wide, because toInt truncates toward zero.
        val pixelRatio = call.argument<Double>("scale") ?: 1.0

        // 将逻辑尺寸乘以 scale 转换为物理像素。
        val left = ((call.argument<Double>("left") ?: 0.0) * pixelRatio).toInt().coerceAtLeast(0)
        val top = ((call.argument<Double>("top") ?: 0.0) * pixelRatio).toInt().coerceAtLeast(0)
        val w = ((call.argument<Double>("width") ?: 0.0) * pixelRatio).toInt()
        val h = ((call.argument<Double>("height") ?: 0.0) * pixelRatio).toInt()

        // Offsets are clamped to 0 but sizes are not, so a zero or negative width or height ends
        // here with null and never reaches createBitmap.
        if (w <= 0 || h <= 0) {
            callback(null)
            return
        }

        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val rect = Rect(left, top, left + w, top + h)
        // The copy result is posted to the main looper, so the callback, and any Result calls it
        // makes, run on the main thread.
        val handler = Handler(Looper.getMainLooper())

        try {
            // PixelCopy fills the bitmap asynchronously and reports a status to deliverPixelCopy.
            // An exception thrown by the request itself is turned into null.
            PixelCopy.request(window, rect, bitmap, { result -> deliverPixelCopy(callback, bitmap, result) }, handler)
        } catch (e: Exception) {
            callback(null)
        }
    }

    /** "app/plugin_control"：`registerSensitivePlugins` 注册敏感插件；
     * 已注册过或引擎不存在时返回 false。 */
    private fun setupPluginControlChannel(flutterEngine: FlutterEngine) {
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            PLUGIN_CONTROL_CHANNEL
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "registerSensitivePlugins" -> {
                    // A second call, or a call while cachedEngine is still null, falls through to
                    // false. The early return stops result from being answered twice.
                    if (!pluginsRegistered) {
                        cachedEngine?.let {
                            registerSensitivePlugins(it)
                            pluginsRegistered = true
                            result.success(true)
                            return@setMethodCallHandler
                        }
                    }
                    result.success(false)
                }
                else -> result.notImplemented()
            }
        }
    }

    /** "app/gpu_info"：`getMaxTextureSize` 返回最大纹理边长。 */
    private fun setupGpuInfoChannel(flutterEngine: FlutterEngine) {
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            GPU_INFO_CHANNEL
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "getMaxTextureSize" -> result.success(getMaxTextureSize())
                else -> result.notImplemented()
            }
        }
    }

    /** "app/screen_protect" 挂/脱 FLAG_SECURE 防截屏录屏 */
    private fun setupScreenProtectChannel(flutterEngine: FlutterEngine) {
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "app/screen_protect"
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "enableProtection" -> {
                    // The flag stays on the window until disableProtection clears it; both methods
                    // reply with null.
                    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                    result.success(null)
                }
                "disableProtection" -> {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    /** "app/screenshot"：截取指定区域，`captureRegionToGallery` 存入相册，
     * `captureRegionToBytes` 以 JPEG 字节返回。 */
    private fun setupScreenshotChannel(flutterEngine: FlutterEngine) {
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "app/screenshot"
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "captureRegionToGallery" -> captureRegionToGallery(call, result)
                "captureRegionToBytes" -> captureRegionToBytes(call, result)
                else -> result.notImplemented()
            }
        }
    }

    private fun captureRegionToGallery(call: MethodCall, result: MethodChannel.Result) {
        // Without an album argument, API 29+ saves go under Pictures/Screenshots. The reply is
        // false both when the capture fails and when the save fails.
        val album = call.argument<String>("album") ?: "Screenshots"
        captureRegion(call) { bitmap ->
            result.success(bitmap != null && saveBitmapToGallery(bitmap, album))
        }
    }

    private fun captureRegionToBytes(call: MethodCall, result: MethodChannel.Result) {
        captureRegion(call) { bitmap ->
            if (bitmap == null) {
                result.success(null)
            } else {
                // 在后台线程编码，结果回主线程返回
                Thread {
                    // Uses JPEG quality 90, versus 95 for gallery saves. Each call compresses on a
                    // new thread and posts the reply back to the main looper, because Flutter
                    // results must be answered on the platform thread.
                    val stream = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)
                    Handler(Looper.getMainLooper()).post { result.success(stream.toByteArray()) }
                }.start()
            }
        }
    }

    /**
     * "app/display_info"：`maxWindowShortestSideDp` 返回窗口最大最短边（dp）。
     */
    private fun setupDisplayInfoChannel(flutterEngine: FlutterEngine) {
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            DISPLAY_INFO_CHANNEL
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "maxWindowShortestSideDp" -> result.success(getMaxWindowShortestSideDp())
                else -> result.notImplemented()
            }
        }
    }

    /** "app/walle_channel"：`getChannel` 读取 Walle 渠道号，读取失败时返回空字符串。 */
    private fun setupWalleChannel(flutterEngine: FlutterEngine) {
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            WALLE_CHANNEL
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "getChannel" -> {
                    // runCatching turns any exception into null, and orEmpty maps that, or a null
                    // return, to an empty string, so Dart always receives a String.
                    val channel = runCatching {
                        f_2.d(applicationContext, "")
                    }.getOrNull().orEmpty()
                    result.success(channel)
                }
                else -> result.notImplemented()
            }
        }
    }

    /** "app/shortcut_permission"：查询创建快捷方式权限，或打开权限设置页。 */
    private fun setupShortcutPermissionChannel(flutterEngine: FlutterEngine) {
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            SHORTCUT_PERMISSION_CHANNEL
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "checkInstallShortcut" -> result.success(checkInstallShortcut())
                "openPermissionSettings" -> result.success(openPermissionSettings())
                else -> result.notImplemented()
            }
        }
    }

    /** 通过反射调用 AppOpsManager.checkOpNoThrow 查询 op 10017 的状态，失败时返回 -1。 */
    private fun checkInstallShortcut(): Int {
        return try {
            val appops = getSystemService(APP_OPS_SERVICE) as AppOpsManager
            // The int-code overload of checkOpNoThrow is reached by reflection. Its return is an
            // AppOpsManager mode such as MODE_ALLOWED (0).
            val checkOp = AppOpsManager::class.java.getMethod(
                "checkOpNoThrow",
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                String::class.java
            )
            checkOp.invoke(appops, INSTALL_SHORTCUT_OP, android.os.Process.myUid(), packageName) as Int
        } catch (_: Throwable) {
            -1
        }
    }

    private fun openPermissionSettings(): Boolean {
        // 依次尝试 MIUI、vivo、iQOO 的权限编辑页
        val intents = arrayOf(
            Intent("miui.intent.action.APP_PERM_EDITOR").apply {
                setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
                putExtra("extra_pkgname", packageName)
            },
            Intent("miui.intent.action.APP_PERM_EDITOR").apply {
                setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity")
                putExtra("extra_pkgname", packageName)
            },
            Intent().apply {
                setClassName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.SoftPermissionDetailActivity")
                putExtra("packagename", packageName)
            },
            Intent().apply {
                setClassName("com.iqoo.secure", "com.iqoo.secure.safeguard.SoftPermissionDetailActivity")
                putExtra("packagename", packageName)
            },
        )
        // The first Intent whose startActivity does not throw wins; a missing component throws and
        // moves the loop to the next candidate. True means only that some screen opened, not that
        // the permission was granted.
        for (intent in intents) {
            try {
                startActivity(intent)
                return true
            } catch (_: Exception) {
            }
        }
        // 最终回退：系统的应用详情页
        return try {
            // The standard app-details screen for this package is the last resort; false only if
            // even that cannot be started.
            val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = android.net.Uri.fromParts("package", packageName, null)
            }
            startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun deliverPixelCopy(callback: (Bitmap?) -> Unit, bitmap: Bitmap, result: Int) {
        // Any status other than SUCCESS, such as a timeout or a source with no data, becomes null
        // and the filled bitmap is not passed on.
        callback(if (result == PixelCopy.SUCCESS) bitmap else null)
    }

    /** "app/wechat_launch"：`replayColdStartLaunch` 把暂存的冷启动 Intent 转交给插件，
     * 之后 onNewIntent 不再暂存。 */
    private fun setupWechatLaunchChannel(flutterEngine: FlutterEngine) {
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "app/wechat_launch"
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "replayColdStartLaunch" -> {
                    // The flag is set first, so from here on later Intents are not held, even when
                    // nothing was held before.
                    coldStartReplayed = true
                    val pending = pendingIntent
                    // The field is cleared before forwarding, so a second replay call delivers
                    // nothing.
                    pendingIntent = null
                    if (pending != null) {
                        // Hands the held Intent to the engine's attached plugins as if it had
                        // arrived through onNewIntent, after Dart has set up whatever handles it.
                        flutterEngine.activityControlSurface
                            .onNewIntent(pending)
                    }
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    /** "com.dalmelio.paipan/widget_preview"：
     *   - `updatePreviews`：更新 widget 预览，完成后在主线程返回。
     *   - `boundProviders`：返回 widget provider 信息。
     *   - `widgetInstanceCount`：返回指定 provider 在桌面上的 widget 实例数量。
     *   - `requestPinWidget`：请求把指定 provider 的 widget 固定到桌面。
     */
    private fun setupWidgetPreviewChannel(flutterEngine: FlutterEngine) {
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.dalmelio.paipan/widget_preview"
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "updatePreviews" -> {
                    // The reply waits until clearPreviewsAsync calls back, and runOnUiThread moves
                    // it onto the main thread whatever thread that callback uses.
                    WidgetPreviewKit.INSTANCE.clearPreviewsAsync(applicationContext) {
                        runOnUiThread { result.success(null) }
                    }
                }
                "boundProviders" -> {
                    result.success(WidgetPreviewKit.INSTANCE.getActiveProviderNames(applicationContext))
                }
                "widgetInstanceCount" -> {
                    val providerName = call.argument<String>("provider")
                    val cls = providerName?.let { WidgetPreviewKit.INSTANCE.getProviderClass(it) }
                    // cls is null both when the argument is missing and when the name is not
                    // known. A missing argument gives the message "unknown provider: null".
                    if (cls == null) {
                        result.error("INVALID_PROVIDER", "unknown provider: $providerName", null)
                        return@setMethodCallHandler
                    }
                    try {
                        val mgr = AppWidgetManager.getInstance(applicationContext)
                        // The count is the number of widget ids bound to this provider component,
                        // so it is 0 when none are placed.
                        val ids = mgr.getAppWidgetIds(ComponentName(this, cls))
                        result.success(ids.size)
                    } catch (e: Exception) {
                        result.error("WIDGET_COUNT_FAILED", e.message, null)
                    }
                }
                "requestPinWidget" -> {
                    val providerName = call.argument<String>("provider")
                    // Unlike widgetInstanceCount, a null or blank name is rejected with its own
                    // message before the lookup.
                    if (providerName.isNullOrBlank()) {
                        result.error("INVALID_PROVIDER", "provider is required", null)
                        return@setMethodCallHandler
                    }
                    val cls = WidgetPreviewKit.INSTANCE.getProviderClass(providerName)
                    if (cls == null) {
                        result.error("INVALID_PROVIDER", "unknown provider: $providerName", null)
                        return@setMethodCallHandler
                    }
                    // Waits for requestPreview to supply views, then on the UI thread passes this
                    // activity, the name and those views to WidgetPinKit. Its return goes to Dart,
                    // and a thrown exception becomes PIN_WIDGET_FAILED.
                    WidgetPreviewKit.INSTANCE.requestPreview(applicationContext, cls) { views ->
                        runOnUiThread {
                            try {
                                result.success(
                                    WidgetPinKit.INSTANCE.requestPinWidget(
                                        this,
                                        providerName,
                                        views,
                                    )
                                )
                            } catch (e: Exception) {
                                result.error("PIN_WIDGET_FAILED", e.message, null)
                            }
                        }
                    }
                }
                else -> result.notImplemented()
            }
        }
    }

    /** 把位图以 JPEG 写入公共 Pictures/<album> 目录，成功返回 true。 */
    private fun saveBitmapToGallery(bitmap: Bitmap, album: String): Boolean {
        return try {
            // The name carries the current time in milliseconds, so saves made in different
            // milliseconds get different names.
            val name = "zwzx_${System.currentTimeMillis()}.jpg"
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                // On API 29+ the row is created pending inside Pictures/<album> while it is
                // written. Below that, RELATIVE_PATH is not available and no folder is given.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/$album")
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
            }
            val resolver = contentResolver
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: return false
            // use closes the stream after compress. The elvis fires only when openOutputStream
            // returns null, giving false.
            resolver.openOutputStream(uri)?.use {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it)
            } ?: return false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Clearing IS_PENDING makes the finished image visible to other apps.
                resolver.update(
                    uri,
                    ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) },
                    null,
                    null,
                )
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    /** 隐私政策是否已同意。Flutter shared_preferences 写入 FlutterSharedPreferences，键带 flutter. 前缀。
     */
    private fun isPrivacyConsentAccepted(): Boolean {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // A missing key counts as not accepted, so a fresh install starts on the non-sensitive
        // path.
        return prefs.getBoolean(PRIVACY_CONSENT_KEY, false)
    }

    private fun logSharedPreferences() {
        val all = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).all
        for (entry in all.entries) {
            val value = entry.value.toString()
        }
        val flutterAll = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).all
        for ((key, value) in flutterAll) {
            val valueStr = value.toString()
        }
    }

    companion object {
        private const val TAG = "MainActivity"
        private const val PREFS_NAME = "FlutterSharedPreferences"
        private const val PRIVACY_CONSENT_KEY = "flutter.privacyConsentAccepted"
        private const val PLUGIN_CONTROL_CHANNEL = "app/plugin_control"
        private const val GPU_INFO_CHANNEL = "app/gpu_info"
        private const val WALLE_CHANNEL = "app/walle_channel"
        private const val SHORTCUT_PERMISSION_CHANNEL = "app/shortcut_permission"
        private const val DISPLAY_INFO_CHANNEL = "app/display_info"
        private const val INSTALL_SHORTCUT_OP = 10017
    }
}
