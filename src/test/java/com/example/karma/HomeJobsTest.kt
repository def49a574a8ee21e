/*
 * Tests the Home screen and what feeds it: classifying and saving a downloaded playlist, the
 * screens for failed downloads, the one-day cache, the Home buttons, the playlist picker and the
 * settings and info dialogs. The test server refuses every /api/ call with 403, so tests reach
 * Home through loadedApp, which hands playlist 7 straight to PlaylistContentCallback, or call
 * private members through reflection.
 */
package com.example.karma

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {

    /**
     * Serves an empty EPG and refuses the portal, so every check the app makes on its own ends on
     * the not-activated screen.
     */
    private val server = testServer()

    @After
    fun stopServer() = server.shutdown()

    @Test
    fun downloadedPlaylistIsClassifiedSavedAndShownOnHome() {
        val app = loadedApp(server)

        // These values come from the header attributes written by playlistText.
        assertEquals("Current playlist: Test List", app.text(R.id.tvHomePlaylsit))
        assertEquals("⏳ Expires on: 2027-01-31", app.text(R.id.tvHomeExpiry))
        assertEquals("Your MAC: a1:b2:c3:d4:e5:f6", app.text(R.id.tvHomeMAC))
        // "Cinema 24/7" stays live although "cinema" is a movie keyword.
        assertEquals(listOf("News One", "Sport TV", "News Two", "Cinema Action"), app.liveChannels.map { it.name })
        // The "Radio FM" group is matched by the "radio fm" keyword although the case differs.
        assertEquals(listOf("Radio Zu"), app.radioChannels.map { it.name })
        // Movies and series are checked in the database: three movies from the default movies=3,
        // and one series from "Seriale Drama".
        assertEquals(3, app.channelsDb.getCountByType(7, "movie"))
        assertEquals(1, app.channelsDb.getCountByType(7, "series"))
        val meta = app.channelsDb.getMetadata(7)!!
        assertEquals(listOf("Test List", "5", "filme,cinema", "seriale", "radio fm", "${server.base()}/epg.xml"),
            listOf(meta.playlistName, meta.trialDaysLeft, meta.movieKeywords, meta.seriesKeywords, meta.radioKeywords, meta.tvgUrl))
        // The loaded playlist id is kept in the myplayer preferences.
        assertEquals(7, app.getSharedPreferences("myplayer", Context.MODE_PRIVATE).getInt("current_playlist_id", -1))
    }

    @Test
    fun failedDownloadsShowTheInvalidListOrTrialScreen() {
        val app = launchApp(server.base())
        waitUntil { app.shown(R.id.notActivatedLayout) }
        // Each case blanks the title so the wait passes only on the new answer: 403, 404 and a
        // non-M3U body give the invalid-list title, and 500 gives trial-expired.
        for ((code, body, title) in listOf(
            Triple(403, "#EXTM3U", "Your list is not valid"),
            Triple(404, "#EXTM3U", "Your list is not valid"),
            Triple(200, "<html>", "Your list is not valid"),
            Triple(500, "#EXTM3U", "Your trial period has expired"))) {
            app.findViewById<TextView>(R.id.tvErrorTitle).text = ""
            app.deliverPlaylist(7, body, code)
            waitUntil { app.text(R.id.tvErrorTitle) == title }
        }
        app.findViewById<TextView>(R.id.tvErrorTitle).text = ""
        // A network failure leads to the trial-expired title, and nothing is saved for playlist 7.
        PlaylistContentCallback(app, 0, 7).onFailure(okhttp3.OkHttpClient().newCall(
            okhttp3.Request.Builder().url(server.base()).build()), java.io.IOException("down"))
        waitUntil { app.text(R.id.tvErrorTitle) == "Your trial period has expired" }
        assertNull(app.channelsDb.getMetadata(7))
    }

    @Test
    fun cachedPlaylistLoadsFromTheDatabaseUntilItIsADayOld() {
        val app = launchApp(server.base())
        waitUntil { app.shown(R.id.notActivatedLayout) }
        // loadPlaylistContent is private, so it is called through reflection with a playlist id.
        val load = MainActivity::class.java.getDeclaredMethod("loadPlaylistContent", Int::class.java)
            .apply { isAccessible = true }
        // Saves playlist 9 with savedAt as its time, the value the cache age is measured from.
        fun save(savedAt: Long) = app.channelsDb.saveChannels(listOf(Channel(0, "Cached TV", "", "News", "http://c", "live")),
            ChannelsDatabase.M3uMeta(9, "Cached List", "2027-02-01", "3", "", "", "", "", "", savedAt, 10))

        // A minute old: loaded from the database with no download, so the request count stays at
        // the launch check.
        save(System.currentTimeMillis() - 60_000)
        load.invoke(app, 9)
        waitUntil { app.shown(R.id.homeLayout) }
        assertEquals("Current playlist: Cached List", app.text(R.id.tvHomePlaylsit))
        assertEquals(listOf("Cached TV"), app.liveChannels.map { it.name })
        assertEquals(1, server.requestCount)

        // A day old: downloaded again, and this server refuses it (403: the invalid-list screen).
        save(System.currentTimeMillis() - 24 * 3_600_000L - 1)
        load.invoke(app, 9)
        waitUntil { app.shown(R.id.notActivatedLayout) }
        assertEquals("Your list is not valid", app.text(R.id.tvErrorTitle))
        // The first recorded request is the launch check; the second must be the download of
        // playlist 9 with the MAC.
        server.takeRequest()
        assertTrue(server.takeRequest().path!!.startsWith("/api/playlist?mac=a1-b2-c3-d4-e5-f6&playlist_id=9"))
    }

    @Test
    fun homeButtons() {
        val app = loadedApp(server)
        app.click(R.id.btnHomeLanguage)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Language coming soon!" }

        // Refresh clears the cache and checks again, which the portal refuses.
        app.click(R.id.btnHomeRefresh)
        waitUntil { app.shown(R.id.notActivatedLayout) }
        assertNull(app.channelsDb.getMetadata(7))
        // Every recorded request is read and only playlists checks are counted: one at launch and
        // one after refresh.
        assertEquals(2, (1..server.requestCount).count { server.takeRequest().path!!.startsWith("/api/playlists") })

        app.click(R.id.btnHomePower)
        assertTrue(app.isFinishing)
    }

    @Test
    fun changePlaylistListsThePortalsPlaylistsAndLoadsThePick() {
        val app = loadedApp(server)
        app.click(R.id.btnMovies)
        // Playlist 7's three movies fill the grid.
        assertEquals(3, app.findViewById<android.widget.GridView>(R.id.gridChannels).adapter.count)
        app.click(R.id.btnSideHome)
        // Playlist 8 is saved with the current time, so choosing it loads from the database
        // without a download.
        app.channelsDb.saveChannels(listOf(Channel(0, "Other Movie", "", "Filme", "http://o", "movie")),
            ChannelsDatabase.M3uMeta(8, "Second List", "", "", "", "", "", "", "", System.currentTimeMillis(), 1))
        // The list the portal would give; the check itself stays refused.
        MainActivity::class.java.getDeclaredField("availablePlaylists").apply { isAccessible = true }
            .set(app, listOf(MainActivity.AvailablePlaylist(7, "Main", true), MainActivity.AvailablePlaylist(8, "Second", false)))

        app.click(R.id.btnHomeChangePlaylist)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The current playlist is marked with a check-mark prefix.
        assertEquals(listOf("✓ Main", "Second"), (0..1).map { dialog.listView.adapter.getItem(it).toString() })
        // Picks item 1, "Second".
        shadowOf(dialog).clickOnItem(1)
        waitUntil { app.shown(R.id.homeLayout) && app.currentPlaylistId == 8 }
        assertEquals("Current playlist: Second List", app.text(R.id.tvHomePlaylsit))

        // Movies now page the new playlist.
        app.click(R.id.btnMovies)
        val grid = app.findViewById<android.widget.GridView>(R.id.gridChannels)
        // Grid items are Channel objects, read through getItem.
        assertEquals("Other Movie", (grid.adapter.getItem(0) as Channel).name)
        assertEquals(1, grid.adapter.count)
    }

    @Test
    fun settingsDialogSavesItsChoicesAndAFourDigitPin() {
        val app = loadedApp(server)
        val prefs = app.getSharedPreferences("karma_settings", Context.MODE_PRIVATE)
        app.click(R.id.btnHomeSettings)
        val settings = ShadowAlertDialog.getLatestAlertDialog()
        // Each switch writes to karma_settings at once; search_category stays false because only
        // two switches were clicked.
        settings.findViewById<Switch>(R.id.switchLastChannel).performClick()
        settings.findViewById<Switch>(R.id.switchLockMac).performClick()
        assertEquals(listOf(true, false, true),
            listOf("last_channel", "search_category", "lock_mac").map { prefs.getBoolean(it, false) })

        val codec = settings.findViewById<Button>(R.id.btnMediaCodec)
        // The default label is "Player 1"; item 1 of its picker stores "Player 2".
        assertEquals("Player 1", codec.text.toString())
        codec.performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals("Player 2", prefs.getString("media_codec", null))
        settings.findViewById<Button>(R.id.btnSortCategories).performClick()
        // Item 2 of the sort picker stores "Z-A".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        assertEquals("Z-A", prefs.getString("sort_categories", null))

        // Five and three digits are refused with an error toast and nothing saved; four digits are
        // saved.
        for ((pin, saved) in listOf("12345" to null, "123" to null, "4321" to "4321")) {
            settings.findViewById<Button>(R.id.btnChangePIN).performClick()
            val pinDialog = ShadowAlertDialog.getLatestAlertDialog()
            (shadowOf(pinDialog).view as EditText).setText(pin)
            pinDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // Idling lets the toast and the save run before they are checked.
            ShadowLooper.idleMainLooper()
            assertEquals(saved, prefs.getString("pin", null))
            assertEquals(if (saved == null) "PIN-ul trebuie sa aiba 4 cifre!" else "PIN schimbat!", ShadowToast.getTextOfLatestToast())
        }

        settings.findViewById<View>(R.id.btnSettingsClose).performClick()
        assertFalse(settings.isShowing)
    }

    @Test
    fun infoDialogShowsTheAccount() {
        val app = loadedApp(server)
        app.click(R.id.btnHomeInfo)
        val info = ShadowAlertDialog.getLatestAlertDialog()
        // The trial line shows the header's days left followed by a suffix.
        assertEquals(listOf("a1:b2:c3:d4:e5:f6", "Test List", "2027-01-31", "5 zile ramase"),
            listOf(R.id.tvInfoMac, R.id.tvInfoPlaylist, R.id.tvInfoExpiry, R.id.tvInfoTrial)
                .map { info.findViewById<TextView>(it).text.toString() })
        // The close button dismisses the dialog.
        info.findViewById<View>(R.id.btnInfoClose).performClick()
        assertFalse(info.isShowing)
    }
}
