/*
 * Shared base for the app's screens that records whether the activity is in the foreground,
 * forwards resume and pause to MediaManager, and offers three dialogs built the same way:
 * transparent window, no title, custom layout, back key closes. The restart dialog relaunches
 * GameActivity for the given riddle, either after calling restart() on it or with true passed to
 * launch. The rate dialog reports the chosen rating to MetricsHelper, may open the store listing
 * and stores in SettingsPreferences whether the prompt was dismissed.
 */
package com.galnera.findthedifferences.ui

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.content.DialogInterface
import android.graphics.PorterDuff
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.view.KeyEvent
import android.view.Window
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galnera.findthedifferences.R
import com.galnera.findthedifferences.data.MediaManager
import com.galnera.findthedifferences.data.MetricsHelper
import com.galnera.findthedifferences.data.Riddle
import com.galnera.findthedifferences.data.SettingsPreferences

@SuppressLint("Registered")
open class BaseActivity : AppCompatActivity() {

    /**
     * Starts true and is then set by onResume and onPause, so subclasses can check whether the
     * screen is currently shown.
     */
    protected var isActivityVisible = true

    fun showRestartDialog(riddle: Riddle) {
        val dialog = Dialog(this)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // requestWindowFeature must come before setContentView, otherwise Dialog throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.restart_dialog)
        val yesButton = dialog.findViewById<TextView>(R.id.yes)
        val noButton = dialog.findViewById<TextView>(R.id.no)

        // restart() runs before launch, so the relaunch happens after the riddle's restart call
        // has completed.
        yesButton.setOnClickListener {
            riddle.restart()
            GameActivity.launch(this, riddle.id)
            dialog.dismiss()
        }
        noButton.setOnClickListener {
            // Leaves the riddle as it is and passes true as launch's third argument.
            GameActivity.launch(this, riddle.id, true)
            dialog.dismiss()
        }
        // The listener returns true for every key, so it consumes all key events, and only the
        // back key closes the dialog.
        dialog.setOnKeyListener { _: DialogInterface, keyCode: Int, _: KeyEvent ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dialog.dismiss()
            }
            true
        }
        // In Android's Dialog, passing true here also turns cancelable back on, so tapping outside
        // closes the dialog without running either button.
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
    }

    fun showComingSoonDialog() {
        val dialog = Dialog(this)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.coming_soon_dialog)
        val yesButton = dialog.findViewById<TextView>(R.id.yes)

        yesButton.setOnClickListener {
            dialog.dismiss()
        }
        dialog.setOnKeyListener { _: DialogInterface, keyCode: Int, _: KeyEvent ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dialog.dismiss()
            }
            true
        }
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
    }

    fun showRateAppDialog() {
        val dialog = Dialog(this)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.rate_app_dialog)
        val yesButton = dialog.findViewById<TextView>(R.id.yes)
        val noButton = dialog.findViewById<TextView>(R.id.no)
        val ratingBar = dialog.findViewById<RatingBar>(R.id.ratingBar)
        // The bar opens at five stars, so pressing yes without touching it submits a rating of 5.
        ratingBar.rating = 5f
        // Layers 1 and 2 of the progress LayerDrawable are tinted with the accent color; if the
        // drawable is not layered that way, the exception is swallowed and the stars keep their
        // default look.
        try {
            val drawable: LayerDrawable = ratingBar.progressDrawable as LayerDrawable
            val color = resources.getColor(R.color.colorAccent)
            drawable.getDrawable(2).setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            drawable.getDrawable(1).setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        } catch (e: Exception) {
            // just don't fill the stars
        }
        yesButton.setOnClickListener {
            MetricsHelper.usersRating(ratingBar.rating, false, this)
            // Only ratings of 4 or more lead to the store, so 4.5 opens the listing while 3.5 is
            // only reported.
            if (ratingBar.rating >= 4) {
                val appPackageName = packageName
                try {
                    // The market scheme needs a store app to handle it; without one,
                    // ActivityNotFoundException falls through to the web listing.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
                } catch (anfe: android.content.ActivityNotFoundException) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
                }
            }
            // Yes records false, while no and back both record true, so dismissRateApp tells a
            // submitted rating apart from a refusal.
            SettingsPreferences.dismissRateApp = false
            dialog.dismiss()
        }
        noButton.setOnClickListener {
            // A refusal is reported as rating 0 with the dismissed flag set to true.
            MetricsHelper.usersRating(0f, true, this)
            SettingsPreferences.dismissRateApp = true
            dialog.dismiss()
        }
        dialog.setOnKeyListener { _: DialogInterface, keyCode: Int, _: KeyEvent ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Back counts as a refusal for the stored flag but sends nothing to MetricsHelper.
                SettingsPreferences.dismissRateApp = true
                dialog.dismiss()
            }
            true
        }
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
    }


    override fun onResume() {
        super.onResume()
        isActivityVisible = true
        // Each resume and pause is forwarded to MediaManager, so audio follows whichever activity
        // is in the foreground.
        MediaManager.onActivityResume()
    }

    override fun onPause() {
        super.onPause()
        isActivityVisible = false
        MediaManager.onActivityPause()
    }
}
