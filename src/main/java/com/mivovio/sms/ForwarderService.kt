package com.mivovio.sms

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder

/** Foreground service that keeps the app's process, and so the SMS forwarder, alive. */
class ForwarderService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val open = PendingIntent.getActivity(
            this, ID, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = Notification.Builder(this, "forwarder").setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(getString(R.string.notification_text))
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        startForeground(ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        // Android restarts the service after killing it.
        return START_STICKY
    }

    companion object {
        private const val ID = 1

        /** The "forwarder" channel of this service and the "review" channel of [ReviewAlerts]. */
        fun createChannels(context: Context) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(
                NotificationChannel(
                    "forwarder", context.getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW
                ).apply { description = context.getString(R.string.channel_description) }
            )
            nm.createNotificationChannel(
                NotificationChannel(
                    "review", context.getString(R.string.review_channel_name), NotificationManager.IMPORTANCE_HIGH
                )
            )
        }

        /** Starts the service, only while paired. */
        fun start(context: Context) {
            if (!Prefs(context).isPaired) return
            createChannels(context)
            context.startForegroundService(Intent(context, ForwarderService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ForwarderService::class.java))
        }

        /**
         * Tells the server this device is alive. Returns null on success, else the error, which is
         * also recorded; a 401 unpairs the device. Makes a network call: not on the main thread.
         */
        fun heartbeat(context: Context): String? {
            val prefs = Prefs(context)
            return try {
                ApiClient(prefs.serverUrl, prefs.deviceToken).heartbeat()
                prefs.lastHeartbeatAt = System.currentTimeMillis()
                prefs.lastError = ""
                null
            } catch (e: Exception) {
                val msg = ApiClient.explain(e)
                prefs.lastError = msg
                if (e is ApiException && e.code == 401) {
                    // Device was revoked, as in UploadWorker.flush.
                    prefs.lastError = "Device was revoked. Please pair again."
                    prefs.unpair()
                }
                msg
            }
        }
    }
}
