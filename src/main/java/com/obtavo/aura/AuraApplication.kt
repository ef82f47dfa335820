/*
 * Runs once at process start to set up stored preferences, debug logging, AppMetrica analytics
 * with push, and Koin dependency injection before any app component needs them.
 */
package com.obtavo.aura

import android.app.Application
import com.obtavo.aura.di.appModule
import com.obtavo.aura.di.networkModule
import com.obtavo.aura.storage.Prefs
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig
import com.yandex.metrica.push.YandexMetricaPush
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import org.koin.core.logger.Level
import timber.log.Timber

@Suppress("unused")
class AuraApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Prefs is initialised before startKoin, so objects that Koin builds can rely on it being
        // ready.
        Prefs.init(this)
        initLogger()
        initYandexAppMetric()
        initDI()
    }

    /**
     * Activates AppMetrica with the application context, turns on automatic activity tracking, and
     * starts the push module only after activation.
     */
    private fun initYandexAppMetric() {
        val config =
            YandexMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY").build()
        YandexMetrica.activate(this, config)
        YandexMetrica.enableActivityAutoTracking(this)
        YandexMetricaPush.init(this)
    }

    private fun initLogger() {
        // DebugTree is planted unconditionally, so Timber calls print to logcat in every build
        // type.
        Timber.plant(Timber.DebugTree())
    }

    private fun initDI() {
        startKoin {
            // Koin 2.2's timing at INFO and DEBUG uses a kotlin.time class that newer Kotlin changed.
            androidLogger(Level.ERROR)
            androidContext(this@AuraApplication)
            // Both modules are loaded in one call so that definitions in either can resolve
            // dependencies from the other.
            modules(listOf(appModule, networkModule))
        }
    }
}
