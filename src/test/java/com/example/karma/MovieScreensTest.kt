/*
 * Robolectric tests that drive the movie section of MainActivity against a per-test server: the
 * poster grid with category, search and favourite filters, the movie detail screen and its
 * buttons, the fullscreen controls, and the back-button chain. Small extensions on MainActivity
 * reach the category list and poster grid. openMovie clicks a poster and then waits for playback,
 * so every later assertion sees a player that is already running. Each test starts from
 * loadedApp(server), and the server is shut down after each test.
 */
package com.example.karma

import android.content.Context
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MovieScreensTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own server, and stopServer
     * shuts it down afterwards.
     */
    private val server = testServer()

    @After
    fun stopServer() = server.shutdown()

    private fun MainActivity.grid() = findViewById<GridView>(R.id.gridChannels)

    /**
     * Reads the names through the grid's adapter, so the result reflects whatever category, search
     * and favourite filter is active.
     */
    private fun MainActivity.names() = (0 until grid().adapter.count).map { (grid().adapter.getItem(it) as Channel).name }

    private fun MainActivity.chooseCategory(position: Int) =
        findViewById<ListView>(R.id.listCategories).performItemClick(null, position, position.toLong())

    private fun MainActivity.openMovie(position: Int) {
        grid().performItemClick(null, position, position.toLong())
        // Opening a poster starts playback asynchronously, so this waits for isPlaying before any
        // caller checks the player's state.
        waitUntil { mediaPlayer().isPlaying }
    }

    /** Home, Movies, then the detail screen of the movie at [position], playing. */
    private fun movieDetail(position: Int) = loadedApp(server).apply {
        click(R.id.btnMovies)
        openMovie(position)
    }

    @Test
    fun postersPageFromTheDatabaseWithFiltersAndFavourites() {
        // The 250 movies split evenly into two categories of 125, and "Toate" counts all of them.
        val app = loadedApp(server, playlistText(server.base(), movies = 250))
        app.click(R.id.btnMovies)
        val categories = app.findViewById<ListView>(R.id.listCategories)
        assertEquals(listOf("Toate (250)", "Filme Actiune (125)", "Filme Comedie (125)"),
            (0 until categories.adapter.count).map { (categories.adapter.getView(it, null, categories) as TextView).text.toString() })
        assertEquals(250, app.grid().adapter.count)
        assertEquals("Movie 249", (app.grid().adapter.getItem(249) as Channel).name)
        val poster = app.grid().adapter.getView(0, null, app.grid())
        assertEquals("Movie 0", poster.findViewById<TextView>(R.id.posterTitle).text.toString())

        // Category 2 ends with Movie 249 at index 124, so it holds the odd-numbered movies 1, 3,
        // …, 249.
        app.chooseCategory(2)
        assertEquals(125, app.grid().adapter.count)
        assertEquals("Movie 249", (app.grid().adapter.getItem(124) as Channel).name)
        // The lower-case query still matches, and within the odd movies "movie 24" picks out 241
        // to 249, five names.
        app.findViewById<TextView>(R.id.etSearch).text = "movie 24"
        assertEquals(listOf("Movie 241", "Movie 243", "Movie 245", "Movie 247", "Movie 249"), app.names())

        app.findViewById<TextView>(R.id.etSearch).text = ""
        // With search cleared and favourites mode on, position 3 of the odd list is Movie 7.
        // Tapping it must not open the detail screen, and afterwards category 1 lists only Movie
        // 7.
        app.click(R.id.btnSideFavorites)
        app.grid().performItemClick(null, 3, 3)
        assertFalse(app.shown(R.id.movieDetailLayout))
        app.click(R.id.btnSideHome)
        app.click(R.id.btnMovies)
        app.chooseCategory(1)
        assertEquals(listOf("Movie 7"), app.names())

        app.chooseCategory(0)
        app.openMovie(1)
        assertTrue(app.shown(R.id.movieDetailLayout))
        // A poster opens the in-section detail screen, not the separate full player.
        assertFalse(app.shown(R.id.playerLayout))
    }

    @Test
    fun movieDetailPlaysAndItsButtonsWork() {
        val app = movieDetail(2)
        assertEquals(listOf("Movie 2", "Current playlist: Test List", "Expires on: 2027-01-31", "5 Days"),
            listOf(R.id.tvDetailTitle, R.id.tvDetailHeaderPlaylist, R.id.tvDetailHeaderExpiry, R.id.tvDetailHeaderTrial).map { app.text(it) })
        assertTrue(app.findViewById<ImageView>(R.id.imgDetailPoster).drawable != null)
        val player = app.mediaPlayer()
        assertSame(player, app.findViewById<PlayerView>(R.id.detailPlayerView).player)
        // Only the detail PlayerView holds the player, so the same player is never attached to two
        // views at once.
        assertNull(app.findViewById<PlayerView>(R.id.playerView).player)
        assertEquals("${server.base()}/media/Movie_2", player.currentMediaItem!!.localConfiguration!!.uri.toString())

        app.click(R.id.btnDetailPlayPause)
        assertFalse(player.isPlaying)
        assertEquals("▶", app.text(R.id.tvDetailPlayPauseIcon))
        assertEquals("Play", app.text(R.id.tvDetailButtonTooltip))
        app.click(R.id.btnDetailPlayPause)
        assertTrue(player.isPlaying)
        assertEquals("⏸", app.text(R.id.tvDetailPlayPauseIcon))
        // Seeking to 9 s first makes the replay check meaningful: the position must drop back to 0
        // and playback must resume.
        player.seekTo(9_000)
        app.click(R.id.btnDetailReplay)
        assertEquals(0, player.currentPosition)
        assertTrue(player.playWhenReady)

        app.click(R.id.btnDetailFavorite)
        assertEquals("❤️", app.text(R.id.tvDetailFavoriteIcon))
        assertEquals("Elimina favorite", app.text(R.id.tvDetailButtonTooltip))
        // Favourites are stored by the movie's media URL, not by its title.
        assertEquals(setOf("${server.base()}/media/Movie_2"),
            app.getSharedPreferences("karma_favorites", Context.MODE_PRIVATE).getStringSet("favorites", null))
        app.click(R.id.btnDetailFavorite)
        assertEquals("♡", app.text(R.id.tvDetailFavoriteIcon))

        // The focus listener is called directly so that the tooltip text can be checked without
        // real focus.
        app.findViewById<View>(R.id.btnDetailReturn).onFocusChangeListener.onFocusChange(app.findViewById(R.id.btnDetailReturn), true)
        assertEquals("Inapoi", app.text(R.id.tvDetailButtonTooltip))
        app.click(R.id.btnDetailReturn)
        assertTrue(app.shown(R.id.playerLayout))
        assertFalse(app.shown(R.id.movieDetailLayout))
        assertSame(player, app.findViewById<PlayerView>(R.id.playerView).player)
        // Returning hands the same player to playerView and leaves it idle, so the movie's
        // playback is stopped.
        assertEquals(Player.STATE_IDLE, player.playbackState)
    }

    @Test
    fun movieFullscreenControlsSeekWithinTheMovieAndHide() {
        val app = movieDetail(0)
        app.click(R.id.btnDetailFullscreen)
        assertTrue(app.shown(R.id.fullscreenControlsBar))
        assertFalse(app.shown(R.id.movieDetailHeader) || app.shown(R.id.movieDetailButtons))
        assertFalse((app.findViewById<View>(R.id.imgDetailPoster).parent as View).visibility == View.VISIBLE)
        assertEquals("Movie 0", app.text(R.id.tvFsMovieTitle))

        val player = app.mediaPlayer()
        // The seek checks depend on the 30 s duration being known.
        waitUntil { player.duration == 30_000L }
        app.click(R.id.btnFsRewind)
        assertEquals(0, player.currentPosition)
        app.click(R.id.btnFsSeekFwd)
        // One forward step moves 20 s. From 20 s, a second step would pass 30 s, so the position
        // lands near the end instead.
        assertEquals(20_000, player.currentPosition)
        app.click(R.id.btnFsSeekFwd)
        assertTrue(player.currentPosition in 29_000..30_000)
        app.click(R.id.btnFsReplay)
        assertTrue(player.currentPosition < 1_000 && player.playWhenReady)
        waitUntil { player.isPlaying }

        app.click(R.id.btnFsPlayPause)
        assertEquals("Play", app.text(R.id.tvFsStateLabel))
        player.seekTo(15_000)
        // The position is half of 30 s, and the bar reads 500, so the bar's range is presumably 0
        // to 1000. Six idle seconds let timed updates and any auto-hide run while the player is
        // paused.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS)
        assertEquals(500, app.findViewById<SeekBar>(R.id.seekBarFs).progress)
        assertEquals("0:15 0:30", app.text(R.id.tvFsCurrentTime) + " " + app.text(R.id.tvFsTotalTime))
        assertTrue("paused: the controls stay", app.shown(R.id.fullscreenControlsBar))

        val detailView = app.findViewById<PlayerView>(R.id.detailPlayerView)
        val modes = (1..3).map {
            // Each press moves to the next resize mode and applies it to the detail PlayerView:
            // Fill, then Zoom, then Fit.
            app.click(R.id.btnFsAspect)
            app.text(R.id.tvFsAspectLabel) to detailView.resizeMode
        }
        assertEquals(listOf("Fill" to AspectRatioFrameLayout.RESIZE_MODE_FILL, "Center" to AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
            "Original" to AspectRatioFrameLayout.RESIZE_MODE_FIT), modes)

        app.click(R.id.btnFsPlayPause)
        assertEquals("Pause", app.text(R.id.tvFsStateLabel))
        // Once playing again, six idle seconds are enough for the controls bar to hide itself.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS)
        assertFalse(app.shown(R.id.fullscreenControlsBar))
    }

    @Test
    fun backLeavesFullscreenThenDetailThenSectionAndTwiceOnHomeExits() {
        val app = movieDetail(0)
        app.click(R.id.btnDetailFullscreen)

        // Back unwinds one level per press: fullscreen, then detail, then the section. On home,
        // the first press only shows a toast, and the second finishes the activity.
        app.onBackPressed()
        assertTrue(app.shown(R.id.movieDetailButtons) && app.shown(R.id.movieDetailLayout))
        assertFalse(app.shown(R.id.fullscreenControlsBar))
        app.onBackPressed()
        assertTrue(app.shown(R.id.playerLayout))
        app.onBackPressed()
        assertTrue(app.shown(R.id.homeLayout))
        app.onBackPressed()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Apasă din nou pentru a ieși" }
        assertFalse(app.isFinishing)
        app.onBackPressed()
        assertTrue(app.isFinishing)
    }
}
