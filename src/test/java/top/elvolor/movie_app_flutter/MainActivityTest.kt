/*
 * Drives MainActivity under Robolectric by calling its native channel the way Dart would, then
 * checks the side effects. These are which launcher alias is enabled, which service was started
 * and how it went foreground, and what beauty values come back after saving. callNative sends a
 * MethodCall through the engine's messenger and keeps whatever the Result receives. The runStarted
 * helper then creates the recorded service itself and inspects its foreground notification and
 * channel.
 */
package top.elvolor.movie_app_flutter

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import top.elvolor.movie_app_flutter.broadcast.BroadcastForegroundService
import top.elvolor.movie_app_flutter.online.OnlineForegroundService

/** The Dart side's part: calls the app's native channel as the Flutter screens do, and answers the result. */
fun MainActivity.callNative(method: String, args: Map<String, Any?>? = null): Any? {
    // The placeholder tells a handler that never answered apart from one that answered null. An
    // error answer records only its code, and notImplemented records a fixed text.
    var answer: Any? = "no answer"
    // The answer is read right after invoke returns, so this helper works only when the handler
    // answers before invoke returns. Otherwise the placeholder comes back.
    flutterEngine!!.dartExecutor.binaryMessenger.invoke(
        "top.elvolor.movie/native", MethodCall(method, args),
        object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = errorCode }
            override fun notImplemented() { answer = "not implemented" }
        })
    return answer
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup takes the activity through creation to resume, by which point configureFlutterEngine
     * has registered the channel.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun call(method: String, args: Map<String, Any?>? = null) = activity.callNative(method, args)

    /**
     * Lists this package's launcher activities. A disabled alias does not appear, so the list
     * shows which icon is enabled.
     */
    private fun launcherEntries(): List<String> =
        activity.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(activity.packageName), 0
        ).map { it.activityInfo.name }

    @Test
    fun disguiseSwitchLeavesOnlyTheChosenAliasInTheLauncher() {
        // At the start, only the Default alias is enabled.
        assertEquals(listOf("top.elvolor.movie.alias.Default"), launcherEntries())

        // A refused switch must leave the current alias unchanged.
        assertEquals(false, call("disguiseSwitch", mapOf("name" to "Radio")))
        assertEquals("Default", call("disguiseCurrent"))

        assertEquals(true, call("disguiseSwitch", mapOf("name" to "Weather")))
        // Switching enables the new alias and disables the old one, so exactly one entry remains.
        assertEquals(listOf("top.elvolor.movie.alias.Weather"), launcherEntries())
        assertEquals("Weather", call("disguiseCurrent"))
    }

    /** Starts the service that the channel asked for, and answers its foreground notification. */
    private fun <T : android.app.Service> runStarted(service: Class<T>, id: Int, type: Int, channel: String): Notification {
        // nextStartedService takes the intent that the channel's start call recorded. Robolectric
        // does not run the service on its own, so the test builds it from that intent.
        val intent = shadowOf(activity.application).nextStartedService
        assertEquals(service.name, intent.component!!.className)
        // startCommand(0, 1) delivers onStartCommand with flags 0 and start id 1, after which the
        // assertions expect the service to be in the foreground.
        val started = Robolectric.buildService(service, intent).create().startCommand(0, 1).get()
        val shadow = shadowOf(started)
        assertEquals(id, shadow.lastForegroundNotificationId)
        assertEquals(type, started.foregroundServiceType)
        val n = shadow.lastForegroundNotification
        assertEquals(channel, n.channelId)
        // Masking with FLAG_ONGOING_EVENT checks only that bit, so other flags on the notification
        // do not matter.
        assertEquals(Notification.FLAG_ONGOING_EVENT, n.flags and Notification.FLAG_ONGOING_EVENT)
        val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // On Android 8 and later a notification needs a registered channel, so the channel must
        // exist on the manager.
        assertNotNull(nm.getNotificationChannel(channel))
        return n
    }

    @Test
    fun onlineStartRunsTheDataSyncServiceWhoseNotificationOpensTheApp() {
        call("onlineStart")
        // The online service uses notification id 2 and the data-sync type. The broadcast service
        // below uses id 1.
        val n = runStarted(OnlineForegroundService::class.java, 2, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, "online_channel")
        // Tapping the notification opens the Default alias component, not MainActivity by name.
        assertEquals("top.elvolor.movie.alias.Default", shadowOf(n.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun broadcastStartRunsTheCameraAndMicrophoneService() {
        call("broadcastStart")
        // The type is checked for exact equality with camera ORed with microphone, so both bits
        // and no others must be set.
        runStarted(
            BroadcastForegroundService::class.java, 1,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
            "broadcast_channel"
        )
    }

    @Test
    fun beautySaveThenLoadGivesTheSavedValuesBack() {
        // Saturation 130 is clamped to 100 when saved.
        call("beautySave", mapOf("brightness" to 70, "smooth" to 40, "saturation" to 130))
        // This call omits smooth, so the 40 from the first call stays. Brightness and saturation
        // are not rewritten.
        call("beautySaveAll", mapOf("whiten" to 25, "glasses" to true))

        val loaded = call("beautyLoad") as Map<*, *>

        assertEquals(70, loaded["brightness"])
        assertEquals(40, loaded["smooth"])
        assertEquals(100, loaded["saturation"])
        assertEquals(25, loaded["whiten"])
        assertEquals(true, loaded["glasses"])
    }
}
