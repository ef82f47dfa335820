// Stand-in for AppMetrica's YandexMetrica (com.yandex.metrica 3.16.2): the served library refuses
// the app's placeholder key, so the app could not start with it. Only the members the app calls:
// events are written to the log, and the device id is made once per install and kept.
package com.yandex.metrica

import android.app.Application
import android.content.Context
import android.util.Log
import java.util.UUID

object YandexMetrica {
    private var context: Context? = null

    @JvmStatic
    fun activate(context: Context, config: YandexMetricaConfig) {
        this.context = context.applicationContext
    }

    @JvmStatic
    fun enableActivityAutoTracking(application: Application) {
    }

    @JvmStatic
    fun reportEvent(eventName: String) {
        Log.i("AppMetrica", eventName)
    }

    @JvmStatic
    fun reportEvent(eventName: String, attributes: String?) {
        Log.i("AppMetrica", "$eventName $attributes")
    }

    @JvmStatic
    fun requestAppMetricaDeviceID(listener: AppMetricaDeviceIDListener) {
        val prefs = context?.getSharedPreferences("appmetrica", Context.MODE_PRIVATE)
            ?: return listener.onError(AppMetricaDeviceIDListener.Reason.UNKNOWN)
        val id = prefs.getString("device_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }
        listener.onLoaded(id)
    }
}
