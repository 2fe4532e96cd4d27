/*
 * Shared helpers: debug logging tagged with the current thread, a short toast, and a coroutine
 * timer that runs an action on the main thread.
 */
package com.galnera.findthedifferences

import android.content.Context
import android.util.Log
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun log(str: String) {
    Log.d(LOG_TAG, "$str, curr thread = ${Thread.currentThread()}")
}

const val LOG_TAG = "findthediff123"


fun Context.toast(str:String) {
    Toast.makeText(this, str, Toast.LENGTH_SHORT).show()
}

fun startCoroutineTimer(
    delayMillis: Long = 0,
    repeatMillis: Long = 0,
    action: () -> Unit
): Job = GlobalScope.launch {
    delay(delayMillis)

    // With repeatMillis of zero or less, the action runs once after delayMillis; otherwise it
    // repeats until the returned Job is cancelled.
    if (repeatMillis > 0) {
        while (true) {
            // GlobalScope launches off the main thread, so the action is switched to Main here.
            withContext(Dispatchers.Main) {
                action()
            }

            delay(repeatMillis)
        }
    } else {
        withContext(Dispatchers.Main) {
            action()
        }
    }
}
