/*
 * Keeps one notification in step with the number of payments waiting for review. update saves the
 * count to Prefs.pendingReview and compares it with Prefs.notifiedReview, the count last notified,
 * so callers just pass the latest count, as ReviewActivity.load does after each fetch. Tapping the
 * notification opens ReviewActivity.
 */
package com.mivovio.sms

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build

/**
 * The notification for payments waiting for review.
 *
 * It fires again every time the pending count grows and is cancelled
 * once nothing is pending.
 */
object ReviewAlerts {

    /**
     * Used both as the notification ID and as the PendingIntent request code.
     */
    private const val ID = 3

    fun update(context: Context, count: Int) {
        val prefs = Prefs(context)
        prefs.pendingReview = count

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (count <= 0) {
            nm.cancel(ID)
            prefs.notifiedReview = 0
            return
        }

        // Silent unless the count grew since the last notification.
        if (count <= prefs.notifiedReview) {
            // Lowering the stored count when it drops lets a later rise be noticed, e.g. notified
            // at 5, down to 3, then 4 notifies again.
            prefs.notifiedReview = count
            return
        }
        prefs.notifiedReview = count

        val intent = Intent(context, ReviewActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // FLAG_UPDATE_CURRENT reuses the same PendingIntent for request code ID and updates its
        // extras.
        val open = PendingIntent.getActivity(
            context, ID, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // From API 26 the builder is given the "review" channel; older versions get high priority
        // set on the builder instead.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(context, "review")
        else @Suppress("DEPRECATION") Notification.Builder(context).setPriority(Notification.PRIORITY_HIGH)

        builder.setSmallIcon(R.drawable.ic_notification)
            .setLargeIcon(
                BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher)
            )
            .setColor(Color.parseColor("#059669"))
            .setContentTitle(
                context.resources.getQuantityString(R.plurals.review_title, count, count)
            )
            .setContentText(context.getString(R.string.review_notification_text))
            .setContentIntent(open)
            .setAutoCancel(true)
        nm.notify(ID, builder.build())
    }
}
