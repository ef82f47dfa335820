/*
 * Receives Firebase push messages and passes each one to AppMetrica's push processor only when no
 * foreground process lists this app's package, so while the app is in front the message is
 * dropped. The context comes from Koin and is looked up lazily on first use, then serves both the
 * ActivityManager lookup and the package-name comparison.
 */
package com.obtavo.aura.notifications

import android.app.ActivityManager
import android.content.Context

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.yandex.metrica.push.firebase.MetricaMessagingService

import org.koin.android.ext.android.getKoin

class MessagingService: FirebaseMessagingService() {

    private val context: Context by lazy {
        getKoin().get<Context>()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Pushes are shown by AppMetrica only while the app is in the background
        if (!isApplicationForeground()) {
            MetricaMessagingService().processPush(this, message)
        }
    }

    private fun isApplicationForeground(): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val rapList = am.runningAppProcesses
        for (rap in rapList) {
            if (rap.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                // A process can host several packages, so every entry of pkgList is compared with
                // this app's package name.
                for (item in rap.pkgList) {
                    if (item == context.packageName) {
                        return true
                    }
                }
            }
        }
        return false
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }
}
