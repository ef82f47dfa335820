// Stand-in for AppMetrica's push library (com.yandex.metrica.push), which no registry here serves:
// init creates the default notification channel that pushes are shown on.
package com.yandex.metrica.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

object YandexMetricaPush {
    private var channel: NotificationChannel? = null

    @JvmStatic
    fun init(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = NotificationChannel("yandex_metrica_push", "Уведомления", NotificationManager.IMPORTANCE_DEFAULT)
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel!!)
        }
    }

    @JvmStatic
    fun getDefaultNotificationChannel(): NotificationChannel? = channel
}
