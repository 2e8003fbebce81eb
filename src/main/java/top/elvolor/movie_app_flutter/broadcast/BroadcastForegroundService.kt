/*
 * Runs the live broadcast as a foreground service with the camera and microphone service types, so
 * capture can go on while the app is in the background. Each start command makes sure the channel
 * exists, builds an ongoing notification and calls startForeground with notification id 1.
 */
package top.elvolor.movie_app_flutter.broadcast

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

/**
 * 直播前台服务：摄像头 + 麦克风前台服务类型。
 */
class BroadcastForegroundService : Service() {

    /**
     * Returning null means the service cannot be bound and works only through start commands.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel is created only if it is missing, so later start commands reuse the same
            // channel.
            if (nm.getNotificationChannel("broadcast_channel") == null) {
                nm.createNotificationChannel(
                    NotificationChannel(
                        "broadcast_channel",
                        "直播",
                        NotificationManager.IMPORTANCE_LOW
                    )
                )
            }
        }
        val notif: Notification = NotificationCompat.Builder(this, "broadcast_channel")
            .setContentTitle("星河直播 — 直播中")
            .setContentText("点击返回继续直播")
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setOngoing(true)
            .build()

        // From Q on, the call declares camera and microphone together, so both kinds of capture
        // can run in the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                1,
                notif,
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            )
        } else {
            @Suppress("DEPRECATION")
            startForeground(1, notif)
        }
        // If the system kills the process, the service is not restarted.
        return START_NOT_STICKY
    }
}
