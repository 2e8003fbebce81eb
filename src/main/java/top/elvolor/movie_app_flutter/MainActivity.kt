/*
 * Answers every Dart call on one MethodChannel by matching the method name and handing the work to
 * native helpers. DisguiseManager switches the launcher icon, two foreground services are started
 * or stopped by intent, BeautyConfig reads and saves beauty settings, and LivekitBeautyProcessor
 * turns beauty on the live track on or off. BeautyConfig is shared state: beautyLoad reads storage
 * into its fields and reports them, while the save calls first update those fields and then
 * persist them. Every branch answers the result once, and an unknown name gets notImplemented.
 */
package top.elvolor.movie_app_flutter

import android.content.Intent
import androidx.core.content.ContextCompat
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import top.elvolor.movie_app_flutter.beauty.LivekitBeautyProcessor
import top.elvolor.movie_app_flutter.broadcast.BeautyConfig
import top.elvolor.movie_app_flutter.broadcast.BroadcastForegroundService
import top.elvolor.movie_app_flutter.disguise.DisguiseManager
import top.elvolor.movie_app_flutter.online.OnlineForegroundService

/**
 * Flutter 宿主 Activity：五个图标别名都指向这里，原生能力经一个 MethodChannel 交给 Dart 侧。
 */
class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // The channel name must be spelled the same on the Dart side, or calls from there reach no
        // handler.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "top.elvolor.movie/native")
            .setMethodCallHandler { call, result ->
                // A missing argument keeps the value that BeautyConfig already holds.
                fun int(key: String, current: Int) = call.argument<Int>(key) ?: current
                // A disguiseSwitch call without a name passes an empty string to DisguiseManager,
                // not null.
                when (call.method) {
                    "disguiseCurrent" -> result.success(DisguiseManager.current(this))
                    "disguiseSwitch" ->
                        result.success(DisguiseManager.switchTo(this, call.argument<String>("name") ?: ""))
                    "onlineStart" -> {
                        // ContextCompat uses startForegroundService on Android 8 and later and
                        // plain startService before that. The platform then expects the service to
                        // call startForeground promptly.
                        ContextCompat.startForegroundService(this, Intent(this, OnlineForegroundService::class.java))
                        // A start answers null at once and does not report whether the service
                        // came up. A stop, by contrast, answers the boolean from stopService,
                        // which is true only if a running service was stopped.
                        result.success(null)
                    }
                    "onlineStop" -> result.success(stopService(Intent(this, OnlineForegroundService::class.java)))
                    "broadcastStart" -> {
                        ContextCompat.startForegroundService(this, Intent(this, BroadcastForegroundService::class.java))
                        result.success(null)
                    }
                    "broadcastStop" -> result.success(stopService(Intent(this, BroadcastForegroundService::class.java)))
                    "beautyLoad" -> {
                        // Loading first refreshes every field from storage, so the map reports
                        // what is saved rather than unsaved edits held in memory.
                        BeautyConfig.load(this)
                        result.success(
                            mapOf(
                                "brightness" to BeautyConfig.brightness,
                                "smooth" to BeautyConfig.smooth,
                                "saturation" to BeautyConfig.saturation,
                                "whiten" to BeautyConfig.whiten,
                                "thin" to BeautyConfig.thin,
                                "eye" to BeautyConfig.eye,
                                "nose" to BeautyConfig.nose,
                                "chin" to BeautyConfig.chin,
                                "bridge" to BeautyConfig.bridge,
                                "lip" to BeautyConfig.lip,
                                "glasses" to BeautyConfig.glasses,
                            )
                        )
                    }
                    "beautySave" -> {
                        // This saves only brightness, smooth and saturation. As BeautyConfigTest
                        // shows, they are clamped to 0..100 and passed to the live applier. For
                        // example, saturation 130 sent here loads back as 100.
                        BeautyConfig.save(
                            this,
                            int("brightness", BeautyConfig.brightness),
                            int("smooth", BeautyConfig.smooth),
                            int("saturation", BeautyConfig.saturation),
                        )
                        result.success(null)
                    }
                    "beautySaveAll" -> {
                        // The fields are assigned first and saveAll persists them afterwards. A
                        // key the call leaves out keeps the current value: a call carrying only
                        // whiten and glasses leaves smooth at the 40 an earlier beautySave set.
                        // Brightness and saturation are never written here.
                        BeautyConfig.smooth = int("smooth", BeautyConfig.smooth)
                        BeautyConfig.whiten = int("whiten", BeautyConfig.whiten)
                        BeautyConfig.thin = int("thin", BeautyConfig.thin)
                        BeautyConfig.eye = int("eye", BeautyConfig.eye)
                        BeautyConfig.nose = int("nose", BeautyConfig.nose)
                        BeautyConfig.chin = int("chin", BeautyConfig.chin)
                        BeautyConfig.bridge = int("bridge", BeautyConfig.bridge)
                        BeautyConfig.lip = int("lip", BeautyConfig.lip)
                        // The glasses value is a Boolean, so it is read directly rather than
                        // through the Int helper.
                        BeautyConfig.glasses = call.argument<Boolean>("glasses") ?: BeautyConfig.glasses
                        BeautyConfig.saveAll(this)
                        result.success(null)
                    }
                    "liveBeauty" -> {
                        // Only an explicit true enables beauty. False, null or a missing key all
                        // take the release branch.
                        if (call.argument<Boolean>("enabled") == true) {
                            // Initialisation runs before the flag is raised, so a frame that
                            // arrives in between finds the processor either still off or already
                            // set up. The application context is passed because the processor is a
                            // single shared object that can outlive this activity.
                            LivekitBeautyProcessor.ensureInit(applicationContext)
                            LivekitBeautyProcessor.enabled = true
                        } else {
                            // Disabling goes through release. After that, as
                            // LivekitBeautyProcessorTest shows, onFrame hands each frame back
                            // unchanged.
                            LivekitBeautyProcessor.release()
                        }
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }
    }
}
