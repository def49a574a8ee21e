package com.example.karma

import android.provider.Settings
import android.view.View
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** Launches MainActivity as the host does, its portal pointed at [serverUrl] (a test server). */
fun launchApp(serverUrl: String): MainActivity {
    System.setProperty("karma.server.url", serverUrl)
    Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver,
        Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** Runs the main looper until [done] holds, while the app's worker threads go on. */
fun waitUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (System.currentTimeMillis() < deadline) {
        ShadowLooper.idleMainLooper()
        if (done()) return
        Thread.sleep(20)
    }
    assertTrue("timed out", done())
}

fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
