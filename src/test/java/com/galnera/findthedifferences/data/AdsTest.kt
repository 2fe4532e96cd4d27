/*
 * Checks AdsManager's interstitial loading and ad counting. With MobileAds.fill off, a preload
 * retries and then reports one failure. With fill on, the banner and interstitials that are shown
 * are counted in SettingsPreferences and logged.
 */
package com.galnera.findthedifferences.data

import android.view.View
import com.galnera.findthedifferences.R
import com.galnera.findthedifferences.field
import com.galnera.findthedifferences.freshApp
import com.galnera.findthedifferences.idle
import com.galnera.findthedifferences.launchNext
import com.galnera.findthedifferences.openMenu
import com.galnera.findthedifferences.ui.GameActivity
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AdsTest {

    /**
     * freshApp resets preferences, database and riddles and sets MobileAds.fill to false, so every
     * test starts with no fill.
     */
    @Before
    fun setUp() = freshApp()

    /** A no fill is retried three times, then the listener hears of the failure once. */
    @Test
    fun interstitialRetriesThreeTimesOnNoFill() {
        var failures = 0
        // AdsManager keeps a single listener, so it is cleared again after idling to stop this
        // counter outliving the test.
        AdsManager.listener = object : AdsManager.InterLoadingListener() {
            override fun onFailed() {
                failures++
            }
        }
        AdsManager.preloadInter(AdsManager.InterAdsType.GAME_PLAY)
        idle(100)
        AdsManager.listener = null
        // Three requests go out, yet onFailed runs only once, for the final failure.
        assertEquals(3, AdsManager.getRequestCountForAds(AdsManager.InterAdsType.GAME_PLAY))
        assertEquals(1, failures)
        // No load is left pending after the last retry.
        assertFalse((field(AdsManager::class.java, "interGamePlay").get(null) as InterstitialAd).isLoading)
    }

    /** Filled, the menu's banner and a game-play interstitial from the game's menu button are counted. */
    @Test
    fun shownAdsAreCounted() {
        MobileAds.fill = true
        AdsManager.preloadInter(AdsManager.InterAdsType.GAME_PLAY)
        val menu = openMenu()
        assertEquals(1, SettingsPreferences.adBannerShown)
        GameActivity.launch(menu, 0)
        val game = launchNext<GameActivity>()
        // With a filled interstitial preloaded, the game's menu button finishes the game, counts
        // one interstitial and logs OpenInter1 under the YandexMetrica tag.
        game.findViewById<View>(R.id.menu).performClick()
        assertTrue(game.isFinishing)
        assertEquals(1, SettingsPreferences.adInterShown)
        assertTrue(ShadowLog.getLogsForTag("YandexMetrica").any { it.msg == "OpenInter1" })
    }
}
