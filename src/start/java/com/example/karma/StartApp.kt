package com.example.karma

import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import portal.PortalStub

/**
 * The start, as the host does it: runs the portal's stand-in on 127.0.0.1, points SERVER_URL at
 * it, launches MainActivity in Robolectric, waits for the portal's answer and prints the texts of
 * the visible screen. Not a test; run it with: mvn -q clean test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val portal = PortalStub.start(0)
        System.setProperty("karma.server.url", "http://127.0.0.1:${portal.address.port}")
        // A device id, as a real device has one; the app builds its MAC from it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver,
            Settings.Secure.ANDROID_ID, "4b61726d61545631")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val splash = activity.findViewById<View>(R.id.splashLayout)
        val deadline = System.currentTimeMillis() + 20_000
        while (splash.visibility == View.VISIBLE && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
        printTexts(activity.window.decorView)
        portal.stop(0)
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
