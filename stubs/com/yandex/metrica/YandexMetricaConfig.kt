// Stand-in for AppMetrica's YandexMetricaConfig (see YandexMetrica.kt): the key is kept, not checked.
package com.yandex.metrica

class YandexMetricaConfig private constructor(val apiKey: String) {

    class Builder internal constructor(private val apiKey: String) {
        fun build() = YandexMetricaConfig(apiKey)
    }

    companion object {
        @JvmStatic
        fun newConfigBuilder(apiKey: String) = Builder(apiKey)
    }
}
