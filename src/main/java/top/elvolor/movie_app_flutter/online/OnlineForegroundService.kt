/*
 * Keeps the process running as a data-sync foreground service with an ongoing notification, so the
 * app stays online to receive video invitations. Each start command makes sure the channel exists,
 * builds the notification and calls startForeground with id 2.
 */
package top.elvolor.movie_app_flutter.online

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

/**
 * 在线接单前台服务：用常驻通知让进程保持在线，以便接收视频邀请。
 */
class OnlineForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (nm.getNotificationChannel("online_channel") == null) {
                nm.createNotificationChannel(
                    NotificationChannel("online_channel", "在线接单", NotificationManager.IMPORTANCE_LOW)
                )
            }
        }
        // Tapping the notification opens the app's launch activity. If the package has no launch
        // intent, the notification gets no tap action.
        val pi = run {
            val i = packageManager.getLaunchIntentForPackage(packageName)
            // FLAG_UPDATE_CURRENT refreshes an existing intent with request code 0 instead of
            // creating a second one.
            if (i != null) PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT) else null
        }
        val b = NotificationCompat.Builder(this, "online_channel")
            .setContentTitle("星河 · 在线接单中")
            .setContentText("关闭后将收不到视频邀请")
            .setSmallIcon(android.R.drawable.ic_menu_call)
            .setOngoing(true)
        if (pi != null) b.setContentIntent(pi)
        val n = b.build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Id 2 is different from the broadcast service's id 1, so both notifications can be
            // shown at the same time.
            startForeground(2, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            @Suppress("DEPRECATION")
            startForeground(2, n)
        }
        // If the system kills the process, the service is not restarted; the online state depends
        // on the app starting the service again.
        return START_NOT_STICKY
    }
}
