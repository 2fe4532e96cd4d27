package com.galnera.findthedifferences

import android.app.Activity
import android.content.Intent
import android.graphics.PointF
import android.graphics.Rect
import android.media.MediaPlayer
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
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

/** MediaManager's player of the given name: backgroundPlayer or soundPlayer. */
fun mediaPlayer(name: String) = field(MediaManager::class.java, name).get(null) as MediaPlayer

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

fun openMenu(): MenuActivity = launch<MenuActivity>(Intent(app, MenuActivity::class.java)).also { idle(100) }

/** The menu grid's item at a position. */
fun MenuActivity.item(position: Int): View =
    findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(position)!!.itemView

fun MenuActivity.clickRiddle(index: Int) = item(index).findViewById<View>(R.id.thumbnail).performClick()

/** Opens the menu and taps riddle index's thumbnail; returns the game that the menu starts. */
fun openRiddle(index: Int): GameActivity {
    openMenu().clickRiddle(index)
    return launchNext<GameActivity>().also { idle(100) }
}

fun GameActivity.click(id: Int) = findViewById<View>(id).performClick().also { idle(100) }

fun GameActivity.visibility(id: Int) = findViewById<View>(id).visibility

fun GameActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

val GameActivity.gameView: GameView get() = findViewById(R.id.gameView)

fun GameActivity.panel(bottom: Boolean) = field(GameView::class.java, if (bottom) "botRect" else "topRect").get(gameView) as Rect

/** Where point (x, y) of a riddle's 1080x885 picture stands on screen, zoomed from (left, top). */
fun GameActivity.spot(x: Int, y: Int, bottom: Boolean = false, zoom: Float = 1f, left: Float = 0f, top: Float = 0f): PointF {
    val panel = panel(bottom)
    val scale = panel.width() / 1080f
    return PointF(panel.left + (x * scale - left) * zoom, panel.top + (y * scale - top) * zoom)
}

fun GameActivity.touch(action: Int, vararg points: PointF) {
    val time = SystemClock.uptimeMillis()
    val properties = Array(points.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
    val coords = Array(points.size) { MotionEvent.PointerCoords().apply { x = points[it].x; y = points[it].y; pressure = 1f; size = 1f } }
    gameView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, points.size, properties, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0))
    idle(20)
}

fun GameActivity.tap(point: PointF) {
    touch(MotionEvent.ACTION_DOWN, point)
    touch(MotionEvent.ACTION_UP, point)
    idle(100)
}

/** Taps point (x, y) of the top or bottom picture. */
fun GameActivity.tap(x: Int, y: Int, bottom: Boolean = false) = tap(spot(x, y, bottom))

fun GameActivity.solve(riddle: Int) = ConfigManager.riddles[riddle].differences.filter { !it.found }.forEach { tap(it.x, it.y) }

/** Spreads two fingers from a point, by default the top picture's centre: a pinch to 2x. */
fun GameActivity.pinch(centre: PointF = PointF(panel(false).exactCenterX(), panel(false).exactCenterY())) {
    fun fingers(span: Float) = arrayOf(PointF(centre.x - span / 2, centre.y), PointF(centre.x + span / 2, centre.y))
    touch(MotionEvent.ACTION_DOWN, fingers(200f)[0])
    touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), *fingers(200f))
    for (span in listOf(700f, 1000f, 1500f, 2100f)) touch(MotionEvent.ACTION_MOVE, *fingers(span))
    touch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), *fingers(2100f))
    touch(MotionEvent.ACTION_UP, fingers(2100f)[0])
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
