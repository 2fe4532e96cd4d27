// Stand-in for Google Mobile Ads, which is not served here: an ad service with nothing to show.
// Every load ends in no fill, answered later on the main thread, never from inside loadAd. Only a
// test's own call may set fill, after which loads end in loaded.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

object MobileAds {
    var fill = false

    fun initialize(context: Context, listener: () -> Unit) {
        later(listener)
    }

    internal fun later(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }

    /** Answers a load later with whether it filled. */
    internal fun answer(callback: (filled: Boolean) -> Unit) {
        later { callback(fill) }
    }
}
