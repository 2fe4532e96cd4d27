/*
 * Reports ad impressions, level progress and rating answers to both AppMetrica and Firebase
 * Analytics. The ad methods first raise a persisted counter in SettingsPreferences and then send
 * events named after the new count, so the third banner gives "OpenBanner3", plus a fixed-name
 * Firebase event carrying the count in a "Count" parameter. The level methods leave the counters
 * alone and read openRiddles, solvedRiddles and their Num variants, so callers must update those
 * before calling. interSplash goes to AppMetrica only.
 */
package com.galnera.findthedifferences.data

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics
import com.galnera.findthedifferences.log
import com.yandex.metrica.YandexMetrica

object MetricsHelper {

    fun bannerShown(context: Context) {
        // Incremented before reporting, so the number sent includes this impression.
        SettingsPreferences.adBannerShown = SettingsPreferences.adBannerShown!! + 1
        log("metrics banner " + SettingsPreferences.adBannerShown)
        YandexMetrica.reportEvent("OpenBanner" + SettingsPreferences.adBannerShown)

        val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        val bundle = Bundle()
        bundle.putInt("Count", SettingsPreferences.adBannerShown!!)
        firebaseAnalytics.logEvent("OpenBanner", bundle)
        // One fixed-name event for totals and one per-count event; both reuse the same bundle.
        firebaseAnalytics.logEvent("OpenBanner" + SettingsPreferences.adBannerShown, bundle)
    }

    fun interShown(context: Context) {
        // Same increment-then-report sequence as bannerShown, on the interstitial counter.
        SettingsPreferences.adInterShown = SettingsPreferences.adInterShown!! + 1
        log("metrics inter " + SettingsPreferences.adInterShown)
        YandexMetrica.reportEvent("OpenInter" + SettingsPreferences.adInterShown)

        val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        val bundle = Bundle()
        bundle.putInt("Count", SettingsPreferences.adInterShown!!)
        firebaseAnalytics.logEvent("OpenInter", bundle)
        firebaseAnalytics.logEvent("OpenInter" + SettingsPreferences.adInterShown, bundle)
    }

    fun interSplash(show: Boolean) {
        // The Boolean is appended as text, giving "interSplashtrue" or "interSplashfalse".
        YandexMetrica.reportEvent("interSplash" + show)
    }

    fun rewardedShown(context: Context) {
        // Same increment-then-report sequence, on the rewarded counter.
        SettingsPreferences.adRewardedShown = SettingsPreferences.adRewardedShown!! + 1
        log("metrics rewarded " + SettingsPreferences.adRewardedShown)
        YandexMetrica.reportEvent("OpenRewarded" + SettingsPreferences.adRewardedShown)

        val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        val bundle = Bundle()
        bundle.putInt("Count", SettingsPreferences.adRewardedShown!!)
        firebaseAnalytics.logEvent("OpenRewarded", bundle)
        firebaseAnalytics.logEvent(
            "OpenRewarded" + SettingsPreferences.adRewardedShown,
            bundle
        )
    }

    fun lvlOpen(context: Context) {
        // Reads openRiddles without changing it; a counter of 4 sends "LvlOpen4".
        YandexMetrica.reportEvent("LvlOpen" + SettingsPreferences.openRiddles)

        val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        val bundle = Bundle()
        bundle.putInt("Count", SettingsPreferences.openRiddles!!)
        firebaseAnalytics.logEvent("LvlOpen", bundle)
        firebaseAnalytics.logEvent("LvlOpen" + SettingsPreferences.openRiddles, bundle)
    }

    /**
     * The event name comes from num, while the Count parameter comes from openRiddlesNum, so the
     * two can differ.
     */
    fun lvlOpenNum(context: Context, num: Int) {
        YandexMetrica.reportEvent("LvlOpenNum$num")

        val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        val bundle = Bundle()
        bundle.putInt("Count", SettingsPreferences.openRiddlesNum!!)
        firebaseAnalytics.logEvent("LvlOpenNum$num", bundle)
    }

    fun lvlCompleteNum(context: Context, num: Int) {
        YandexMetrica.reportEvent("LvlCompleteNum$num")

        val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        val bundle = Bundle()
        // As in lvlOpenNum, the name uses num and the Count comes from solvedRiddlesNum.
        bundle.putInt("Count", SettingsPreferences.solvedRiddlesNum!!)
        firebaseAnalytics.logEvent("LvlCompleteNum$num", bundle)
    }

    fun lvlComplete(context: Context) {
        log("metrics lvl complete " + SettingsPreferences.solvedRiddles)
        YandexMetrica.reportEvent("LvlComplete" + SettingsPreferences.solvedRiddles)

        val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        val bundle = Bundle()
        bundle.putInt("Count", SettingsPreferences.solvedRiddles!!)
        firebaseAnalytics.logEvent("LvlComplete", bundle)
        firebaseAnalytics.logEvent("LvlComplete" + SettingsPreferences.solvedRiddles, bundle)
    }

    fun usersRating(rate: Float, later: Boolean, context: Context) {
        // later takes precedence and rate is then ignored; otherwise the Float is appended as
        // text, so 4.0 gives "RateApp4.0".
        val event = if (later) "RateAppFalse" else "RateApp$rate"

        log("metrics users rating $event")
        YandexMetrica.reportEvent(event)

        val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        val bundle = Bundle()
        // Count is fixed at 1 here, so each call records one answer.
        bundle.putInt("Count", 1)
        firebaseAnalytics.logEvent(event, bundle)

    }
}
