/*
 * Drives MainActivity against a MockWebServer portal and checks which not-activated screen each
 * answer to the playlists check leads to, along with the Settings and Power buttons on that
 * screen. Each answer is queued with enqueue before the action that fetches it, so answers are
 * used in order. reloadAndWait blanks the error title before clicking, so its wait can tell a new
 * answer from the title already shown.
 */
package com.example.karma

import android.view.View
import android.widget.TextView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ActivationTest {

    /**
     * Started at construction, so its url exists before launchApp needs it; each test instance
     * gets its own server, shut down after the test.
     */
    private val server = MockWebServer().apply { start() }

    @After
    fun stopServer() = server.shutdown()

    private fun MainActivity.errorTitle() = findViewById<TextView>(R.id.tvErrorTitle).text.toString()

    private fun MainActivity.reloadAndWait() {
        // Without this blanking, the title left by the previous answer would satisfy the wait at
        // once, and the next assertion would read a stale screen.
        findViewById<TextView>(R.id.tvErrorTitle).text = ""
        findViewById<View>(R.id.btnReload).performClick()
        waitUntil { shown(R.id.notActivatedLayout) && errorTitle().isNotEmpty() }
    }

    @Test
    fun portalAnswersMapToTheNotActivatedScreens() {
        // A 403 on the launch check leads to the trial-expired title.
        server.enqueue(MockResponse().setResponseCode(403))
        val app = launchApp(server.url("/").toString().trimEnd('/'))
        waitUntil { app.shown(R.id.notActivatedLayout) }
        assertEquals("Your trial period has expired", app.errorTitle())
        assertEquals("Your MAC: a1:b2:c3:d4:e5:f6", app.findViewById<TextView>(R.id.tvMacAddress).text.toString())
        // The query sends the MAC with dashes, while the screen shows it with colons.
        assertEquals("/api/playlists?mac=a1-b2-c3-d4-e5-f6", server.takeRequest().path)

        // Reload checks again.
        server.enqueue(MockResponse().setBody("""{"playlists":[]}"""))
        app.reloadAndWait()
        assertEquals("Your list is not valid", app.errorTitle())
        // Two requests in all: the launch check and this reload.
        assertEquals(2, server.requestCount)

        // A body that is not JSON gets the same invalid-list title as an empty playlists array.
        server.enqueue(MockResponse().setBody("<html>not json"))
        app.reloadAndWait()
        assertEquals("Your list is not valid", app.errorTitle())

        // A 500 maps to the trial-expired title, not to the invalid-list one.
        server.enqueue(MockResponse().setResponseCode(500))
        app.reloadAndWait()
        assertEquals("Your trial period has expired", app.errorTitle())

        // Once the server is down the request cannot connect, and the expected title is again
        // trial-expired.
        server.shutdown()
        app.reloadAndWait()
        assertEquals("Your trial period has expired", app.errorTitle())
    }

    @Test
    fun settingsWithoutPlaylistsToastsAndPowerFinishes() {
        server.enqueue(MockResponse().setResponseCode(403))
        val app = launchApp(server.url("/").toString().trimEnd('/'))
        waitUntil { app.shown(R.id.notActivatedLayout) }

        app.findViewById<View>(R.id.btnSettings).performClick()
        // Every check was refused, so no playlist exists; the test expects Settings to answer with
        // this toast.
        waitUntil { ShadowToast.getTextOfLatestToast() == "No playlists available" }

        app.findViewById<View>(R.id.btnNotActivatedPower).performClick()
        assertTrue(app.isFinishing)
    }
}
