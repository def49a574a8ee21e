/*
 * Exercises the Live TV, Radio, favourites, fullscreen and EPG screens on the Home state that
 * loadedApp builds from playlistText, which has four live channels and one radio channel. Lists
 * are read by asking each adapter for its views, so only the background check needs a layout pass.
 * The server field is a var because the EPG test shuts the default one down and puts in one that
 * serves its own XMLTV.
 */
package com.example.karma

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.media3.ui.PlayerView
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ChannelScreensTest {

    /**
     * A fresh server per test instance; its /epg.xml body is empty unless replaced.
     */
    private var server = testServer()

    @After
    fun stopServer() = server.shutdown()

    private fun MainActivity.list(id: Int) = findViewById<ListView>(id)

    /**
     * getView is called with no view to recycle for every position, so labels are read even for
     * rows that would be off screen.
     */
    private fun MainActivity.categoryLabels() = list(R.id.listCategories).let { l ->
        (0 until l.adapter.count).map { (l.adapter.getView(it, null, l) as TextView).text.toString() }
    }

    private fun MainActivity.rows() = list(R.id.listChannels).let { l ->
        (0 until l.adapter.count).map { i ->
            l.adapter.getView(i, null, l).let {
                // Each row reads as "number name"; the number follows the row's place in the list
                // shown, starting at 1, so it changes with search and category (News Two is 3 in
                // Toate but 1 after searching).
                it.findViewById<TextView>(R.id.channelNumber).text.toString() + " " + it.findViewById<TextView>(R.id.channelName).text
            }
        }
    }

    /**
     * Passes no view, only the position and an id equal to it.
     */
    private fun MainActivity.clickRow(id: Int, position: Int) = list(id).performItemClick(null, position, position.toLong())

    @Test
    fun liveAndRadioListsPlaySearchAndFilter() {
        val app = loadedApp(server)
        app.click(R.id.btnLiveTV)
        // Labels are "name (count)"; Toate counts all four live channels, the categories follow in
        // name order, and the radio, movie and series groups stay out.
        assertEquals(listOf("Toate (4)", "Cinema 24/7 (1)", "Sport (1)", "Stiri (2)"), app.categoryLabels())
        assertEquals(listOf("1 News One", "2 Sport TV", "3 News Two", "4 Cinema Action"), app.rows())

        // Position 2 is News Two.
        app.clickRow(R.id.listChannels, 2)
        val url = "${server.base()}/media/News_Two"
        assertEquals("News Two", app.text(R.id.tvNowPlaying))
        assertEquals(url, app.mediaPlayer().currentMediaItem!!.localConfiguration!!.uri.toString())
        // The chosen channel's URL is stored under last_channel_live in the myplayer preferences,
        // which the later revisit uses.
        assertEquals(url, app.getSharedPreferences("myplayer", Context.MODE_PRIVATE).getString("last_channel_live", null))
        // The playing channel is painted amber.
        val list = app.list(R.id.listChannels)
        // A ListView has no child views until it is measured and laid out, so getChildAt(2) needs
        // this step.
        list.measure(0, 0); list.layout(0, 0, 600, 2000)
        list.onFocusChangeListener.onFocusChange(list, false)
        // After the focus listener is called with false, the playing row at position 2 is expected
        // to carry the amber 0xFFFFC107 background.
        assertEquals(0xFFFFC107.toInt(), (list.getChildAt(2).background as ColorDrawable).color)

        // Search ignores case: "TWO" finds only News Two.
        app.findViewById<TextView>(R.id.etSearch).text = "TWO"
        assertEquals(listOf("1 News Two"), app.rows())
        app.findViewById<TextView>(R.id.etSearch).text = ""
        // Position 3 is "Stiri (2)", per the order asserted above.
        app.clickRow(R.id.listCategories, 3)
        assertEquals("  ▶  Stiri", app.text(R.id.tvHeaderCategory))
        assertEquals(listOf("1 News One", "2 News Two"), app.rows())

        // The next visit plays the last channel again.
        app.click(R.id.btnSideHome)
        // Going Home clears the now-playing text; coming back to Live TV plays News Two again from
        // the saved URL.
        assertEquals("Niciun canal selectat", app.text(R.id.tvNowPlaying))
        app.click(R.id.btnLiveTV)
        assertEquals("News Two", app.text(R.id.tvNowPlaying))

        app.click(R.id.btnSideHome)
        app.click(R.id.btnRadios)
        // Radio lists only its own channel, and the EPG panel stays hidden there.
        assertEquals(listOf("Toate (1)", "Radio FM (1)"), app.categoryLabels())
        assertEquals(listOf("1 Radio Zu"), app.rows())
        assertFalse(app.shown(R.id.epgLayout))
    }

    @Test
    fun favouritesModeTogglesFavouritesAndTheirCategory() {
        val app = loadedApp(server)
        app.click(R.id.btnLiveTV)
        // With favourites mode on, the icon changes and a row click toggles that channel in the
        // karma_favorites set instead of playing it.
        app.click(R.id.btnSideFavorites)
        assertEquals("❤️", app.text(R.id.tvSideFavoritesIcon))
        val favourites = { app.getSharedPreferences("karma_favorites", Context.MODE_PRIVATE).getStringSet("favorites", null) }

        app.clickRow(R.id.listChannels, 1)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Adăugat la favorite" }
        // Favourites are kept as stream URLs.
        assertEquals(setOf("${server.base()}/media/Sport_TV"), favourites())
        app.clickRow(R.id.listChannels, 1)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Eliminat din favorite" }
        assertEquals(emptySet<String>(), favourites())
        // This third click adds Sport TV back and still plays nothing, which is why the favourite
        // category later holds one channel.
        app.clickRow(R.id.listChannels, 1)
        assertEquals("Niciun canal selectat", app.text(R.id.tvNowPlaying))

        app.click(R.id.btnSideFavorites)
        assertEquals("♡", app.text(R.id.tvSideFavoritesIcon))
        app.click(R.id.btnSideHome)
        app.click(R.id.btnLiveTV)
        // The favourite category is inserted right after Toate, with the number of saved
        // favourites.
        assertEquals("❤️ Favorite (1)", app.categoryLabels()[1])
        app.clickRow(R.id.listCategories, 1)
        assertEquals(listOf("1 Sport TV"), app.rows())
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-television")
    fun liveFullscreenByButtonDoubleTapAndCentreKey() {
        val app = loadedApp(server)
        // Leaving touch mode and declaring leanback make the activity run as on a TV, matching the
        // television qualifier.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        shadowOf(app.packageManager).setSystemFeature("android.software.leanback", true)
        app.click(R.id.btnLiveTV)
        // Fullscreen means every one of these views is hidden.
        val chrome = listOf(R.id.headerLayout, R.id.listCategories, R.id.channelsColumn, R.id.epgLayout)
        fun fullscreen() = chrome.none { app.shown(it) }

        app.click(R.id.btnSideFullscreen)
        assertTrue(fullscreen())
        // Back leaves fullscreen and brings back the chrome with the player.
        app.onBackPressed()
        assertTrue(chrome.all { app.shown(it) })
        assertTrue(app.shown(R.id.playerLayout))

        val playerView = app.findViewById<PlayerView>(R.id.playerView)
        // Two clicks in a row act as a double tap.
        playerView.performClick()
        playerView.performClick()
        assertTrue(fullscreen())
        app.onBackPressed()

        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)  // lays the screen out
        playerView.requestFocus()
        // With the player focused, a DPAD_CENTER key down also enters fullscreen.
        app.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        assertTrue(fullscreen())
    }

    @Test
    fun epgShowsTheCurrentAndNextProgrammesOfThePlayingChannel() {
        // Times are written in UTC with a +0000 offset; the parser applies that offset, so the
        // device's zone does not change the result.
        val xmltv = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val now = System.currentTimeMillis()
        // Programmes are placed in minutes relative to now, and they are given out of start order,
        // with one on another channel, so the checks also cover sorting and the choice of channel.
        fun programme(channel: String, from: Int, to: Int, title: String) =
            """<programme start="${xmltv.format(Date(now + from * 60_000L))}" stop="${xmltv.format(Date(now + to * 60_000L))}" """ +
                """channel="$channel"><title>$title</title><desc>About $title</desc></programme>"""
        // The default server is replaced before loadedApp, so the playlist's url-tvg points at the
        // server that serves this EPG.
        server.shutdown()
        server = testServer("<tv>" + programme("news.one", 30, 90, "Meteo") + programme("news.one", -30, 30, "Jurnal") +
            programme("news.one", 90, 150, "Film") + programme("other", -30, 30, "Elsewhere") + "</tv>")
        val app = loadedApp(server)
        app.click(R.id.btnLiveTV)

        app.clickRow(R.id.listChannels, 0)
        // The EPG comes from the server, so the test waits for it instead of reading at once.
        waitUntil { app.text(R.id.tvCurrentProgram) == "Jurnal" }
        assertEquals("About Jurnal", app.text(R.id.tvCurrentDescription))
        val hhmm = SimpleDateFormat("HH:mm", Locale.getDefault())
        // Jurnal runs from 30 minutes before now to 30 minutes after, shown as local HH:mm times.
        assertEquals(hhmm.format(Date(now - 1_800_000)) + " - " + hhmm.format(Date(now + 1_800_000)), app.text(R.id.tvCurrentTime))
        // Half of the one-hour programme has passed, so the bar reads about half; the range allows
        // for rounding and elapsed time.
        assertTrue(app.findViewById<android.widget.ProgressBar>(R.id.epgProgress).progress in 49..51)
        val next = app.findViewById<LinearLayout>(R.id.nextProgramsContainer)
        // Only programmes starting after now, in start order; Jurnal and the other channel's
        // programme are left out.
        assertEquals(listOf("Meteo", "Film"), (0 until next.childCount).map { next.getChildAt(it).findViewById<TextView>(R.id.tvNextTitle).text.toString() })

        // Sport TV has no programmes: the placeholder text shows and the next-programmes container
        // is emptied.
        app.clickRow(R.id.listChannels, 1)
        assertEquals("EPG indisponibil", app.text(R.id.tvCurrentProgram))
        assertEquals(0, next.childCount)
    }
}
