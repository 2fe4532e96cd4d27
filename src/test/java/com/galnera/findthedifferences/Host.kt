package com.galnera.findthedifferences

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.galnera.findthedifferences.data.BasePreferences
import com.galnera.findthedifferences.data.ConfigManager
import com.galnera.findthedifferences.data.MediaManager
import com.galnera.findthedifferences.data.SettingsPreferences
import com.galnera.findthedifferences.data.db.RiddleDatabase
import com.google.android.gms.ads.MobileAds
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import java.time.Duration

/** Test helpers that run the app's activities in Robolectric the way Android starts them. */
val app get() = RuntimeEnvironment.getApplication()

/** Creates the activity that the intent names and brings it on screen. */
@Suppress("UNCHECKED_CAST")
fun <T : Activity> launch(intent: Intent): T =
    Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()

/** Launches the activity that the app asked to start last, or fails if it asked for none. */
fun <T : Activity> launchNext(): T = launch(shadowOf(app).nextStartedActivity!!)

/** Lets the main looper run for the given time of the app's clock. */
fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Robolectric decodes no media: each sound file that the app opens plays for a second. */
fun hostMedia() = ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(1000, 0) }

/**
 * The app's singletons outlive a test in Robolectric: point them at this test's preferences and
 * an empty database, and load the riddles again, as a new start of the app would.
 */
fun freshApp() {
    field(BasePreferences::class.java, "preferences")
        .set(SettingsPreferences, app.getSharedPreferences(app.packageName, 0))
    RiddleDatabase.getInstance(app).clearAllTables()
    restartApp()
    MobileAds.fill = false
    hostMedia()
    // A stopped player left by an earlier test gets its music back, as music is on by default.
    MediaManager.playBackground()
}

/** Loads the riddles from the database again, as a new start of the app does. */
fun restartApp() = field(ConfigManager::class.java, "loaded").set(null, null)

fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }
