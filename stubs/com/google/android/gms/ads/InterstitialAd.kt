// Stand-in for Google Mobile Ads' interstitial (see MobileAds.kt): a filled ad opens and closes
// through its listener when shown.
package com.google.android.gms.ads

import android.content.Context

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var isLoaded = false
        private set
    var isLoading = false
        private set

    fun loadAd(request: AdRequest) {
        isLoading = true
        MobileAds.answer { filled ->
            isLoading = false
            isLoaded = filled
            if (filled) adListener?.onAdLoaded()
            else adListener?.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL)
        }
    }

    fun show() {
        if (!isLoaded) return
        isLoaded = false
        adListener?.onAdOpened()
        MobileAds.later { adListener?.onAdClosed() }
    }
}
