package com.example.karma

import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.media3.ui.PlayerView
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.nio.ByteBuffer
import java.nio.ByteOrder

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

/** 30 s of μ-law WAV: the player reads its length but has no decoder, so it plays on its clock. */
private val MEDIA: ByteArray = ByteBuffer.allocate(44 + 240_000).order(ByteOrder.LITTLE_ENDIAN).apply {
    put("RIFF".toByteArray()).putInt(36 + 240_000).put("WAVEfmt ".toByteArray()).putInt(16)
    putShort(7).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
    put("data".toByteArray()).putInt(240_000)
}.array()

/** A test server: refuses the portal's calls, serves [epg] at /epg.xml and media elsewhere. */
fun testServer(epg: String = ""): MockWebServer = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse = when {
            request.path!!.startsWith("/api/") -> MockResponse().setResponseCode(403)
            request.path == "/epg.xml" -> MockResponse().setBody(epg)
            else -> MockResponse().setBody(Buffer().write(MEDIA))
        }
    }
    start()
}

fun MockWebServer.base() = url("/").toString().trimEnd('/')

/** An M3U playlist whose header names this server's EPG; channels stream from it. */
fun playlistText(base: String, movies: Int = 3) = buildString {
    appendLine("""#EXTM3U x-playlist-name="Test List" x-expiry="2027-01-31" x-trial-days="5" """ +
        """x-movie="filme,cinema" x-series="seriale" x-radio="radio fm" url-tvg="$base/epg.xml"""")
    fun entry(name: String, group: String) =
        appendLine("#EXTINF:-1 tvg-logo=\"\" group-title=\"$group\",$name").appendLine("$base/media/${name.replace(' ', '_')}")
    entry("News One", "Stiri")
    entry("Sport TV", "Sport")
    entry("News Two", "Stiri")
    entry("Cinema Action", "Cinema 24/7")
    entry("Radio Zu", "Radio FM")
    entry("Serial A", "Seriale Drama")
    repeat(movies) { entry("Movie $it", if (it % 2 == 0) "Filme Actiune" else "Filme Comedie") }
}

/** Hands PlaylistContentCallback a playlist response, as OkHttp does on its own thread. */
fun MainActivity.deliverPlaylist(id: Int, body: String, code: Int = 200) {
    val request = Request.Builder().url("http://127.0.0.1/api/playlist?playlist_id=$id").build()
    val response = Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(code).message("")
        .body(body.toResponseBody()).build()
    val callback = PlaylistContentCallback(this, System.currentTimeMillis(), id)
    Thread { callback.onResponse(OkHttpClient().newCall(request), response) }.apply { start(); join() }
}

/** MainActivity refused by the portal, then given [playlist] as playlist 7: the Home screen. */
fun loadedApp(server: MockWebServer, playlist: String = playlistText(server.base())): MainActivity {
    val app = launchApp(server.base())
    waitUntil { app.shown(R.id.notActivatedLayout) }
    app.deliverPlaylist(7, playlist)
    waitUntil { app.shown(R.id.homeLayout) }
    return app
}

fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

fun MainActivity.mediaPlayer() = findViewById<PlayerView>(R.id.playerView).player
    ?: findViewById<PlayerView>(R.id.detailPlayerView).player!!

fun <T> MainActivity.field(name: String): T =
    MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as T
