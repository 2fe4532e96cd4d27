// Stand-in for Google Mobile Ads' rewarded ad (see ../MobileAds.kt): a filled ad, when shown,
// opens, grants its reward and closes through its callback.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds

class RewardedAd(context: Context, adUnitId: String) {
    var isLoaded = false
        private set

    fun loadAd(request: AdRequest, callback: RewardedAdLoadCallback) {
        MobileAds.answer { filled ->
            isLoaded = filled
            if (filled) callback.onRewardedAdLoaded()
            else callback.onRewardedAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL)
        }
    }

    fun show(activity: Activity, callback: RewardedAdCallback) {
        if (!isLoaded) return
        isLoaded = false
        callback.onRewardedAdOpened()
        MobileAds.later {
            callback.onUserEarnedReward(RewardItem())
            callback.onRewardedAdClosed()
        }
    }
}

abstract class RewardedAdLoadCallback {
    open fun onRewardedAdLoaded() {}

    open fun onRewardedAdFailedToLoad(errorCode: Int) {}
}

abstract class RewardedAdCallback {
    open fun onRewardedAdOpened() {}

    open fun onRewardedAdClosed() {}

    abstract fun onUserEarnedReward(reward: RewardItem)

    open fun onRewardedAdFailedToShow(errorCode: Int) {}
}

/**
 * In this stub a reward carries no type or amount, unlike the library's RewardItem, whose getType
 * and getAmount report the reward.
 */
class RewardItem
