// Stand-in for Google Mobile Ads' AdSize (see MobileAds.kt): a banner as wide as asked, 50 dp high.
package com.google.android.gms.ads

import android.content.Context

class AdSize(val width: Int, val height: Int) {
    companion object {
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) =
            AdSize(width, 50)
    }
}
