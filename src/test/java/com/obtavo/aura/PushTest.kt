/*
 * Pushes one data message through MessagingService with the app's process set to a chosen
 * importance, then checks what gets posted. In the background there is a single notification on
 * the push library's default channel, and its tap leads through StartActivity to MainActivity
 * loading the payload URL when a session is stored. In the foreground nothing is posted.
 */
package com.obtavo.aura

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import com.obtavo.aura.notifications.MessagingService
import com.obtavo.aura.storage.Prefs
import com.obtavo.aura.ui.main.MainActivity
import com.obtavo.aura.ui.start.StartActivity
import com.yandex.metrica.push.YandexMetricaPush
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class PushTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the system notification manager; allNotifications lists whatever the service
     * posted during the test.
     */
    private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    private fun receive(importance: Int) {
        val activityManager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The only running process is the app's own, with pid 1. Importance is set afterwards
        // because the constructor does not take it, and it is what separates the background case
        // from the foreground one.
        shadowOf(activityManager).setProcesses(listOf(ActivityManager.RunningAppProcessInfo(app.packageName, 1, arrayOf(app.packageName)).also { it.importance = importance }))
        Robolectric.setupService(MessagingService::class.java).onMessageReceived(
            RemoteMessage.Builder("aura@fcm").addData("title", "Аура").addData("text", "Новое сообщение")
                .addData("payload", "https://portal.example/chats/5").build()
        )
    }

    @Test
    fun backgroundMessageOpensItsPage() {
        receive(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED)
        // single() fails unless exactly one notification was posted.
        val notification = notifications.allNotifications.single()
        assertEquals(YandexMetricaPush.getDefaultNotificationChannel()!!.id, notification.channelId)
        Prefs.writeString(Prefs.SESSION_ID, "session_id=abc")
        // Replays the intent held by the notification's PendingIntent, as a tap would; the stored
        // session makes StartActivity go on to MainActivity.
        open(StartActivity::class.java, shadowOf(notification.contentIntent).savedIntent)
        val main = open(MainActivity::class.java, started(MainActivity::class.java))
        assertEquals("https://portal.example/chats/5", shadowOf(main.web_view_main).lastLoadedUrl)
        // After the page is loaded, the URL taken from the push is left null or empty.
        assertTrue(Prefs.getString(Prefs.URL_FROM_PUSH).isNullOrEmpty())
    }

    @Test
    fun foregroundMessageShowsNothing() {
        receive(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
        assertTrue(notifications.allNotifications.isEmpty())
    }
}
