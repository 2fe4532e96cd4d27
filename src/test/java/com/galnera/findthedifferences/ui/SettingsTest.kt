/*
 * Robolectric tests for the settings screen and the privacy text screen it links to. Clicking a
 * row or its switch toggles a setting in SettingsPreferences at once. The background music player
 * starts and stops with the music setting, and a newly opened settings screen shows the saved
 * values. The privacy link opens TextActivity with its title and a page from the app's assets.
 */
package com.galnera.findthedifferences.ui

import android.content.Intent
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.view.View
import android.webkit.WebView
import android.widget.Switch
import android.widget.TextView
import com.galnera.findthedifferences.R
import com.galnera.findthedifferences.app
import com.galnera.findthedifferences.data.SettingsPreferences
import com.galnera.findthedifferences.freshApp
import com.galnera.findthedifferences.launch
import com.galnera.findthedifferences.launchNext
import com.galnera.findthedifferences.mediaPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Before
    fun setUp() = freshApp()

    /**
     * Each call opens a new SettingsActivity that reads whatever SettingsPreferences holds at that
     * moment.
     */
    private fun open() = launch<SettingsActivity>(Intent(app, SettingsActivity::class.java))

    private fun musicPlays() = mediaPlayer("backgroundPlayer").isPlaying

    /** Rows and switches save their settings at once, music follows, and a new screen reads them. */
    @Test
    fun switchesSaveAndTakeEffect() {
        val settings = open()
        // Clicks the music row, not its switch, which stops the background player.
        settings.findViewById<View>(R.id.music).performClick()
        assertFalse(musicPlays())
        // Vibration is toggled through its switch and sound through its row, so both click paths
        // are covered.
        settings.findViewById<Switch>(R.id.switchVibro).performClick()
        settings.findViewById<View>(R.id.sound).performClick()
        // On a fresh app, one click on each setting leaves all three off.
        assertEquals(listOf(false, false, false), listOf(
            SettingsPreferences.musicEnabled, SettingsPreferences.vibroEnabled, SettingsPreferences.soundEffectsEnabled))
        val again = open()
        // The second screen's switches show the values saved by the first screen.
        assertEquals(listOf(false, false, false), listOf(R.id.switchMusic, R.id.switchVibro, R.id.switchSound).map {
            again.findViewById<Switch>(it).isChecked
        })
        again.findViewById<Switch>(R.id.switchMusic).performClick()
        // Turning the music switch back on starts the player again.
        assertTrue(musicPlays())
        again.findViewById<View>(R.id.backArrow).performClick()
        assertTrue(again.isFinishing)
    }

    /** The underlined privacy link opens the text screen with its title and the bundled page. */
    @Test
    fun privacyLinkOpensTheTextScreen() {
        val settings = open()
        val link = settings.findViewById<TextView>(R.id.privacy)
        // Exactly one underline span covers the link's text.
        assertEquals(1, (link.text as Spanned).getSpans(0, link.length(), UnderlineSpan::class.java).size)
        link.performClick()
        // Takes the activity that the link click started.
        val text = launchNext<TextActivity>()
        assertEquals(settings.getString(R.string.privacy), text.findViewById<TextView>(R.id.titleText).text)
        val page = shadowOf(text.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        assertEquals("file:///android_asset/privacy.html", page)
        assertTrue(app.assets.open("privacy.html").reader().readText().contains("<body>"))
        // A TextActivity opened with a bare intent, unlike the one the link sends, finishes itself
        // straight away.
        assertTrue(launch<TextActivity>(Intent(app, TextActivity::class.java)).isFinishing)
    }
}
