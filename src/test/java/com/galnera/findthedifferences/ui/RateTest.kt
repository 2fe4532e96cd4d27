/*
 * Robolectric tests for the rate-the-app dialog that the riddle screen shows after enough solves.
 * Each test starts from freshApp() and sets the solve count in SettingsPreferences directly, so
 * the next solve lands on a count where the dialog is due. The tests press Yes, No and Back and
 * set the rating bar. They then check which activity started, the stored dismissal flag, and the
 * event names that the Yandex Metrica stub writes to the log.
 */
package com.galnera.findthedifferences.ui

import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.widget.RatingBar
import com.galnera.findthedifferences.R
import com.galnera.findthedifferences.app
import com.galnera.findthedifferences.data.SettingsPreferences
import com.galnera.findthedifferences.freshApp
import com.galnera.findthedifferences.openRiddle
import com.galnera.findthedifferences.solve
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class RateTest {

    /**
     * Yes is expected to open this store page in a browser when no market app is installed.
     */
    private val webPage = "https://play.google.com/store/apps/details?id=com.galnera.findthedifferences"

    @Before
    fun setUp() = freshApp()

    private fun solve(riddle: Int): GameActivity = openRiddle(riddle).apply { solve(riddle) }

    /**
     * The Yandex Metrica stub logs each reported event name as the message under this tag. An
     * exact match on a message therefore means that event was reported.
     */
    private fun reported(event: String) = ShadowLog.getLogsForTag("YandexMetrica").any { it.msg == event }

    /** The 3rd solve shows the dialog; Yes with five stars opens the store's web page without a market app. */
    @Test
    fun rateDialogAfterTheThirdSolve() {
        // With two solves already counted, solving riddle 0 makes the third solve.
        SettingsPreferences.solvedRiddles = 2
        solve(0)
        assertTrue(reported("LvlOpen1") && reported("LvlComplete3"))
        // With this on, Robolectric throws ActivityNotFoundException for an intent nothing
        // resolves. Only the browser registered next lets the web page start.
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(webPage)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        val dialog = ShadowDialog.getLatestDialog()
        // The rating bar is left untouched, so the dialog's own default rating is what gives
        // "RateApp5.0".
        dialog.findViewById<View>(R.id.yes).performClick()
        assertEquals(webPage, shadowOf(app).nextStartedActivity.dataString)
        assertFalse(dialog.isShowing)
        assertTrue(reported("RateApp5.0"))
    }

    /** Fewer than four stars open no store; No and Back mark it dismissed, and then the 9th solve asks again. */
    @Test
    fun rateDialogAnswers() {
        val game = solve(0)
        // A single solve on a fresh app shows no dialog.
        assertNull(ShadowDialog.getLatestDialog())
        // Calls showRateAppDialog directly, so the dialog appears regardless of the solve count.
        fun dialog(): Dialog {
            game.showRateAppDialog()
            return ShadowDialog.getLatestDialog()
        }
        dialog().apply { findViewById<RatingBar>(R.id.ratingBar).rating = 3f; findViewById<View>(R.id.yes).performClick() }
        // A null next activity means three stars started neither the store nor the web page.
        assertNull(shadowOf(app).nextStartedActivity)
        dialog().findViewById<View>(R.id.no).performClick()
        // The !! throws if No left the flag null.
        assertTrue(SettingsPreferences.dismissRateApp!! && reported("RateAppFalse"))
        // Clears the flag so that the Back key's effect is seen on its own.
        SettingsPreferences.dismissRateApp = false
        dialog().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(true, SettingsPreferences.dismissRateApp)
        // Eight counted solves make the next one the 9th, while dismissRateApp is still true from
        // the Back key.
        SettingsPreferences.solvedRiddles = 8
        // Counts every shown dialog, because getLatestDialog would still return an earlier one.
        val before = ShadowDialog.getShownDialogs().size
        solve(1)
        assertEquals(before + 1, ShadowDialog.getShownDialogs().size)
    }
}
