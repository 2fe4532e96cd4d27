/*
 * Lets the player switch music, vibration and sound effects on or off, and opens the privacy text.
 * Each switch starts from its value in SettingsPreferences. Tapping a switch or its row writes the
 * new value back and plays the button sound. The music switch also starts or stops background
 * music through MediaManager. The underlined privacy label opens TextActivity, passing the same
 * string as the title.
 */
package com.galnera.findthedifferences.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import com.galnera.findthedifferences.R
import com.galnera.findthedifferences.data.MediaManager
import com.galnera.findthedifferences.data.SettingsPreferences

class SettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // The `!!` throws if a preference is null. The checked states are set here, before the
        // listeners are attached further down, so restoring them does not write preferences or
        // play sounds.
        findViewById<Switch>(R.id.switchMusic).isChecked = SettingsPreferences.musicEnabled!!
        findViewById<Switch>(R.id.switchVibro).isChecked = SettingsPreferences.vibroEnabled!!
        findViewById<Switch>(R.id.switchSound).isChecked = SettingsPreferences.soundEffectsEnabled!!
        // Tapping anywhere on the row flips its switch. That fires the switch's checked-change
        // listener, so row taps and switch taps save through the same path.
        findViewById<RelativeLayout>(R.id.music).setOnClickListener {
            findViewById<Switch>(R.id.switchMusic).isChecked = !findViewById<Switch>(R.id.switchMusic).isChecked
        }
        findViewById<RelativeLayout>(R.id.vibro).setOnClickListener {
            findViewById<Switch>(R.id.switchVibro).isChecked = !findViewById<Switch>(R.id.switchVibro).isChecked
        }
        findViewById<RelativeLayout>(R.id.sound).setOnClickListener {
            findViewById<Switch>(R.id.switchSound).isChecked = !findViewById<Switch>(R.id.switchSound).isChecked
        }
        findViewById<Switch>(R.id.switchMusic).setOnCheckedChangeListener { _, isChecked ->
            SettingsPreferences.musicEnabled = isChecked
            // Music takes effect at once: turning it on starts background playback and turning it
            // off stops it, before the button sound plays.
            if (isChecked) MediaManager.playBackground() else MediaManager.stopBackground()
            MediaManager.playSound(MediaManager.SoundEffects.BUTTON)
        }
        findViewById<Switch>(R.id.switchVibro).setOnCheckedChangeListener { _, isChecked ->
            SettingsPreferences.vibroEnabled = isChecked
            MediaManager.playSound(MediaManager.SoundEffects.BUTTON)
        }
        findViewById<Switch>(R.id.switchSound).setOnCheckedChangeListener { _, isChecked ->
            SettingsPreferences.soundEffectsEnabled = isChecked
            MediaManager.playSound(MediaManager.SoundEffects.BUTTON)
        }
        val privacyText: CharSequence = getString(R.string.privacy)
        val spannableString = SpannableString(privacyText)
        // The underline covers the whole string, from index 0 to its length, with no span flags.
        spannableString.setSpan(UnderlineSpan(), 0, spannableString.length, 0)
        findViewById<TextView>(R.id.privacy).text = spannableString
        findViewById<TextView>(R.id.privacy).setOnClickListener {
            val title = getString(R.string.privacy)
            // The privacy string doubles as the title. TextActivity closes itself if it gets no
            // title.
            TextActivity.launch(this, title)
            MediaManager.playSound(MediaManager.SoundEffects.BUTTON)
        }
        findViewById<ImageView>(R.id.backArrow).setOnClickListener { finish() }
    }

    companion object {
        /**
         * Starts this screen from any Context; no extras are needed.
         */
        fun launch(context: Context) {
            val intent = Intent(context, SettingsActivity::class.java)
            context.startActivity(intent)
        }
    }
}
