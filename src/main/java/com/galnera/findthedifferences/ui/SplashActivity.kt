/*
 * Shows a full-screen splash, then opens the menu. With ads disabled it waits 1000 ms. Otherwise
 * it shows the splash interstitial as soon as it is ready and moves on when the ad closes, fails,
 * or has not appeared within 6000 ms. The adShown flag, shared by the ad callbacks and the
 * timeout, stops the ad from showing twice and keeps the timeout or a failure from moving on
 * again. The back key is swallowed, so the user cannot leave the splash early.
 */
package com.galnera.findthedifferences.ui

import android.os.Bundle
import android.view.KeyEvent
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView

import com.galnera.findthedifferences.R
import com.galnera.findthedifferences.data.AdsManager

class SplashActivity : BaseActivity() {

    /**
     * Set once an ad is shown or a failure has moved on; after that, onLoaded, onFailed and the
     * timeout all do nothing.
     */
    private var adShown = false
    private val waitingTime: Long = 6000
    private val waitingTimeAdsDisabled: Long = 1000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A window feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_splash)
        init()
    }

    private fun init() {
        if (!AdsManager.isAdEnabled()) {
            findViewById<ImageView>(R.id.logo).postDelayed({ next() }, waitingTimeAdsDisabled)
            return
        }
        // The listener is installed before the readiness check, so an ad that finishes loading
        // later still gets shown.
        AdsManager.listener = object : AdsManager.InterLoadingListener() {

            override fun onLoaded() {
                if (!adShown && AdsManager.isInterReady(AdsManager.InterAdsType.SPLASH)) {
                    adShown = true
                    AdsManager.showInter(AdsManager.InterAdsType.SPLASH)
                }
            }

            override fun onFailed() {
                if (!adShown) {
                    adShown = true
                    next()
                }
            }

            // Does not check adShown: closing the ad is always the point to move on.
            override fun onClosed() {
                next()
            }
        }
        if (AdsManager.isInterReady(AdsManager.InterAdsType.SPLASH)) {
            adShown = true
            AdsManager.showInter(AdsManager.InterAdsType.SPLASH)
        } else {
            // If an ad is already showing when the 6000 ms runs out, adShown is true and this does
            // nothing, leaving onClosed to move on.
            findViewById<ImageView>(R.id.logo).postDelayed({
                if (!adShown) {
                    next()
                }
            }, waitingTime)
        }
    }

    private fun next() {
        // Removes this activity's listener before leaving.
        AdsManager.listener = null
        MenuActivity.launch(this)
        // The splash closes 1000 ms after the menu is launched, not at once.
        findViewById<ImageView>(R.id.logo).postDelayed({ finish() }, 1000)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
