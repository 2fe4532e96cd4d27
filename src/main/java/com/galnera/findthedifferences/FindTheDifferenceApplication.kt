/*
 * Application subclass that, once created, stores itself in a companion-level context for app-wide
 * access and then activates AppMetrica analytics with automatic activity tracking.
 */
package com.galnera.findthedifferences

import android.content.Context
import androidx.multidex.MultiDexApplication
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig

class FindTheDifferenceApplication : MultiDexApplication() {

    companion object {
        /**
         * Assigned in onCreate; reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var context: Context
    }

    override fun onCreate() {
        super.onCreate()
        context = this
        initAppMetrica()
    }

    fun initAppMetrica() {
        val config = YandexMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY").build()
        YandexMetrica.activate(applicationContext, config)
        YandexMetrica.enableActivityAutoTracking(this)
    }
}
