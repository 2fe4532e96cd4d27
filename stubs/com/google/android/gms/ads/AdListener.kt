// Stand-in for Google Mobile Ads' AdListener (see MobileAds.kt).
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdLoaded() {}

    open fun onAdFailedToLoad(errorCode: Int) {}

    open fun onAdOpened() {}

    open fun onAdClosed() {}
}
