// Stand-in for Yandex Metrica (AppMetrica), which is not served here: writes each event to the log.
package com.yandex.metrica

import android.app.Application
import android.content.Context
import android.util.Log

object YandexMetrica {
    private const val TAG = "YandexMetrica"

    fun activate(context: Context, config: YandexMetricaConfig) {
        Log.i(TAG, "activated with key ${config.apiKey}")
    }

    fun enableActivityAutoTracking(application: Application) {
        Log.i(TAG, "activity tracking on")
    }

    fun reportEvent(eventName: String) {
        Log.i(TAG, eventName)
    }
}

class YandexMetricaConfig private constructor(val apiKey: String) {

    class Builder(private val apiKey: String) {
        fun build() = YandexMetricaConfig(apiKey)
    }

    companion object {
        fun newConfigBuilder(apiKey: String) = Builder(apiKey)
    }
}
