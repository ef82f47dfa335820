// Stand-in for AppMetrica's push processing (see YandexMetricaPush.kt): shows the message's data
// "title" and "text" as a notification on the default channel, made again when it was deleted;
// tapping it opens the launcher activity with the data's "payload" under ".extra.payload".
package com.yandex.metrica.push.firebase

import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.RemoteMessage
import com.yandex.metrica.push.YandexMetricaPush

class MetricaMessagingService {

    fun processPush(context: Context, message: RemoteMessage) {
        val data = message.data
        val manager = NotificationManagerCompat.from(context)
        val channel = YandexMetricaPush.getDefaultNotificationChannel()
        if (channel != null && manager.getNotificationChannel(channel.id) == null) {
            manager.createNotificationChannel(channel)
        }
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.putExtra(".extra.payload", data["payload"])
        val tap = PendingIntent.getActivity(
            context, data.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, channel?.id ?: "")
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(data["title"])
            .setContentText(data["text"])
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        manager.notify(data.hashCode(), notification)
    }
}
