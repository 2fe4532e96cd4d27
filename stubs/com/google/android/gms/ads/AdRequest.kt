// Stand-in for Google Mobile Ads' AdRequest (see MobileAds.kt).
package com.google.android.gms.ads

class AdRequest private constructor() {

    class Builder {
        fun addTestDevice(deviceId: String) = this

        fun build() = AdRequest()
    }

    companion object {
        const val ERROR_CODE_NO_FILL = 3
    }
}
