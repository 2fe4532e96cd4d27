// Stand-in for Google Mobile Ads' banner view (see MobileAds.kt): an empty view.
package com.google.android.gms.ads

import android.content.Context
import android.widget.FrameLayout

class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String? = null
    var adSize: AdSize? = null
    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) {
        MobileAds.answer { filled ->
            if (filled) adListener?.onAdLoaded()
            else adListener?.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL)
        }
    }

    /** Drops the listener, so an answer that comes later reaches no closed screen. */
    fun destroy() {
        adListener = null
    }
}
