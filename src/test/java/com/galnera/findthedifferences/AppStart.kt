package com.galnera.findthedifferences

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The start: runs the app in its host as Android does. Robolectric creates the Application that
 * the manifest names; this launches the launcher activity from its MAIN/LAUNCHER intent, lets the
 * main looper run until the splash has moved on, then prints the activity on screen and the riddle
 * numbers that the menu lists. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        ShadowLog.stream = System.out
        hostMedia()
        val splash = launch<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        var next: Intent? = null
        while (next == null) {
            idle(100)
            next = shadowOf(app).nextStartedActivity
        }
        val screen = launch<Activity>(next)
        idle(1000)
        println("Splash finished: ${splash.isFinishing}")
        println("On screen: ${screen.javaClass.simpleName}")
        val grid = screen.findViewById<RecyclerView>(R.id.recyclerView)
        val numbers = (0 until grid.childCount).map { grid.getChildAt(it) }
            .filter { it.findViewById<TextView>(R.id.progress) != null }
            .map { it.findViewById<TextView>(R.id.number).text }
        println("Riddles listed: ${numbers.joinToString()}, then ${grid.adapter!!.itemCount - numbers.size} locked")
    }
}
