/*
 * Loads and shows AdMob interstitial and rewarded ads from one process-wide singleton. On first
 * access, the init block initializes MobileAds, gives the splash and game-play interstitials the
 * same listener logic, starts loading the splash ad and preloads the rewarded ad. When the splash
 * ad loads, or finally fails, the game-play ad is requested, and closing the game-play ad reloads
 * it. No-fill errors are retried up to MAX_REQUESTS_IF_NO_FILL times per ad, and other errors end
 * the attempt. Callers watch progress through the single listener and rewardedListener slots, so
 * assigning one replaces the earlier observer.
 */
package com.galnera.findthedifferences.data

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.galnera.findthedifferences.FindTheDifferenceApplication
import com.galnera.findthedifferences.ui.BaseActivity

object AdsManager {

    enum class InterAdsType { SPLASH, GAME_PLAY }

    const val ADS_BANNER = "YOUR_BANNER_AD_UNIT_ID"
    private const val ADS_SPLASH = "YOUR_SPLASH_AD_UNIT_ID"
    private const val ADS_GAME_PLAY = "YOUR_GAME_PLAY_AD_UNIT_ID"
    private const val ADS_REWARD_TIP = "YOUR_REWARD_TIP_AD_UNIT_ID"

    // only slots 0 (splash) and 4 (game play) are used
    private val requestCounters = arrayOf(0, 0, 0, 0, 0, 0)
    private const val IS_TEST_ADS = true

    private lateinit var interSplash: InterstitialAd
    private lateinit var interGamePlay: InterstitialAd
    private lateinit var rewardedAd: RewardedAd

    fun isAdEnabled(): Boolean {
        // Ads are enabled once SOLVED_RIDDLES_BEFORE_ADS riddles are solved; with 0, from the start.
        return SettingsPreferences.solvedRiddles!! >= SOLVED_RIDDLES_BEFORE_ADS
    }

    /**
     * Each ad is created and given its unit id before initAd or preloadRewarded uses it, because
     * those read the lateinit fields. Reading one before assignment would throw.
     */
    init {
        MobileAds.initialize(FindTheDifferenceApplication.context) {}

        interSplash = InterstitialAd(FindTheDifferenceApplication.context)
        interSplash.adUnitId = ADS_SPLASH
        initAd(InterAdsType.SPLASH, true)

        // preload game play inter after splash onAdLoaded

        interGamePlay = InterstitialAd(FindTheDifferenceApplication.context)
        interGamePlay.adUnitId = ADS_GAME_PLAY
        initAd(InterAdsType.GAME_PLAY)

        rewardedAd = RewardedAd(FindTheDifferenceApplication.context, ADS_REWARD_TIP)
        preloadRewarded()
    }

    private const val SOLVED_RIDDLES_BEFORE_ADS = 0

    /**
     * Guards against overlapping rewarded loads. It is cleared when a load succeeds, when no-fill
     * retries run out, and on any other error.
     */
    private var isRewardedLoading = false
    private var requestCounterRewarded = 0
    private const val MAX_REQUESTS_IF_NO_FILL = 3

    open class RewardedLoadingListener {
        open fun onLoaded() {}
        open fun onReward() {}
    }

    var rewardedListener: RewardedLoadingListener? = null

    /**
     * Does nothing while a load is running or an ad is already loaded. Otherwise it swaps in a
     * fresh RewardedAd built on the application context and resets the retry count to 0.
     */
    fun preloadRewarded() {
        if (!isRewardedLoading && !rewardedAd.isLoaded) {
            rewardedAd = RewardedAd(FindTheDifferenceApplication.context, ADS_REWARD_TIP)
            isRewardedLoading = true
            requestCounterRewarded = 0

            val callback = object : RewardedAdLoadCallback() {
                override fun onRewardedAdLoaded() {
                    isRewardedLoading = false
                    rewardedListener?.onLoaded()
                }

                override fun onRewardedAdFailedToLoad(errorCode: Int) {
                    when (errorCode) {
                        AdRequest.ERROR_CODE_NO_FILL -> {
                            if (requestCounterRewarded < MAX_REQUESTS_IF_NO_FILL) {
                                // The retry reuses this same callback. With a limit of 3, the
                                // counter goes 0→1→2→3, so there are up to three retries after the
                                // first request.
                                requestCounterRewarded++
                                rewardedAd.loadAd(AdRequest.Builder().build(), this)
                            } else {
                                isRewardedLoading = false
                            }
                        }
                        else -> isRewardedLoading = false
                    }
                }
            }

            rewardedAd.loadAd(AdRequest.Builder().build(), callback)
        }
    }

    fun isRewardedReady(): Boolean {
        return rewardedAd.isLoaded
    }

    open class InterLoadingListener {
        open fun onLoaded() {}
        open fun onFailed() {}
        open fun onClosed() {}
    }

    var listener: InterLoadingListener? = null

    /**
     * Does nothing, and starts no load, when no rewarded ad is loaded. The reward reaches
     * rewardedListener.onReward, which is separate from closing.
     */
    fun showRewarded(activity: BaseActivity) {
        if (isRewardedReady()) {
            val callback = object : RewardedAdCallback() {
                override fun onRewardedAdOpened() {
                    MetricsHelper.rewardedShown(FindTheDifferenceApplication.context)
                }

                override fun onRewardedAdClosed() {
                    // The new instance is not loaded, so preloadRewarded passes its check,
                    // replaces it with an application-context instance and loads that one.
                    rewardedAd = RewardedAd(activity, ADS_REWARD_TIP)
                    preloadRewarded()
                }

                override fun onUserEarnedReward(reward: RewardItem) {
                    rewardedListener?.onReward()
                }

                override fun onRewardedAdFailedToShow(errorCode: Int) {}
            }
            rewardedAd.show(activity, callback)
        }
    }

    /**
     * Every explicit preload resets the no-fill counter, so each one gets a full retry budget. The
     * call is ignored while that ad is already loading.
     */
    fun preloadInter(type: InterAdsType) {
        val ad = getAdsByType(type)
        if (!ad.isLoading) {
            resetRequestCountForAds(type)
            ad.loadAd(AdRequest.Builder().build())
        }
    }

    /**
     * Only interstitials are gated by isAdEnabled; the rewarded methods are not. If the ad is not
     * loaded yet, a load is started, so a later call can show it.
     */
    fun showInter(type: InterAdsType) {
        if (!isAdEnabled()) return
        val ads = getAdsByType(type)
        if (ads.isLoaded) {
            ads.show()
            MetricsHelper.interShown(FindTheDifferenceApplication.context)
        } else {
            if (!ads.isLoading) {
                preloadInter(type)
            }
        }
    }

    fun isInterReady(type: InterAdsType) = getAdsByType(type).isLoaded

    private fun getAdsByType(type: InterAdsType): InterstitialAd {
        return when (type) {
            InterAdsType.SPLASH -> interSplash
            InterAdsType.GAME_PLAY -> interGamePlay
        }
    }

    fun getRequestCountForAds(type: InterAdsType): Int =
        when (type) {
            InterAdsType.SPLASH -> requestCounters[0]
            InterAdsType.GAME_PLAY -> requestCounters[4]
        }


    fun incRequestCountForAds(type: InterAdsType) {
        when (type) {
            InterAdsType.SPLASH -> requestCounters[0]++
            InterAdsType.GAME_PLAY -> requestCounters[4]++
        }
    }

    private fun resetRequestCountForAds(type: InterAdsType) {
        when (type) {
            InterAdsType.SPLASH -> requestCounters[0] = 0
            InterAdsType.GAME_PLAY -> requestCounters[4] = 0
        }
    }

    private fun initAd(type: InterAdsType, preload: Boolean = false) {
        val ads = getAdsByType(type)

        ads.adListener = object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                when (errorCode) {
                    AdRequest.ERROR_CODE_NO_FILL -> {
                        // loadAd is issued before the increment. Starting from 0, the counts 0, 1
                        // and 2 each trigger a retry, and at 3 the ad reports failure.
                        if (getRequestCountForAds(type) < MAX_REQUESTS_IF_NO_FILL) {
                            ads.loadAd(AdRequest.Builder().build())
                            incRequestCountForAds(type)
                        } else {
                            listener?.onFailed()
                            // The game-play ad is requested after the splash ad's final failure as
                            // well as after it loads, so game play gets an ad either way.
                            if (ads == interSplash) {
                                preloadInter(InterAdsType.GAME_PLAY)
                            }
                        }
                    }
                    // Network and other errors are not retried; only no-fill is.
                    else -> {
                        // The same listener serves both ad types, so onFailed, onLoaded and
                        // onClosed do not say which ad caused them.
                        listener?.onFailed()
                    }
                }
            }

            override fun onAdLoaded() {
                listener?.onLoaded()

                if (ads == interSplash) {
                    preloadInter(InterAdsType.GAME_PLAY)
                }
            }

            override fun onAdClosed() {
                // Only the game-play ad reloads itself after closing, with a fresh retry count.
                // The splash ad loads again only if preloadInter is called for it.
                if (ads != interSplash) {
                    resetRequestCountForAds(type)
                    ads.loadAd(AdRequest.Builder().build())
                }
                listener?.onClosed()
            }
        }
        // Only the splash ad is loaded from init. The game-play ad waits for the splash outcome.
        if (preload) {
            ads.loadAd(AdRequest.Builder().build())
        }
    }
}
