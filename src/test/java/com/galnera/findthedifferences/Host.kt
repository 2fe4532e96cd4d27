package com.galnera.findthedifferences

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.media.MediaPlayer
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.galnera.findthedifferences.data.BasePreferences
import com.galnera.findthedifferences.data.ConfigManager
import com.galnera.findthedifferences.data.MediaManager
import com.galnera.findthedifferences.data.SettingsPreferences
import com.galnera.findthedifferences.data.db.RiddleDatabase
import com.galnera.findthedifferences.ui.GameActivity
import com.galnera.findthedifferences.ui.GameView
import com.galnera.findthedifferences.ui.MenuActivity
import com.google.android.gms.ads.MobileAds
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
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
 * A device's new player, still idle, ignores start(); Robolectric's would fail. Registered in
 * robolectric.properties.
 */
@Implements(MediaPlayer::class)
class DeviceMediaPlayer : ShadowMediaPlayer() {
    @Implementation
    override fun start() {
        if (state != State.IDLE) super.start()
    }
}

/** Opens the menu and taps riddle i's thumbnail; returns the game that the menu starts. */
fun openRiddle(i: Int): GameActivity {
    val menu = launch<MenuActivity>(Intent(app, MenuActivity::class.java))
    idle(100)
    val grid = menu.findViewById<RecyclerView>(R.id.recyclerView)
    grid.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(R.id.thumbnail).performClick()
    return launchNext()
}

/** A finger's touch down and up at (x, y) of the view. */
fun tap(view: View, x: Float, y: Float) {
    val time = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
    view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
}

/** Taps the middle of difference i in the game's top picture. */
fun tapDifference(game: Activity, i: Int) {
    val gameView = game.findViewById<GameView>(R.id.gameView)
    val rect = (field(GameView::class.java, "differencesRectTop").get(gameView) as List<*>)[i] as Rect
    tap(gameView, rect.exactCenterX(), rect.exactCenterY())
}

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
