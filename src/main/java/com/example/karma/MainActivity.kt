/*
 * Runs a TV-oriented IPTV player in a single activity. At start it derives a device id from
 * ANDROID_ID, asks the server which playlists that id may use, then loads the chosen playlist from
 * the local database cache or by download, and opens a home screen with live, movie, series and
 * radio sections. Live and radio channels are held in memory and filtered in place. Movies and
 * series are paged from the database through PaginatedPosterAdapter, and whether posterAdapter is
 * null decides which path search, category, favorites and playback refreshes take. One ExoPlayer
 * is shared and moved between the main and the detail PlayerView, with fullscreen, EPG and D-pad
 * handling built on top, while network and parsing work runs on background threads that post view
 * changes back with runOnUiThread.
 */
package com.example.karma

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * Keeps all screen state in its own fields. onCreate must run before anything else, because player
 * and channelsDb are lateinit and nearly every method below reads them.
 */
class MainActivity : AppCompatActivity() {

    /**
     * The one player for the whole activity. It is attached to exactly one PlayerView at a time
     * (main or detail) and is released in onDestroy.
     */
    private lateinit var player: ExoPlayer
    /**
     * Partial wake lock taken in onCreate and released in onDestroy; null only before onCreate
     * runs.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Local store of parsed playlists. It is read for cache metadata, live/radio lists,
     * movie/series counts and categories, and is cleared by forceRefresh.
     */
    internal lateinit var channelsDb: ChannelsDatabase
    // In-memory channel lists for live and radio
    internal var liveChannels:  List<Channel> = emptyList()
    /**
     * Both lists are replaced whole, never mutated. They are assigned from background threads in
     * loadPlaylistContent and forceRefresh and read on the UI thread.
     */
    internal var radioChannels: List<Channel> = emptyList()
    /**
     * The last channel played or opened in detail. It drives the playing-row highlight, the EPG
     * refresh after loadEpg and the fullscreen movie title.
     */
    private var currentChannel: Channel? = null
    /**
     * The self-reposting seek-bar tick while movie fullscreen is active; null when stopped.
     */
    private var seekUpdateRunnable: Runnable? = null

    /**
     * Shared by the live/radio fullscreen (toggleFullscreen) and the movie fullscreen
     * (enter/exitMovieFullscreen). onBackPressed reads it together with inMovieDetail to pick
     * which one to leave.
     */
    private var isFullscreen = false
    private var inMemoryAdapter: ArrayAdapter<Channel>? = null
    private var paginatedAdapter: PaginatedPosterAdapter? = null
    /**
     * A non-null posterAdapter marks movie/series mode. setupInMemoryMode sets it to null, and
     * applySearch, applyCategoryFilter, refreshChannelList and playChannel branch on that.
     */
    private var posterAdapter: PaginatedPosterAdapter? = null
    /**
     * Tracks whether the fullscreen control bar is shown, so a D-pad Down from the player moves
     * focus into the bar instead of only opening it.
     */
    private var fsControlsVisible = false
    private val hideControlsHandler = android.os.Handler(android.os.Looper.getMainLooper())
    /**
     * Rechecked when it fires: if playback was paused during the 5 s delay, the bar stays visible.
     */
    private val hideControlsRunnable = Runnable {
        if (player.playWhenReady) hideFullscreenControls()
    }
    /**
     * While on, selecting a row or poster toggles it as a favorite instead of playing or opening
     * it.
     */
    private var favoritesMode = false
    private val seekUpdateHandler = android.os.Handler(android.os.Looper.getMainLooper())
    private var categoriesAdapter: ArrayAdapter<String>? = null
    private var aspectMode = 0  // 0=Original(FIT), 1=Fill(FILL), 2=Center(ZOOM)
    private var inMovieDetail = false          // true dacă suntem în Movie/Series Detail Screen

    // Categories of the current section, with channel counts
    private var categories: List<Pair<String, Int>> = emptyList()
    /**
     * "Toate" means all categories and "❤️ Favorite" is the pseudo-category of favorites. These
     * literal strings are compared in several methods and must match exactly.
     */
    private var selectedCategory = "Toate"
    // EPG
    private var epgData: Map<String, List<EpgProgram>> = emptyMap()
    private val epgParser = EpgParser()

    /**
     * Shared OkHttp client for the activation and playlist requests, with 10 s connect and read
     * timeouts.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Placeholder until onCreate replaces it with the value from getMacAddress.
     */
    private var macAddress = "00:00:00:00:00:00"
    internal var playlistName = ""
    internal var playlistExpiry = ""
    internal var trialDaysLeft = ""
    /**
     * One of four literal strings. It picks the layout, the channel source, the setup mode and the
     * suffix of the last_channel_ preference key.
     */
    private var categoryFilter = "live" // "live", "movie", "series", "radio"
    /**
     * Holds channel URLs, not numeric ids. It is persisted in the karma_favorites preferences and
     * shared by reference with posterAdapter.
     */
    private var favoriteIds: MutableSet<String> = mutableSetOf()
    private var gridLastSelectedPosition = 0
    internal var liveKeywords = ""
    internal var movieKeywords = ""
    internal var seriesKeywords = ""
    internal var radioKeywords = ""
    /**
     * Mirrors the in-memory adapter rows in the same order. Click and key handlers look channels
     * up by position here, so it must be reassigned whenever the adapter contents change.
     */
    private var inMemoryFilteredChannels: List<Channel> = emptyList()
    /**
     * A cached playlist is reused while younger than this: saved 23 h ago it is a hit, saved 25 h
     * ago it is downloaded again.
     */
    private val DB_CACHE_TTL_MS = 24L * 60 * 60 * 1000  // 24 ore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.e("KARMA_PERF", "APP STARTED")
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.activity_main)

        channelsDb = ChannelsDatabase(this)

        // Immersive fullscreen
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        )

        // Init ExoPlayer
        player = ExoPlayer.Builder(this).build()
        // The main PlayerView gets the player first. showMovieDetail and exitMovieDetail move it
        // between views later.
        findViewById<PlayerView>(R.id.playerView).player = player

        // Double tap pe playerView = fullscreen toggle
        var lastClickTime = 0L
        // lastClickTime is a local captured by the lambda. Taps at 1000 ms and 1250 ms are 250 ms
        // apart, which is under 300, so fullscreen toggles; a third tap at 1500 ms is also within
        // 300 ms of the second and toggles again.
        findViewById<PlayerView>(R.id.playerView).setOnClickListener {
            val now = System.currentTimeMillis()
            if (now - lastClickTime < 300L) {
                // double tap
                toggleFullscreen()
            }
            lastClickTime = now
        }

        // Partial wake lock, held until onDestroy
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "KarmaIPTV::WakeLock")
        wakeLock?.acquire()

        // MAC address
        macAddress = getMacAddress()
        // The same derived id is shown on the not-activated screen and in the bottom bar.
        findViewById<TextView>(R.id.tvMacAddress).text = "Your MAC: $macAddress"
        findViewById<TextView>(R.id.tvMacBottom).text = "MAC: $macAddress"

        // Buttons not activated
        findViewById<Button>(R.id.btnReload).setOnClickListener {
            // Reload drops the cached playlist and repeats the whole activation check.
            forceRefresh()
        }
        findViewById<Button>(R.id.btnSettings).setOnClickListener {
            showChangePlaylistDialog()
        }
        findViewById<Button>(R.id.btnNotActivatedPower).setOnClickListener {
            // finishAffinity finishes this activity and any below it in the same task.
            finishAffinity()
        }

        // Bottom bar — Home + Fullscreen
        findViewById<LinearLayout>(R.id.btnSideHome).setOnClickListener { showHome() }
        findViewById<LinearLayout>(R.id.btnSideFullscreen).setOnClickListener { toggleFullscreen() }
        // Flips the mode and its heart icon, then only redraws the current list; no filter is
        // applied again.
        findViewById<LinearLayout>(R.id.btnSideFavorites).setOnClickListener {
            favoritesMode = !favoritesMode
            val icon = findViewById<TextView>(R.id.tvSideFavoritesIcon)
            if (favoritesMode) {
                icon.text = "❤️"
                icon.setTextColor(Color.RED)
            } else {
                icon.text = "♡"
                icon.setTextColor(Color.WHITE)
            }
            refreshChannelList()
        }

        // Search — lazy: nu deschide tastatura automat
        findViewById<EditText>(R.id.etSearch).apply {
            // Previne focus automat
            isFocusable = false
            isFocusableInTouchMode = false

            // Every edit runs applySearch, including the programmatic setText("") in showPlayer.
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    applySearch()
                }
            })
        }

        // Load favorites
        loadFavorites()

        // Check MAC
        checkMac()
    }

    /**
     * Takes ANDROID_ID in two-character chunks and keeps the first six. An id "1a2b3c4d5e6f7a8b"
     * gives "1a:2b:3c:4d:5e:6f"; a shorter id gives fewer groups, and a null id gives all zeros.
     */
    private fun getMacAddress(): String {
        // Pseudo-MAC built from the first 12 characters of ANDROID_ID
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        return androidId?.chunked(2)?.take(6)?.joinToString(":") ?: "00:00:00:00:00:00"
    }

    /**
     * Posts to the UI thread, so background parsing and loading code can call it directly.
     */
    internal fun updateSplashStatus(msg: String) {
        runOnUiThread { findViewById<TextView>(R.id.tvSplashStatus).text = msg }
    }

    /**
     * Shows the splash at once, clears the database rows of the current playlist on a worker
     * thread, empties both in-memory lists, then runs checkMac again on the UI thread.
     */
    private fun forceRefresh() {
        Log.e("KARMA_PERF", "forceRefresh() - clearing DB cache")
        showSplash()
        updateSplashStatus("Refreshing...")
        Thread {
            // currentPlaylistId is -1 until a playlist has been loaded, and then there is nothing
            // to clear.
            if (currentPlaylistId > 0) {
                channelsDb.clearPlaylist(currentPlaylistId)
            }
            liveChannels = emptyList()
            radioChannels = emptyList()
            // checkMac touches views (splash, not-activated screen), so it is sent back to the UI
            // thread.
            runOnUiThread { checkMac() }
        }.start()
    }

    /**
     * Loads one playlist. On a worker thread it uses the database copy when its metadata is
     * younger than DB_CACHE_TTL_MS; otherwise it requests the playlist from the server and hands
     * the response to PlaylistContentCallback.
     */
    private fun loadPlaylistContent(playlistId: Int) {
        Log.e("KARMA_PERF", "loadPlaylistContent CALLED with id=$playlistId")
        updateSplashStatus("Loading playlist...")
        val tStart = System.currentTimeMillis()
        // The poster adapter was built with the previous playlist id. Dropping it makes
        // setupPosterMode create a new one with the id of the playlist loaded here.
        posterAdapter = null

        Thread {
            val meta = channelsDb.getMetadata(playlistId)
            val now = System.currentTimeMillis()
            // Missing metadata counts as infinitely old, so the check below always falls through
            // to the download.
            val cacheAge = if (meta != null) now - meta.savedAt else Long.MAX_VALUE

            // Both conditions are needed: meta must exist and be younger than the TTL. For
            // example, 3600 s old against 86400 s is a hit.
            if (meta != null && cacheAge < DB_CACHE_TTL_MS) {
                Log.e("KARMA_PERF", "DB cache HIT (age=${cacheAge/1000}s) - lazy loading")
                updateSplashStatus("Loading from cache...")

                // These values replace any set earlier by checkMac from the server's user object.
                playlistName = meta.playlistName
                playlistExpiry = meta.playlistExpiry
                trialDaysLeft = meta.trialDaysLeft
                liveKeywords = meta.liveKeywords
                movieKeywords = meta.movieKeywords
                seriesKeywords = meta.seriesKeywords
                radioKeywords = meta.radioKeywords

                val t1 = System.currentTimeMillis()
                // Only live and radio are pulled into memory; movies and series stay in the
                // database and are paged by PaginatedPosterAdapter.
                val liveLoaded = channelsDb.loadChannelsByType(playlistId, "live").toList()
                val radioLoaded = channelsDb.loadChannelsByType(playlistId, "radio").toList()
                Log.e("KARMA_BUG", "AFTER load: live=${liveLoaded.size} (first=${liveLoaded.firstOrNull()?.name}), radio=${radioLoaded.size} (first=${radioLoaded.firstOrNull()?.name})")
                liveChannels = liveLoaded
                radioChannels = radioLoaded

                // loadEpg starts its own thread, so this one does not wait for the guide.
                if (meta.tvgUrl.isNotEmpty()) loadEpg(meta.tvgUrl)

                // On a cache hit the id is committed and saved on the UI thread, so the next
                // checkMac prefers this playlist if the server still offers it.
                runOnUiThread {
                    currentPlaylistId = playlistId
                    getSharedPreferences("myplayer", Context.MODE_PRIVATE)
                        .edit()
                        .putInt("current_playlist_id", playlistId)
                        .apply()
                    showHome()
                }
                // A cache hit skips the network request entirely.
                return@Thread
            }

            Log.e("KARMA_PERF", "DB cache MISS or EXPIRED - downloading M3U from server")
            runOnUiThread { updateSplashStatus("Downloading playlist...") }

            // The MAC is sent with dashes, so "1a:2b" becomes "1a-2b", matching the format
            // checkMac uses.
            val url = "$SERVER_URL/api/playlist?mac=${macAddress.replace(":", "-")}&playlist_id=$playlistId"
            // Request.Builder.url throws on a malformed URL; that case ends on the trial-expired
            // screen.
            val request = try {
                Request.Builder().url(url).build()
            } catch (e: Exception) {
                runOnUiThread { showNotActivated(ErrorState.TRIAL_EXPIRED) }
                return@Thread
            }
            // enqueue calls back on an OkHttp worker thread; PlaylistContentCallback posts every
            // view change with runOnUiThread. This outer thread ends as soon as the call is queued.
            client.newCall(request).enqueue(PlaylistContentCallback(this, tStart, playlistId))
        }.start()
    }

    /**
     * Starts the activation flow. It shows the splash, fetches the list of playlists allowed for
     * this device, records them and the user info, and picks the playlist to load. Every failure
     * path ends on the not-activated screen.
     */
    private fun checkMac() {
        val tCheckMac = System.currentTimeMillis()
        Log.e("KARMA_PERF", "checkMac() START")
        showSplash()
        updateSplashStatus("Checking activation...")
        // Colons become dashes for the query string, for example 1a:2b:3c into 1a-2b-3c.
        val macFormatted = macAddress.replace(":", "-")
        val url = "$SERVER_URL/api/playlists?mac=$macFormatted"

        val request = try {
            Request.Builder().url(url).build()
        } catch (e: Exception) {
            showNotActivated(ErrorState.TRIAL_EXPIRED)
            return
        }
        // OkHttp calls back on a worker thread, so both callbacks hop to the UI thread before
        // touching views.
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
                // A network failure shows the same screen as an expired trial.
                runOnUiThread { showNotActivated(ErrorState.TRIAL_EXPIRED) }
            }
            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                val code = response.code
                // The body is read on the worker thread before the hop. A missing body becomes an
                // empty string, which JSONObject rejects, leading to INVALID_LIST if the code was
                // successful.
                val bodyString = response.body?.string() ?: ""
                Log.e("KARMA_PERF", "checkMac() HTTP response received in ${System.currentTimeMillis() - tCheckMac}ms, code=$code, body_size=${bodyString.length}")
                runOnUiThread {
                    when {
                        // 403 and 404 are checked first; any other non-2xx code gets the same
                        // trial-expired screen, and only 2xx reaches JSON parsing.
                        code == 403 || code == 404 -> {
                            showNotActivated(ErrorState.TRIAL_EXPIRED)
                        }
                        !response.isSuccessful -> {
                            // Alte erori HTTP → afișează trial expired ca fallback
                            showNotActivated(ErrorState.TRIAL_EXPIRED)
                        }
                        else -> {
                            try {
                                val json = JSONObject(bodyString)

                                // Parse playlists list
                                val playlistsArray = json.getJSONArray("playlists")

                                // Dacă lista e goală, nu aplicam niciun playlist
                                if (playlistsArray.length() == 0) {
                                    // An empty playlists array means the account has nothing to
                                    // play.
                                    showNotActivated(ErrorState.INVALID_LIST)
                                    return@runOnUiThread
                                }

                                // id and name are required, and getInt or getString throws if
                                // either is missing, which lands in the catch as INVALID_LIST;
                                // is_default is optional and defaults to false.
                                val playlists = mutableListOf<AvailablePlaylist>()
                                for (i in 0 until playlistsArray.length()) {
                                    val p = playlistsArray.getJSONObject(i)
                                    playlists.add(AvailablePlaylist(
                                        id        = p.getInt("id"),
                                        name      = p.getString("name"),
                                        isDefault = p.optBoolean("is_default", false)
                                    ))
                                }
                                // Kept for showChangePlaylistDialog, which offers exactly these
                                // entries.
                                availablePlaylists = playlists

                                // Parse user info
                                val user = json.optJSONObject("user")
                                // The user object is optional. When present, a missing
                                // trial_days_left becomes "0".
                                if (user != null) {
                                    playlistName   = user.optString("display_name", "")
                                    playlistExpiry = user.optString("expiry", "")
                                    trialDaysLeft  = user.optInt("trial_days_left", 0).toString()
                                }

                                // Check saved playlist from previous session
                                val savedId = getSharedPreferences("myplayer", MODE_PRIVATE)
                                    .getInt("current_playlist_id", -1)
                                // The server's default_playlist_id is used as given. When it is
                                // absent, the first listed playlist is used.
                                val defaultId = json.optInt("default_playlist_id", playlists.first().id)
                                // The saved id wins only if the server still offers it. With saved
                                // 7 and offered ids [3, 5], the default is loaded instead.
                                val targetId = if (savedId != -1 && playlists.any { it.id == savedId })
                                                savedId else defaultId

                                // Load content directly
                                loadPlaylistContent(targetId)

                            } catch (e: Exception) {
                                // Any JSON error (a missing array, a wrong type or a bad body) is
                                // reported as an invalid list.
                                showNotActivated(ErrorState.INVALID_LIST)
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * The four top-level screens are sibling layouts. Each show* method makes one visible and
     * hides the others.
     */
    private fun showSplash() {
        findViewById<View>(R.id.splashLayout).visibility = View.VISIBLE
        findViewById<View>(R.id.notActivatedLayout).visibility = View.GONE
        findViewById<View>(R.id.homeLayout).visibility = View.GONE
        findViewById<View>(R.id.playerLayout).visibility = View.GONE
    }

    /**
     * Shows the error screen with the title, subtitle and link chosen by errorState; the default
     * is TRIAL_EXPIRED.
     */
    internal fun showNotActivated(errorState: ErrorState = ErrorState.TRIAL_EXPIRED) {
        findViewById<View>(R.id.splashLayout).visibility = View.GONE
        findViewById<View>(R.id.notActivatedLayout).visibility = View.VISIBLE
        findViewById<View>(R.id.homeLayout).visibility = View.GONE
        findViewById<View>(R.id.playerLayout).visibility = View.GONE

        // Focus requests are posted so they run after the newly visible layout has been laid out.
        findViewById<View>(R.id.btnReload).let { it.post { it.requestFocus() } }

        // Texte per caz
        val title     = findViewById<TextView>(R.id.tvErrorTitle)
        val subtitle  = findViewById<TextView>(R.id.tvErrorSubtitle)
        val website   = findViewById<TextView>(R.id.tvErrorWebsite)

        val btnReload  = findViewById<Button>(R.id.btnReload)
        val btnSettings = findViewById<Button>(R.id.btnSettings)
        val btnPower   = findViewById<Button>(R.id.btnNotActivatedPower)

        btnReload.setOnFocusChangeListener { _, hasFocus ->
            Log.e("KARMA_BUG", "btnReload focus=$hasFocus")
        }
        btnSettings.setOnFocusChangeListener { _, hasFocus ->
            Log.e("KARMA_BUG", "btnSettings focus=$hasFocus")
        }
        btnPower.setOnFocusChangeListener { _, hasFocus ->
            Log.e("KARMA_BUG", "btnPower focus=$hasFocus")
        }

        btnReload.post { btnReload.requestFocus() }
        // Each ErrorState value has its own title, subtitle and link text.
        when (errorState) {
            ErrorState.TRIAL_EXPIRED -> {
                title.text    = "Your trial period has expired"
                subtitle.text = "Buy your activation now"
                website.text  = "https://iptv-portal.example/activation"
            }
            ErrorState.INVALID_LIST -> {
                title.text    = "Your list is not valid"
                subtitle.text = "Please re-upload a valid IPTV list"
                website.text  = "https://iptv-portal.example/upload"
            }
        }
    }

    /**
     * Returns to the home screen from any state. It first moves the player back from the detail
     * view if needed, then stops playback and rebinds the home buttons.
     */
    internal fun showHome() {
        // Dacă eram în Movie Detail → mută player-ul înapoi pe main
        if (inMovieDetail) {
            inMovieDetail = false
            isFullscreen = false
            findViewById<View>(R.id.movieDetailLayout).visibility = View.GONE
            findViewById<PlayerView>(R.id.detailPlayerView).player = null
            findViewById<PlayerView>(R.id.playerView).player = player
        }

        findViewById<View>(R.id.splashLayout).visibility = View.GONE
        findViewById<View>(R.id.notActivatedLayout).visibility = View.GONE
        findViewById<View>(R.id.playerLayout).visibility = View.GONE
        findViewById<View>(R.id.homeLayout).visibility = View.VISIBLE

        // Stop the player when returning to home screen
        player.stop()
        player.clearMediaItems()

        // Reset the now-playing label
        findViewById<TextView>(R.id.tvNowPlaying).text = "Niciun canal selectat"

        // Setup home content
        findViewById<TextView>(R.id.tvHomePlaylsit).text = "Current playlist: $playlistName"
        findViewById<TextView>(R.id.tvHomeExpiry).text = "⏳ Expires on: $playlistExpiry"
        findViewById<TextView>(R.id.tvHomeMAC).text = "Your MAC: $macAddress"

        // Live TV button
        findViewById<LinearLayout>(R.id.btnLiveTV).setOnClickListener {
            categoryFilter = "live"
            showPlayer()
        }
        findViewById<LinearLayout>(R.id.btnMovies).setOnClickListener {
            categoryFilter = "movie"
            showPlayer()
        }
        findViewById<LinearLayout>(R.id.btnSeries).setOnClickListener {
            categoryFilter = "series"
            showPlayer()
        }
        findViewById<LinearLayout>(R.id.btnRadios).setOnClickListener {
            categoryFilter = "radio"
            showPlayer()
        }
        findViewById<Button>(R.id.btnHomeRefresh).setOnClickListener { forceRefresh() }
        findViewById<Button>(R.id.btnHomeChangePlaylist).setOnClickListener {
            showChangePlaylistDialog()
        }
        findViewById<Button>(R.id.btnHomeLanguage).setOnClickListener {
            showToast("Language coming soon!")
        }
        findViewById<Button>(R.id.btnHomeSettings).setOnClickListener {
            showSettingsDialog()
        }
        findViewById<Button>(R.id.btnHomeInfo).setOnClickListener {
            showInfoDialog()
        }
        findViewById<Button>(R.id.btnHomePower).setOnClickListener {
            finishAffinity()
        }

        // Set initial focus on the Live TV card — posted so that layout is resolved first
        findViewById<View>(R.id.btnLiveTV).let { it.post { it.requestFocus() } }
    }

    /** Helper: returnează keywords pentru movie sau fallback standard */
    private fun classifyMovieKw(): List<String> =
        if (movieKeywords.isNotEmpty()) movieKeywords.split(",").map { it.trim().lowercase() }
        else listOf("movie", "film", "vod", "cinema")

    /** Helper: returnează keywords pentru series sau fallback standard */
    private fun classifySeriesKw(): List<String> =
        if (seriesKeywords.isNotEmpty()) seriesKeywords.split(",").map { it.trim().lowercase() }
        else listOf("series", "serial", "seriale")

    /** Helper: returnează keywords pentru radio sau fallback standard */
    private fun classifyRadioKw(): List<String> =
        if (radioKeywords.isNotEmpty()) radioKeywords.split(",").map { it.trim().lowercase() }
        else listOf("radio")

    /** Helper: clasifică un canal în live/movie/series/radio */
    private fun classifyChannel(category: String, movieKw: List<String>, seriesKw: List<String>, radioKw: List<String>): String {
        // Classifies in order: fixed live bypasses, then series, then movie, then radio, else
        // live. The superscript marker check uses the original category; the others use this
        // lowercase copy.
        val cat = category.lowercase()

        // LIVE BYPASS — reguli speciale
        if (category.contains("ᴿᴼ")) return "live"
        // These two phrases are forced to live even if a movie keyword such as "cinema" would
        // match.
        if (cat.contains("cinema 24/7")) return "live"
        if (cat.contains("emisiuni 24/7")) return "live"

        // Series is tested before movie, so with the default lists "Filme Seriale" matches
        // "seriale" and becomes series even though "film" also matches.
        if (seriesKw.any { cat.contains(it) }) return "series"
        if (movieKw.any { cat.contains(it) })  return "movie"
        if (radioKw.any { cat.contains(it) })  return "radio"
        return "live"
    }

    /**
     * Arată ecranul de canale pentru categoryFilter curent.
     */
    private fun showPlayer() {
        // Opens the channels screen for categoryFilter. It resets filters, sizes the columns,
        // builds the matching mode, may resume the last live or radio channel, and sets up focus
        // and TV remote handling.
        val tShowPlayer = System.currentTimeMillis()
        Log.e("KARMA_PERF", "showPlayer() START categoryFilter=$categoryFilter")

        // Every entry into a section starts on all categories with favorites mode off.
        selectedCategory = "Toate"
        favoritesMode = false
        findViewById<TextView>(R.id.tvSideFavoritesIcon).text = "♡"
        findViewById<TextView>(R.id.tvSideFavoritesIcon).setTextColor(Color.WHITE)
        // Clearing the text fires the watcher, so applySearch runs once against the adapters of
        // the previous section; the setup call below rebuilds them afterwards.
        findViewById<EditText>(R.id.etSearch).setText("")

        findViewById<View>(R.id.notActivatedLayout).visibility = View.GONE
        findViewById<View>(R.id.homeLayout).visibility = View.GONE
        findViewById<View>(R.id.playerLayout).visibility = View.VISIBLE

        findViewById<TextView>(R.id.tvHeaderPlaylist).text = playlistName
        findViewById<TextView>(R.id.tvHeaderExpiry).text = "Expira: $playlistExpiry"
        findViewById<TextView>(R.id.tvHeaderTrial).text = "$trialDaysLeft zile ramase"

        val listView = findViewById<ListView>(R.id.listChannels)
        val gridView = findViewById<GridView>(R.id.gridChannels)
        val channelsColumn = findViewById<LinearLayout>(R.id.channelsColumn)
        val playerRightColumn = findViewById<LinearLayout>(R.id.playerRightColumn)
        val listCategories = findViewById<ListView>(R.id.listCategories)

        // Movies and series use the full-width poster grid with no player column. Live and radio
        // use a fixed channel column beside the player.
        if (categoryFilter == "movie" || categoryFilter == "series") {
            listView.visibility = View.GONE
            gridView.visibility = View.VISIBLE
            playerRightColumn.visibility = View.GONE
            val params = channelsColumn.layoutParams as LinearLayout.LayoutParams
            params.width = 0; params.weight = 1f
            channelsColumn.layoutParams = params
            findViewById<LinearLayout>(R.id.epgLayout).visibility = View.GONE
            // Explicit focus ids make D-pad Right from categories land on whichever content view
            // is visible.
            listCategories.nextFocusRightId = R.id.gridChannels
            gridView.nextFocusLeftId = R.id.listCategories
        } else {
            listView.visibility = View.VISIBLE
            gridView.visibility = View.GONE
            playerRightColumn.visibility = View.VISIBLE
            val params = channelsColumn.layoutParams as LinearLayout.LayoutParams
            // Fixed width in density-independent pixels: at density 2.0, 280 becomes 560 px.
            params.width = (280 * resources.displayMetrics.density).toInt(); params.weight = 0f
            channelsColumn.layoutParams = params
            if (categoryFilter == "live") {
                findViewById<LinearLayout>(R.id.epgLayout).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.epgLayout).visibility = View.GONE
            }
            listCategories.nextFocusRightId = R.id.listChannels
            listView.nextFocusLeftId = R.id.listCategories
        }

        val tCategories = System.currentTimeMillis()
        // Live and radio share the in-memory path; movie and series share the poster path.
        when (categoryFilter) {
            "live"   -> setupInMemoryMode()
            "radio"  -> setupInMemoryMode()
            "movie"  -> setupPosterMode()
            "series" -> setupPosterMode()
        }
        Log.e("KARMA_PERF", "setup mode + categories took ${System.currentTimeMillis() - tCategories}ms")

        // The resume key is per section, so live and radio each remember their own last URL.
        val lastUrl = getSharedPreferences("myplayer", MODE_PRIVATE)
            .getString("last_channel_$categoryFilter", null)
        if (lastUrl != null) {
            val lastChannel = when (categoryFilter) {
                "live"  -> liveChannels.find { it.url == lastUrl }
                "radio" -> radioChannels.find { it.url == lastUrl }
                else    -> channelsDb.findChannelByUrl(currentPlaylistId, lastUrl)
            }
            // Playback resumes only for live and radio. Movies and series open the detail screen
            // only on an explicit click.
            if (lastChannel != null && (categoryFilter == "live" || categoryFilter == "radio")) {
                playChannel(lastChannel)
            }
        }

        // Focus delay: asigură-te că layout-ul complet e inflat
        // înainte de a muta focusul
        if (categoryFilter == "movie" || categoryFilter == "series") {
            // Posted so focus is requested after the visibility and width changes above have been
            // laid out.
            gridView.post { gridView.requestFocus() }
        } else {
            listView.post { listView.requestFocus() }
        }

        // Controller setup on TV devices
        val playerView = findViewById<PlayerView>(R.id.playerView)
        // On TV-class devices the built-in controller is hidden for live and radio, where the key
        // listener below makes Center and Enter toggle fullscreen instead.
        if (isFireTV()) {
            if (categoryFilter == "live" || categoryFilter == "radio") {
                playerView.useController = false
            } else {
                playerView.useController = true
                playerView.controllerShowTimeoutMs = 3000
                playerView.controllerHideOnTouch = false
            }
            playerView.isFocusable = true
            playerView.isFocusableInTouchMode = false

            // Only Center and Enter on key-down are consumed, and only for live and radio.
            // Returning false for movies and series lets the PlayerView controller handle the key.
            playerView.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_CENTER,
                        KeyEvent.KEYCODE_ENTER -> {
                            if (categoryFilter == "live" || categoryFilter == "radio") {
                                toggleFullscreen()
                                true
                            } else {
                                false
                            }
                        }
                        else -> false
                    }
                } else false
            }
        }

        Log.e("KARMA_PERF", "showPlayer() TOTAL ${System.currentTimeMillis() - tShowPlayer}ms")
    }

    // ==================== SECTION SETUP: IN-MEMORY (LIVE + RADIO), POSTERS (MOVIES + SERIES) ====================

    /**
     * Setup pentru LIVE TV si Radio: adapter simplu cu liste in-memory.
     */
    private fun setupInMemoryMode() {
        // Builds the category list with counts from the live or radio list in memory, drops the
        // poster adapters so the other methods take the in-memory path, then builds the list and
        // category adapters.
        val source = if (categoryFilter == "live") liveChannels else radioChannels
        inMemoryFilteredChannels = source.toList()
        Log.e("KARMA_BUG", "setupInMemoryMode: filter=$categoryFilter, source.size=${source.size}, first=${source.firstOrNull()?.name}")
        val cats = mutableListOf("Toate")
        if (favoriteIds.isNotEmpty()) {
            cats.add("❤️ Favorite")
        }
        // Categories are distinct and sorted after the fixed entries. Live channels in News, News
        // and Sport give [("Toate", 3), ("News", 2), ("Sport", 1)], plus the favorites entry when
        // any favorites exist.
        cats.addAll(source.map { it.category }.distinct().sorted())
        categories = cats.map { cat ->
            Pair(cat, when (cat) {
                "Toate" -> source.size
                "❤️ Favorite" -> source.count { it.url in favoriteIds }
                else -> source.count { it.category == cat }
            })
        }
        // These nulls are what switch applySearch, applyCategoryFilter, refreshChannelList and
        // playChannel onto the in-memory branch.
        paginatedAdapter = null
        posterAdapter = null
        // The channel adapter is built before the categories so the first category click already
        // has a list to filter.
        setupInMemoryAdapter()
        setupCategoriesAdapter()
    }

    /**
     * Setup pentru MOVIES/SERIES: lazy loading din DB cu paginare.
     */
    private fun setupPosterMode() {
        // Incarca categories din DB
        val tCat = System.currentTimeMillis()
        val cats = mutableListOf<Pair<String, Int>>()
        // For posters, counts come from the database for the current playlist and type.
        val total = channelsDb.getCountByType(currentPlaylistId, categoryFilter)
        cats.add(Pair("Toate", total))

        if (favoriteIds.isNotEmpty()) {
            // Here the favorites count is the size of the whole favorites set across all sections.
            cats.add(Pair("❤️ Favorite", favoriteIds.size))
        }

        cats.addAll(channelsDb.getCategoriesForType(currentPlaylistId, categoryFilter))
        categories = cats
        Log.e("KARMA_PERF", "getCategoriesForType $categoryFilter took ${System.currentTimeMillis() - tCat}ms, count=${categories.size}")

        inMemoryFilteredChannels = emptyList()
        // Clearing the in-memory state keeps the list handlers from acting on stale rows while the
        // grid is shown.
        inMemoryAdapter = null
        paginatedAdapter = null


        // POSTER ADAPTER
        if (posterAdapter == null) {
            // A new adapter is built after each playlist load (loadPlaylistContent nulls it) or
            // after returning from live or radio. Otherwise the existing one is retargeted with
            // setFilter.
            posterAdapter = PaginatedPosterAdapter(
                this, channelsDb, currentPlaylistId, categoryFilter, null, null
            )
        } else {
            posterAdapter?.setFilter(categoryFilter, null, null)
        }
        // The adapter reads this state on its own: the playing URL for highlighting, and the
        // favorites mode and set for the heart overlay.
        posterAdapter?.currentChannelUrl = currentChannel?.url
        posterAdapter?.favoritesMode = favoritesMode
        posterAdapter?.favoriteIds = favoriteIds
        posterAdapter?.onFavoriteToggle = { ch -> toggleFavorite(ch) }
        // Called after the filter and state are pushed, so the item count matches the new type.
        posterAdapter?.recalculateCount()
        setupPosterGridView()

        // Setup categories adapter
        setupCategoriesAdapter()
    }

    /**
     * GridView pentru Movies/Series.
     */
    private fun setupPosterGridView() {
        // Wires the poster grid. A click or Center/Enter opens the detail screen, or toggles the
        // favorite while favorites mode is on.
        val gridView = findViewById<GridView>(R.id.gridChannels)
        gridView.adapter = posterAdapter
        gridView.isFocusable = true
        gridView.isFocusableInTouchMode = false
        gridView.setOnItemClickListener { _, _, position, _ ->
            Log.e("KARMA_BUG", "GRID ITEM CLICK position=$position")
            // getItem may return null for a position not loaded yet; the click is then ignored.
            val channel = posterAdapter?.getItem(position) ?: return@setOnItemClickListener
            if (favoritesMode) {
                toggleFavorite(channel)
            } else {
                showMovieDetail(channel)
            }
        }

        gridView.setOnKeyListener { v, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    // Acts only for a key on the focused grid with a real selection. A position of
                    // -1 (nothing selected) falls through to default handling.
                    if (v != gridView || !gridView.hasFocus()) return@setOnKeyListener false
                    val pos = gridView.selectedItemPosition
                    if (pos < 0) return@setOnKeyListener false
                    val channel = posterAdapter?.getItem(pos) ?: return@setOnKeyListener false
                    if (favoritesMode) {
                        toggleFavorite(channel)
                    } else {
                        showMovieDetail(channel)
                    }
                    true
                }
                else -> false
            }
        }
    }

    // ==================== IN-MEMORY ADAPTER (LIVE + RADIO) ====================

    /**
     * Adapter pentru Live TV: lista in-memory tradițională cu numere canal.
     */
    private fun setupInMemoryAdapter() {
        Log.e("KARMA_BUG", "setupInMemoryAdapter: inMemoryFilteredChannels.size=${inMemoryFilteredChannels.size}, first=${inMemoryFilteredChannels.firstOrNull()?.name}")
        val listView = findViewById<ListView>(R.id.listChannels)
        // The adapter gets its own mutable copy. applySearch clears and refills that copy, which
        // keeps inMemoryFilteredChannels intact for the position lookups.
        val channels = inMemoryFilteredChannels.toMutableList()
        inMemoryAdapter = object : ArrayAdapter<Channel>(this, R.layout.channel_item, channels) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // Row views are recycled, and the holder kept in the view tag avoids repeated
                // findViewById calls.
                val view = convertView ?: layoutInflater.inflate(R.layout.channel_item, parent, false)
                val holder = (view.tag as? InMemHolder) ?: InMemHolder(
                    view.findViewById(R.id.channelName),
                    view.findViewById(R.id.channelNumber),
                    view.findViewById(R.id.channelLogo)
                ).also { view.tag = it }
                val channel = getItem(position) ?: return view
                holder.name.text = channel.name
                // Numbers are positions in the filtered list, so the third row after a search
                // shows 3 whatever its place in the full playlist.
                holder.number.text = (position + 1).toString()
                // An empty logo clears the image so a recycled row does not keep the previous
                // channel's logo.
                if (channel.logo.isNotEmpty()) {
                    Glide.with(this@MainActivity).load(channel.logo).into(holder.logo)
                } else {
                    holder.logo.setImageDrawable(null)
                }
                return view
            }
        }
        listView.adapter = inMemoryAdapter

        // The position indexes inMemoryFilteredChannels, which applySearch keeps in the same order
        // as the adapter.
        listView.setOnItemClickListener { _, _, position, _ ->
            if (position < 0 || position >= inMemoryFilteredChannels.size) return@setOnItemClickListener
            val channel = inMemoryFilteredChannels[position]
            if (favoritesMode) {
                toggleFavorite(channel)
            } else {
                playChannel(channel)
            }
        }

        // Highlights are painted by hand, so they are repainted whenever D-pad selection or focus
        // changes.
        listView.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                refreshChannelHighlights(listView)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        })

        listView.setOnKeyListener { v, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    if (v != listView || !listView.hasFocus()) return@setOnKeyListener false
                    val pos = listView.selectedItemPosition
                    // The bounds check covers -1 (no selection) and a list shrunk by a search
                    // since the selection was made.
                    if (pos < 0 || pos >= inMemoryFilteredChannels.size) return@setOnKeyListener false
                    val channel = inMemoryFilteredChannels[pos]
                    if (favoritesMode) {
                        toggleFavorite(channel)
                    } else {
                        playChannel(channel)
                    }
                    true
                }
                else -> false
            }
        }
        listView.setOnFocusChangeListener { _, _ -> refreshChannelHighlights(listView) }
    }

    /**
     * Paints only the rows on screen. The playing channel gets amber, the focused row a border,
     * and all others are transparent.
     */
    private fun refreshChannelHighlights(listView: ListView) {
        val sel = listView.selectedItemPosition
        val first = listView.firstVisiblePosition
        for (i in 0 until listView.childCount) {
            val child = listView.getChildAt(i)
            // Child index i maps to list position first + i: with first = 10, the third child (i =
            // 2) is row 12.
            val pos = first + i
            val isFocused = (pos == sel && listView.hasFocus())
            val isSelected = pos < inMemoryFilteredChannels.size && inMemoryFilteredChannels[pos].url == currentChannel?.url
            when {
                // The playing-channel color wins over the focus border when both apply to one row.
                isSelected -> child.setBackgroundColor(Color.parseColor("#FFC107"))
                isFocused  -> child.setBackgroundResource(R.drawable.bg_item_focused_border)
                else       -> child.setBackgroundColor(Color.TRANSPARENT)
            }
        }
    }

    // ==================== CATEGORIES ADAPTER SETUP ====================

    private fun setupCategoriesAdapter() {
        // Builds the category list from categories, whose order and counts were set by the setup
        // methods; selection filters the content.
        val listView = findViewById<ListView>(R.id.listCategories)
        val names = categories.map { it.first }
        categoriesAdapter = object : ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // The base adapter inflates simple_list_item_1, which is a TextView, so the cast
                // holds.
                val view = super.getView(position, convertView, parent) as TextView
                val count = categories.getOrNull(position)?.second
                // The label appends the count, for example "News (2)". A missing pair shows only
                // the name.
                view.text = if (count != null) "${getItem(position)} ($count)" else getItem(position)
                view.setTextColor(Color.WHITE)
                return view
            }
        }
        listView.adapter = categoriesAdapter

        listView.setOnItemClickListener { _, _, position, _ ->
            if (position < 0 || position >= categories.size) return@setOnItemClickListener
            onCategorySelected(categories[position].first)
        }

        listView.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                refreshCategoryHighlights(listView)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        })

        listView.setOnKeyListener { v, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    if (v != listView || !listView.hasFocus()) return@setOnKeyListener false
                    val pos = listView.selectedItemPosition
                    if (pos < 0 || pos >= categories.size) return@setOnKeyListener false
                    onCategorySelected(categories[pos].first)
                    // After Center/Enter on a category, focus moves to the first item of the
                    // visible content view, posted so the refreshed data is laid out first.
                    if (categoryFilter == "movie" || categoryFilter == "series") {
                        val gridView = findViewById<GridView>(R.id.gridChannels)
                        gridView.post {
                            gridView.setSelection(0)
                            gridView.requestFocus()
                        }
                    } else {
                        val channelsList = findViewById<ListView>(R.id.listChannels)
                        channelsList.post {
                            channelsList.setSelection(0)
                            channelsList.requestFocus()
                        }
                    }
                    true
                }
                else -> false
            }
        }
        listView.setOnFocusChangeListener { _, _ -> refreshCategoryHighlights(listView) }
    }

    /**
     * Same painting scheme as refreshChannelHighlights, except that the amber row is the category
     * whose name equals selectedCategory.
     */
    private fun refreshCategoryHighlights(listView: ListView) {
        val sel = listView.selectedItemPosition
        val first = listView.firstVisiblePosition
        for (i in 0 until listView.childCount) {
            val child = listView.getChildAt(i)
            val pos = first + i
            val isFocused = (pos == sel && listView.hasFocus())
            val isSelected = pos < categories.size && categories[pos].first == selectedCategory
            when {
                isSelected -> child.setBackgroundColor(Color.parseColor("#FFC107"))
                isFocused  -> child.setBackgroundResource(R.drawable.bg_item_focused_border)
                else       -> child.setBackgroundColor(Color.TRANSPARENT)
            }
        }
    }

    /**
     * Stores the category, shows it in the header, refilters the content, then redraws the
     * category rows.
     */
    private fun onCategorySelected(catName: String) {
        selectedCategory = catName
        findViewById<TextView>(R.id.tvHeaderCategory).text = "  ▶  $catName"

        // Aplica filtrul de categorie (poster sau in-memory)
        applyCategoryFilter()

        categoriesAdapter?.notifyDataSetChanged()
    }

    /**
     * Poster mode maps "Toate" to a null category and passes the other names, the favorites entry
     * included, to setCategory. In-memory mode filters through applySearch.
     */
    private fun applyCategoryFilter() {
        if (posterAdapter != null) {

            posterAdapter?.setCategory(
                when (selectedCategory) {
                    "Toate" -> null
                    "❤️ Favorite" -> "❤️ Favorite"
                    else    -> selectedCategory
                }
            )
        } else {
            // In-memory mode: aplica filter prin applySearch
            applySearch()
        }
    }

    // ==================== SEARCH ====================

    private fun applySearch() {
        // Filters the current section by the search text. Poster mode passes the query to the
        // adapter (empty becomes null); in-memory mode rebuilds the filtered list.
        try {
            val query = findViewById<EditText>(R.id.etSearch).text.toString()
            if (posterAdapter != null) {

                posterAdapter?.setSearch(query.ifEmpty { null })
            } else {
                // In-memory search
                val source = if (categoryFilter == "live") liveChannels else radioChannels
                // Name match is a case-insensitive substring test, combined with the category.
                // With "sport" under "Toate", "Eurosport 1" is kept; an empty query keeps every
                // channel of the category.
                val filtered = source.filter { ch ->
                    ch.name.lowercase().contains(query.lowercase()) &&
                    when {
                        selectedCategory == "Toate" -> true
                        selectedCategory == "❤️ Favorite" -> ch.url in favoriteIds
                        else -> ch.category == selectedCategory
                    }
                }
                inMemoryFilteredChannels = filtered
                // The adapter's copy is replaced before notifying, so its rows match
                // inMemoryFilteredChannels again.
                inMemoryAdapter?.clear()
                inMemoryAdapter?.addAll(filtered)
                inMemoryAdapter?.notifyDataSetChanged()
            }
        } catch (e: Exception) {
            // Any failure is only logged, and the list keeps its previous contents.
            Log.e("KARMA", "applySearch error: ${e.message}")
        }
    }

    /**
     * Redraws the current list after favorites state changes without refiltering. Poster mode also
     * pushes the latest mode and set into the adapter.
     */
    private fun refreshChannelList() {
        if (posterAdapter != null) {

            posterAdapter?.favoritesMode = favoritesMode
            posterAdapter?.favoriteIds = favoriteIds
            posterAdapter?.notifyDataSetChanged()
        } else {
            inMemoryAdapter?.notifyDataSetChanged()
        }
    }

    // ==================== NAVIGATION ====================

    private var backPressTime = 0L

    /**
     * Back is handled in order: leave movie fullscreen, leave movie detail, leave live/radio
     * fullscreen, go from channels to home, then exit from home only on a second press within 2 s.
     */
    override fun onBackPressed() {
        // Dacă suntem în movie fullscreen → ieși întâi din fullscreen, pastrând playerul
        if (inMovieDetail && isFullscreen) {
            exitMovieFullscreen()
            return
        }
        // Dacă suntem în Movie Detail → back revine la Movies/Series
        if (inMovieDetail) {
            exitMovieDetail()
            return
        }
        // Dacă suntem în fullscreen TV → ieșim din fullscreen
        if (isFullscreen) {
            toggleFullscreen()
            return
        }
        
        // The current screen is taken from layout visibility, not from a separate state field.
        val homeVisible = findViewById<View>(R.id.homeLayout).visibility == View.VISIBLE
        val playerVisible = findViewById<View>(R.id.playerLayout).visibility == View.VISIBLE

        when {
            playerVisible -> showHome()
            homeVisible -> {
                val now = System.currentTimeMillis()
                // Presses at 0 ms and 1500 ms exit. Presses at 0 ms and 2500 ms only show the
                // toast again, with the second press starting a new window.
                if (now - backPressTime < 2000L) {
                    super.onBackPressed()
                } else {
                    backPressTime = now
                    showToast("Apasă din nou pentru a ieși")
                }
            }
            else -> super.onBackPressed()
        }
    }

    /**
     * One entry from the server's playlists array; the change-playlist dialog lists these.
     */
    data class AvailablePlaylist(
        val id: Int,
        val name: String,
        val isDefault: Boolean
    )

    /**
     * Row view holder for the in-memory channel list, stored in each row's tag.
     */
    private data class InMemHolder(
        val name: TextView,
        val number: TextView,
        val logo: ImageView
    )

    /**
     * -1 until a playlist is committed. forceRefresh and the poster database queries use it as the
     * playlist key.
     */
    internal var currentPlaylistId = -1
    private var availablePlaylists: List<AvailablePlaylist> = emptyList()

    /**
     * Lists the playlists from the last checkMac and loads the chosen one. It has nothing to show
     * before activation has succeeded.
     */
    private fun showChangePlaylistDialog() {
        val playlists = availablePlaylists
        if (playlists.isEmpty()) {
            showToast("No playlists available")
            return
        }
        // The active playlist gets a check mark in front of its name.
        val names = playlists.map { if (it.id == currentPlaylistId) "✓ ${it.name}" else it.name }.toTypedArray()
        // When the current id is not in the list this is -1, and the dialog opens with nothing
        // preselected.
        val selectedIndex = playlists.indexOfFirst { it.id == currentPlaylistId }

        AlertDialog.Builder(this)
            .setTitle("Change Playlist")
            .setSingleChoiceItems(names, selectedIndex) { dialog, which ->
                val chosen = playlists[which]
                dialog.dismiss()
                // Choosing the playlist already active only closes the dialog.
                if (chosen.id != currentPlaylistId) {
                    showSplash()
                    updateSplashStatus("Switching to ${chosen.name}...")
                    loadPlaylistContent(chosen.id)
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showSettingsDialog() {
        // Settings use their own preferences file, separate from the "myplayer" file that holds
        // the playlist id and last channels.
        val prefs = getSharedPreferences("karma_settings", MODE_PRIVATE)
        val view = layoutInflater.inflate(R.layout.dialog_settings, null)

        val switchLastChannel  = view.findViewById<Switch>(R.id.switchLastChannel)
        val switchSearchCategory = view.findViewById<Switch>(R.id.switchSearchCategory)

        val switchLockMac      = view.findViewById<Switch>(R.id.switchLockMac)
        val btnSortCategories  = view.findViewById<Button>(R.id.btnSortCategories)
        val btnSortContent     = view.findViewById<Button>(R.id.btnSortContent)

        val btnMediaCodec      = view.findViewById<Button>(R.id.btnMediaCodec)
        val btnChangePIN       = view.findViewById<Button>(R.id.btnChangePIN)
        val btnClose           = view.findViewById<Button>(R.id.btnSettingsClose)

        // Încarcă valorile salvate
        switchLastChannel.isChecked   = prefs.getBoolean("last_channel", false)
        switchSearchCategory.isChecked = prefs.getBoolean("search_category", false)
        switchLockMac.isChecked        = prefs.getBoolean("lock_mac", false)
        // The codec button shows the saved choice, or "Player 1" when none is stored.
        btnMediaCodec.text             = prefs.getString("media_codec", "Player 1")

        // create() rather than show() keeps a reference so the close button can dismiss it.
        val dialog = AlertDialog.Builder(this)
            .setView(view)
            .create()

        // Sort Categories
        btnSortCategories.setOnClickListener {
            // Each sort choice is written to preferences and shown on its button.
            val options = arrayOf("Default", "A-Z", "Z-A")
            AlertDialog.Builder(this)
                .setTitle("Sort Categories")
                .setItems(options) { _, which ->
                    btnSortCategories.text = options[which]
                    prefs.edit().putString("sort_categories", options[which]).apply()
                }
                .show()
        }

        // Sort Content
        btnSortContent.setOnClickListener {
            val options = arrayOf("Default", "A-Z", "Z-A")
            AlertDialog.Builder(this)
                .setTitle("Sort Content")
                .setItems(options) { _, which ->
                    btnSortContent.text = options[which]
                    prefs.edit().putString("sort_content", options[which]).apply()
                }
                .show()
        }

        // Media Codec
        btnMediaCodec.setOnClickListener {
            val options = arrayOf("Player 1", "Player 2")
            AlertDialog.Builder(this)
                .setTitle("Media Codec Library")
                .setItems(options) { _, which ->
                    btnMediaCodec.text = options[which]
                    prefs.edit().putString("media_codec", options[which]).apply()
                }
                .show()
        }

        // Change PIN
        btnChangePIN.setOnClickListener {
            // Numeric password input: the remote or keyboard offers digits and the text is masked.
            val input = EditText(this).apply {
                hint = "Enter new PIN"
                inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                            android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
                setTextColor(Color.WHITE); setBackgroundColor(Color.DKGRAY)
            }
            AlertDialog.Builder(this)
                .setTitle("Change PIN")
                .setView(input)
                .setPositiveButton("Save") { _, _ ->
                    val pin = input.text.toString()
                    // Only exactly four characters are stored; anything else shows an error toast
                    // and keeps the old PIN.
                    if (pin.length == 4) {
                        prefs.edit().putString("pin", pin).apply()
                        showToast("PIN schimbat!")
                    } else showToast("PIN-ul trebuie sa aiba 4 cifre!")
                }
                .setNegativeButton("Cancel", null)
                .show()
        }

        // Switch listeners — salvează automatic
        switchLastChannel.setOnCheckedChangeListener { _, checked ->
            prefs.edit().putBoolean("last_channel", checked).apply()
        }
        switchSearchCategory.setOnCheckedChangeListener { _, checked ->
            prefs.edit().putBoolean("search_category", checked).apply()
        }
        switchLockMac.setOnCheckedChangeListener { _, checked ->
            prefs.edit().putBoolean("lock_mac", checked).apply()
        }

        // Switch changes are already saved by their listeners, so closing only dismisses the
        // dialog.
        btnClose.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * Fills the info dialog with the device id and the playlist status from the last load.
     */
    private fun showInfoDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_info, null)

        // Populează valorile
        view.findViewById<TextView>(R.id.tvInfoMac).text = macAddress
        view.findViewById<TextView>(R.id.tvInfoPlaylist).text = playlistName
        view.findViewById<TextView>(R.id.tvInfoExpiry).text = playlistExpiry
        view.findViewById<TextView>(R.id.tvInfoTrial).text = "$trialDaysLeft zile ramase"

        val dialog = AlertDialog.Builder(this)
            .setView(view)
            .create()

        view.findViewById<Button>(R.id.btnInfoClose).setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Parses M3U text in one pass. Header attributes become playlist metadata, and each EXTINF
     * line followed by an http line becomes a Channel classified as live, movie, series or radio.
     */
    internal fun parseM3UFromText(text: String): List<Channel> {
        val channels = ArrayList<Channel>(2000)

        // Header parsing
        val headerEnd = text.indexOf('\n', 0).takeIf { it > 0 } ?: 0
        // The header is the text up to the first newline. With no newline, or a newline at index
        // 0, the whole text is taken as the header.
        val firstLine = if (headerEnd > 0) text.substring(0, headerEnd) else text

        val regexLogo = Regex("tvg-logo=\"([^\"]*)\"")
        val regexGroup = Regex("group-title=\"([^\"]*)\"")

        // Header attributes are read only if the first line starts with #EXTM3U. A missing
        // attribute becomes an empty string, and the keyword helpers turn an empty string into
        // their default lists.
        if (firstLine.startsWith("#EXTM3U")) {
            playlistName = Regex("x-playlist-name=\"([^\"]*)\"").find(firstLine)?.groupValues?.get(1) ?: ""
            playlistExpiry = Regex("x-expiry=\"([^\"]*)\"").find(firstLine)?.groupValues?.get(1) ?: ""
            trialDaysLeft = Regex("x-trial-days=\"([^\"]*)\"").find(firstLine)?.groupValues?.get(1) ?: ""
            liveKeywords = Regex("x-live=\"([^\"]*)\"").find(firstLine)?.groupValues?.get(1) ?: ""
            movieKeywords = Regex("x-movie=\"([^\"]*)\"").find(firstLine)?.groupValues?.get(1) ?: ""
            seriesKeywords = Regex("x-series=\"([^\"]*)\"").find(firstLine)?.groupValues?.get(1) ?: ""
            radioKeywords = Regex("x-radio=\"([^\"]*)\"").find(firstLine)?.groupValues?.get(1) ?: ""
        }

        // Keyword lists are built once per parse from the header values: split on commas, trimmed
        // and lowercased. An empty entry, as in "a,,b", is the empty string, which every category
        // contains.
        val movieKw  = classifyMovieKw()
        val seriesKw = classifySeriesKw()
        val radioKw  = classifyRadioKw()

        // Single-pass parser - extrage name din extinf (dupa ultima virgula)
        var channelId = 0
        // Parsing starts after the header line; when headerEnd is 0 it starts at 0, so a
        // single-line text is also scanned as a body line.
        var pos = if (headerEnd > 0) headerEnd + 1 else 0
        val len = text.length

        var currentExtinf: String? = null

        // pos ends each round on the newline just found, or -1 after the last line, and is
        // advanced past it at the bottom.
        while (pos < len) {
            val lineStart = pos
            pos = text.indexOf('\n', lineStart)
            val lineEnd = if (pos == -1) len else pos

            var ls = lineStart
            // Both ends are trimmed by index without building a substring, which also removes a
            // trailing '\r' from CRLF files.
            while (ls < lineEnd && text[ls].isWhitespace()) ls++
            var le = lineEnd
            while (le > ls && text[le - 1].isWhitespace()) le--

            if (le > ls) {
                val llen = le - ls
                // The #EXTINF prefix is compared character by character, so only exact uppercase
                // matches count.
                if (llen >= 7 && text[ls] == '#' && text[ls+1] == 'E' && text[ls+2] == 'X' &&
                    text[ls+3] == 'T' && text[ls+4] == 'I' && text[ls+5] == 'N' && text[ls+6] == 'F') {
                    // A newer EXTINF line replaces a pending one that never got a URL.
                    currentExtinf = text.substring(ls, le)
                } else if (currentExtinf != null && llen >= 4 && text[ls] == 'h' && text[ls+1] == 't' &&
                    text[ls+2] == 't' && text[ls+3] == 'p') {
                    // A line starting with "http" (which also covers https) closes the pending
                    // EXTINF. Other lines, including other # tags and non-http URLs, are skipped
                    // and leave it pending.
                    val ext = currentExtinf
                    // name = ultimul segment dupa virgula
                    val name = ext.substringAfterLast(",").trim()
                    val logo = regexLogo.find(ext)?.groupValues?.get(1) ?: ""
                    val cat  = regexGroup.find(ext)?.groupValues?.get(1) ?: "General"
                    val url  = text.substring(ls, le)
                    val ctype = classifyChannel(cat, movieKw, seriesKw, radioKw)
                    // Channel ids count from 0 in file order within this parse only.
                    channels.add(Channel(channelId++, name, logo, cat, url, ctype))
                    currentExtinf = null
                    // Progress is reported every 20000 channels, for example at 20000 and 40000.
                    if (channelId % 20000 == 0) updateSplashStatus("Parsing... $channelId channels")
                }
            }
            // Without this break, a last line with no trailing newline would make pos -1 and the
            // increment would restart the scan at 0.
            if (pos == -1) break
            pos++
        }
        return channels
    }

    /**
     * True on any device reporting the television or leanback feature, or whose manufacturer
     * string equals "Amazon" ignoring case.
     */
    private fun isFireTV(): Boolean {
        return packageManager.hasSystemFeature("android.hardware.type.television") ||
            packageManager.hasSystemFeature("android.software.leanback") ||
            android.os.Build.MANUFACTURER.equals("Amazon", ignoreCase = true)
    }
    /**
     * Plays a channel in the current player view. It records it as current, updates the label and
     * EPG, saves it as this section's last channel and redraws the list so the playing row is
     * highlighted.
     */
    private fun playChannel(channel: Channel) {
        Log.e("KARMA_BUG", "playChannel START name=${channel.name}")
        // currentChannel is set before playback and the redraw, because both the highlight and the
        // EPG read it.
        currentChannel = channel
        findViewById<TextView>(R.id.tvNowPlaying).text = channel.name
        try {
            val mediaItem = MediaItem.fromUri(channel.url)
            player.setMediaItem(mediaItem)
            player.prepare()
            player.play()
            Log.e("KARMA_BUG", "playChannel: player.play() called")
        } catch (e: Exception) {
            Log.e("KARMA_BUG", "playChannel EXCEPTION: ${e.message}", e)
        }
        // The EPG is updated even if starting playback threw, which was only logged.
        updateEpgDisplay(channel)
        // Saved under last_channel_ plus the section, for example last_channel_live, which
        // showPlayer reads back on the next visit.
        getSharedPreferences("myplayer", MODE_PRIVATE)
            .edit().putString("last_channel_$categoryFilter", channel.url).apply()

        // Poster mode needs the URL pushed into its adapter; the in-memory rows read
        // currentChannel directly.
        if (posterAdapter != null) {

            posterAdapter?.currentChannelUrl = channel.url
            posterAdapter?.notifyDataSetChanged()
        } else {
            inMemoryAdapter?.notifyDataSetChanged()
        }
        Log.e("KARMA_BUG", "playChannel END")
    }

    // ==================== MOVIE / SERIES DETAIL SCREEN ====================

    private fun showMovieDetail(channel: Channel) {
        // Opens the full-screen detail page for a movie or series item. It replaces the channels
        // layout, loads the poster, moves the player onto the detail view, starts playback and
        // wires the buttons.
        Log.e("KARMA_BUG", "showMovieDetail name=${channel.name}")
        currentChannel = channel
        // While this is true, back and showHome first undo the detail state (player binding and
        // layout).
        inMovieDetail = true

        // Ascunde playerLayout, arată movieDetailLayout
        findViewById<View>(R.id.playerLayout).visibility = View.GONE
        findViewById<View>(R.id.movieDetailLayout).visibility = View.VISIBLE

        // Header
        findViewById<TextView>(R.id.tvDetailTitle).text = channel.name
        findViewById<TextView>(R.id.tvDetailHeaderPlaylist).text = "Current playlist: $playlistName"
        findViewById<TextView>(R.id.tvDetailHeaderExpiry).text = "Expires on: $playlistExpiry"
        findViewById<TextView>(R.id.tvDetailHeaderTrial).text = "$trialDaysLeft Days"

        // Poster
        val imgPoster = findViewById<ImageView>(R.id.imgDetailPoster)
        if (channel.logo.isNotEmpty()) {
            // The poster is cached on disk, limited to 280x420 px and a 5 s load timeout. The
            // placeholder shows while loading and on error.
            Glide.with(this)
                .load(channel.logo)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.ic_movie_placeholder)
                .error(R.drawable.ic_movie_placeholder)
                .timeout(5000)
                .override(280, 420)
                .into(imgPoster)
        } else {
            imgPoster.setImageResource(R.drawable.ic_movie_placeholder)
        }

        // Player: mută player-ul de la playerView la detailPlayerView
        val detailPV = findViewById<PlayerView>(R.id.detailPlayerView)
        val mainPV = findViewById<PlayerView>(R.id.playerView)
        // The main view is detached first, so the player is bound to only one view at a time.
        mainPV.player = null          // eliberează de pe main
        detailPV.player = player      // atașează pe detail
        detailPV.useController = false

        // Not focusable here, so the D-pad moves among the detail buttons. enterMovieFullscreen
        // makes it focusable.
        detailPV.isFocusable = false
        detailPV.isFocusableInTouchMode = false
        // Pornește redarea
        try {
            val mediaItem = MediaItem.fromUri(channel.url)
            player.setMediaItem(mediaItem)
            player.prepare()
            player.play()
        } catch (e: Exception) {
            Log.e("KARMA_BUG", "showMovieDetail player exception: ${e.message}", e)
        }

        // Setup butoane
        setupMovieDetailButtons(channel)

        // Focus pe primul buton
        findViewById<View>(R.id.btnDetailFullscreen).let { it.post { it.requestFocus() } }

        // Inițializează iconițele
        updateDetailFavoriteIcon(channel)
        updateDetailPlayPauseIcon()
    }

    /**
     * Wires the five detail buttons. Each focus change shows a tooltip beside the button, and each
     * click acts on the shared player or on this channel's favorite state.
     */
    private fun setupMovieDetailButtons(channel: Channel) {
        val tooltip = findViewById<TextView>(R.id.tvDetailButtonTooltip)

        val btnFullscreen = findViewById<View>(R.id.btnDetailFullscreen)
        val btnPlayPause  = findViewById<View>(R.id.btnDetailPlayPause)
        val btnReplay     = findViewById<View>(R.id.btnDetailReplay)
        val btnFavorite   = findViewById<View>(R.id.btnDetailFavorite)
        val btnReturn     = findViewById<View>(R.id.btnDetailReturn)

        // A local helper so each listener passes only the anchor, the text and the visibility.
        fun showTooltip(anchorView: View, text: String, show: Boolean) {
            showButtonTooltip(tooltip, anchorView, text, show)
        }

        // Focus listeners pentru tooltip pe poziția butonului
        btnFullscreen.setOnFocusChangeListener { _, hasFocus ->
            showTooltip(btnFullscreen, "Fullscreen", hasFocus)
        }
        // The label is chosen when focus arrives, so it reflects the play state at that moment.
        btnPlayPause.setOnFocusChangeListener { _, hasFocus ->
            val label = if (player.isPlaying) "Pause" else "Play"
            showTooltip(btnPlayPause, label, hasFocus)
        }
        btnReplay.setOnFocusChangeListener { _, hasFocus ->
            showTooltip(btnReplay, "Replay", hasFocus)
        }
        btnFavorite.setOnFocusChangeListener { _, hasFocus ->
            val label = if (channel.url in favoriteIds) "Elimina favorite" else "Adauga favorite"
            showTooltip(btnFavorite, label, hasFocus)
        }
        btnReturn.setOnFocusChangeListener { _, hasFocus ->
            showTooltip(btnReturn, "Inapoi", hasFocus)
        }

        // Click handlers
        btnFullscreen.setOnClickListener {
            enterMovieFullscreen()
        }

        // Toggles playback, then refreshes the icon and tooltip from the new state.
        btnPlayPause.setOnClickListener {
            if (player.isPlaying) player.pause() else player.play()
            updateDetailPlayPauseIcon()
            showTooltip(btnPlayPause, if (player.isPlaying) "Pause" else "Play", true)
        }

        // Replay seeks to 0 and resumes, whether the item was paused or finished.
        btnReplay.setOnClickListener {
            player.seekTo(0)
            player.play()
            updateDetailPlayPauseIcon()
        }

        // The favorite state is read again after toggling, so the icon and tooltip show the new
        // value.
        btnFavorite.setOnClickListener {
            toggleFavorite(channel)
            updateDetailFavoriteIcon(channel)
            val label = if (channel.url in favoriteIds) "Elimina favorite" else "Adauga favorite"
            showTooltip(btnFavorite, label, true)
        }

        btnReturn.setOnClickListener {
            exitMovieDetail()
        }
    }

    /**
     * Arată tooltip-ul aliniat vertical cu butonul focusat.
     */
    private fun showButtonTooltip(tooltip: TextView, anchor: View, text: String, show: Boolean) {
        // Hides the tooltip when show is false. Otherwise it sets the text and, after layout,
        // moves the tooltip vertically to center on the anchor.
        if (!show) {
            tooltip.visibility = View.INVISIBLE
            return
        }
        tooltip.text = text
        tooltip.visibility = View.VISIBLE
        // Posted so both views have screen positions and heights. With the anchor top at 400
        // (height 80) and the tooltip top at 300 (height 40), translation grows by 100 + 20, so
        // both centers meet at 440.
        tooltip.post {
            val anchorLoc = IntArray(2)
            anchor.getLocationOnScreen(anchorLoc)
            val tooltipLoc = IntArray(2)
            tooltip.getLocationOnScreen(tooltipLoc)

            // Mută tooltip-ul la înălțimea butonului, centrat vertical
            val deltaY = anchorLoc[1] - tooltipLoc[1]
            val centerOffset = (anchor.height - tooltip.height) / 2
            // The measured screen position already includes the current translation, so the change
            // is added to it rather than replacing it.
            tooltip.translationY = tooltip.translationY + deltaY + centerOffset
        }
    }

    /**
     * Shows pause while playing and play otherwise; called after each play-state change on the
     * detail screen.
     */
    private fun updateDetailPlayPauseIcon() {
        findViewById<TextView>(R.id.tvDetailPlayPauseIcon)
            .text = if (player.isPlaying) "⏸" else "▶"
    }

    /**
     * Shows a filled heart when this channel's URL is among the favorites.
     */
    private fun updateDetailFavoriteIcon(channel: Channel) {
        findViewById<TextView>(R.id.tvDetailFavoriteIcon)
            .text = if (channel.url in favoriteIds) "❤️" else "♡"
    }

    /**
     * Hides the detail header, buttons and poster column so the detail player fills the screen,
     * then enables its key handling, the control bar and the seek-bar ticks.
     */
    private fun enterMovieFullscreen() {
        Log.e("KARMA_BUG", "enterMovieFullscreen")
        findViewById<View>(R.id.movieDetailHeader).visibility = View.GONE
        findViewById<View>(R.id.movieDetailButtons).visibility = View.GONE
        (findViewById<ImageView>(R.id.imgDetailPoster).parent as View).visibility = View.GONE
        findViewById<View>(R.id.tvDetailButtonTooltip).visibility = View.INVISIBLE

        findViewById<TextView>(R.id.tvFsMovieTitle).apply {
            text = currentChannel?.name ?: ""; visibility = View.VISIBLE
        }

        val detailPV = findViewById<PlayerView>(R.id.detailPlayerView)
        // The player view must be focusable for setupFullscreenPlayerKeys to receive D-pad keys.
        detailPV.isFocusable = true
        detailPV.isFocusableInTouchMode = false
        applyAspectMode(detailPV)
        setupFullscreenPlayerKeys(detailPV)
        // Set before the controls appear, so a back press from here leaves only fullscreen and
        // keeps the player running.
        isFullscreen = true
        setupFullscreenControls()
        showFullscreenControls()
        startSeekBarUpdates()
        detailPV.post { detailPV.requestFocus() }
    }

    /**
     * Undoes enterMovieFullscreen. It cancels the auto-hide and seek ticks, brings back the detail
     * layout and returns focus to the fullscreen button, while playback continues.
     */
    private fun exitMovieFullscreen() {
        Log.e("KARMA_BUG", "exitMovieFullscreen")
        hideControlsHandler.removeCallbacks(hideControlsRunnable)
        stopSeekBarUpdates()
        findViewById<View>(R.id.fullscreenControlsBar).visibility = View.GONE
        findViewById<View>(R.id.tvFsMovieTitle).visibility = View.GONE
        fsControlsVisible = false

        findViewById<View>(R.id.movieDetailButtons).visibility = View.VISIBLE
        findViewById<View>(R.id.movieDetailHeader).visibility = View.VISIBLE
        (findViewById<ImageView>(R.id.imgDetailPoster).parent as View).visibility = View.VISIBLE

        val detailPV = findViewById<PlayerView>(R.id.detailPlayerView)
        detailPV.isFocusable = false
        // Dropping the key listener stops D-pad seeking once the detail buttons are back.
        detailPV.setOnKeyListener(null)
        isFullscreen = false

        findViewById<View>(R.id.btnDetailFullscreen).post {
            findViewById<View>(R.id.btnDetailFullscreen).requestFocus()
        }
    }

    /**
     * In movie fullscreen, Left and Right seek 20 s, Down opens the control bar, and Center/Enter
     * toggles play. Other keys fall through.
     */
    private fun setupFullscreenPlayerKeys(detailPV: PlayerView) {
        detailPV.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            // When the bar is already visible, Down only moves focus into it, without restarting
            // the auto-hide timer.
            if (fsControlsVisible && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                findViewById<View>(R.id.btnFsPlayPause).requestFocus()
                return@setOnKeyListener true
            }
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // Clamped at 0: from 12 s, Left goes to 0 s instead of -8 s.
                    player.seekTo(maxOf(0L, player.currentPosition - 20_000L))
                    showFullscreenControls(); true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    // Clamped at the duration, with a negative duration counting as 0. From 50 s
                    // in a 60 s item, Right goes to 60 s.
                    val dur = maxOf(0L, player.duration)
                    player.seekTo(minOf(dur, player.currentPosition + 20_000L))
                    showFullscreenControls(); true
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    showFullscreenControls()
                    findViewById<View>(R.id.btnFsPlayPause).requestFocus()
                    true
                }

                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    if (player.isPlaying) player.pause() else player.play()
                    updateFsPlayPauseIcon(); showFullscreenControls(); true
                }
                else -> false
            }
        }
    }

    /**
     * Binds the fullscreen control bar, a top row (rewind, play/pause, forward) and a bottom row
     * (aspect, replay). Each action restarts the auto-hide timer.
     */
    private fun setupFullscreenControls() {
        val btnRewind    = findViewById<View>(R.id.btnFsRewind)
        val btnPlayPause = findViewById<View>(R.id.btnFsPlayPause)
        val btnSeekFwd   = findViewById<View>(R.id.btnFsSeekFwd)
        val btnAspect    = findViewById<View>(R.id.btnFsAspect)
        val btnReplay    = findViewById<View>(R.id.btnFsReplay)
        val tvAspect     = findViewById<TextView>(R.id.tvFsAspectLabel)
        val detailPV     = findViewById<PlayerView>(R.id.detailPlayerView)

        btnRewind.setOnClickListener {
            player.seekTo(maxOf(0L, player.currentPosition - 20_000L)); showFullscreenControls()
        }
        btnPlayPause.setOnClickListener {
            if (player.isPlaying) player.pause() else player.play()
            updateFsPlayPauseIcon(); showFullscreenControls()
        }
        btnSeekFwd.setOnClickListener {
            val dur = maxOf(0L, player.duration)
            player.seekTo(minOf(dur, player.currentPosition + 20_000L)); showFullscreenControls()
        }
        btnAspect.setOnClickListener {
            // Cycles 0 → 1 → 2 → 0, that is Original, Fill, Center.
            aspectMode = (aspectMode + 1) % 3
            tvAspect.text = aspectModeLabel(); applyAspectMode(detailPV); showFullscreenControls()
        }
        btnReplay.setOnClickListener {
            player.seekTo(0); player.play(); updateFsPlayPauseIcon(); showFullscreenControls()
        }

        // Navigare D-pad între butoane
        btnRewind.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            // Up from any top-row button returns focus to the player and hides the bar; Down moves
            // to the bottom row.
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP    -> { detailPV.requestFocus();     hideFullscreenControls(); true }
                KeyEvent.KEYCODE_DPAD_DOWN  -> { btnAspect.requestFocus();   showFullscreenControls(); true }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { btnPlayPause.requestFocus(); showFullscreenControls(); true }
                else -> false
            }
        }
        btnPlayPause.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP    -> { detailPV.requestFocus();   hideFullscreenControls(); true }
                KeyEvent.KEYCODE_DPAD_DOWN  -> { btnAspect.requestFocus(); showFullscreenControls(); true }
                KeyEvent.KEYCODE_DPAD_LEFT  -> { btnRewind.requestFocus();  showFullscreenControls(); true }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { btnSeekFwd.requestFocus(); showFullscreenControls(); true }
                else -> false
            }
        }
        btnSeekFwd.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP   -> { detailPV.requestFocus();    hideFullscreenControls(); true }
                KeyEvent.KEYCODE_DPAD_DOWN -> { btnReplay.requestFocus();   showFullscreenControls(); true }
                KeyEvent.KEYCODE_DPAD_LEFT -> { btnPlayPause.requestFocus(); showFullscreenControls(); true }
                else -> false
            }
        }

        // Buton Aspect Ratio navigare
        btnAspect.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP    -> { btnPlayPause.requestFocus(); showFullscreenControls(); true }
                KeyEvent.KEYCODE_DPAD_LEFT  -> { btnReplay.requestFocus();  showFullscreenControls(); true }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { btnReplay.requestFocus();  showFullscreenControls(); true }
                else -> false
            }
        }

        // Buton Replay navigare
        btnReplay.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP    -> { btnSeekFwd.requestFocus();    showFullscreenControls(); true }
                KeyEvent.KEYCODE_DPAD_LEFT  -> { btnAspect.requestFocus();     showFullscreenControls(); true }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { btnAspect.requestFocus();     showFullscreenControls(); true }
                else -> false
            }
        }

        // The labels start from the current state, since aspectMode stays the same across detail
        // screens.
        tvAspect.text = aspectModeLabel()
        updateFsPlayPauseIcon()
    }

    /**
     * Any value other than 1 or 2 is shown as Original.
     */
    private fun aspectModeLabel() = when (aspectMode) { 1 -> "Fill"; 2 -> "Center"; else -> "Original" }

    /**
     * Maps aspectMode to a resize mode: 1 stretches, 2 crops to fill, and anything else fits
     * inside the view.
     */
    private fun applyAspectMode(pv: PlayerView) {
        pv.resizeMode = when (aspectMode) {
            1    -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            2    -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
    }

    /**
     * The icon and the text label change together from the current play state.
     */
    private fun updateFsPlayPauseIcon() {
        findViewById<TextView>(R.id.tvFsPlayPauseIcon).text = if (player.isPlaying) "⏸" else "▶"
        findViewById<TextView>(R.id.tvFsStateLabel).text   = if (player.isPlaying) "Pause" else "Play"
    }

    /**
     * Shows the bar and restarts the 5 s auto-hide. The hide is scheduled only while playWhenReady
     * is set, so a paused item keeps its controls.
     */
    private fun showFullscreenControls() {
        findViewById<View>(R.id.fullscreenControlsBar).visibility = View.VISIBLE
        fsControlsVisible = true
        hideControlsHandler.removeCallbacks(hideControlsRunnable)
        // Removing first keeps repeated key presses from stacking several hide callbacks.
        if (player.playWhenReady) hideControlsHandler.postDelayed(hideControlsRunnable, 5000L)
    }

    /**
     * Hides the bar and cancels any pending auto-hide.
     */
    private fun hideFullscreenControls() {
        findViewById<View>(R.id.fullscreenControlsBar).visibility = View.GONE
        fsControlsVisible = false
        hideControlsHandler.removeCallbacks(hideControlsRunnable)
    }

    /**
     * Updates the seek bar and times every 500 ms from the player position.
     */
    private fun startSeekBarUpdates() {
        // Stopping first means calling this twice never leaves two loops running.
        stopSeekBarUpdates()
        val seekBar   = findViewById<SeekBar>(R.id.seekBarFs)
        val tvCurrent = findViewById<TextView>(R.id.tvFsCurrentTime)
        val tvTotal   = findViewById<TextView>(R.id.tvFsTotalTime)
        seekUpdateRunnable = object : Runnable {
            override fun run() {
                val dur = maxOf(0L, player.duration)
                val pos = maxOf(0L, player.currentPosition)
                if (dur > 0L) {
                    // Progress is out of 1000: 30 s into a 120 s item gives 250. While the
                    // duration is unknown or 0, the bar and labels are left unchanged.
                    seekBar.progress = (1000L * pos / dur).toInt()
                    tvCurrent.text   = formatMs(pos)
                    tvTotal.text     = formatMs(dur)
                }
                // The runnable reschedules itself, and only stopSeekBarUpdates ends the loop.
                seekUpdateHandler.postDelayed(this, 500L)
            }
        }
        seekUpdateHandler.post(seekUpdateRunnable!!)
    }

    /**
     * Removes the pending tick and forgets the runnable, so the next start creates a fresh one.
     */
    private fun stopSeekBarUpdates() {
        seekUpdateRunnable?.let { seekUpdateHandler.removeCallbacks(it) }
        seekUpdateRunnable = null
    }

    /**
     * Hours appear only when non-zero: 3725000 ms gives "1:02:05" and 65000 ms gives "1:05".
     */
    private fun formatMs(ms: Long): String {
        val s = ms / 1000; val h = s / 3600; val m = (s % 3600) / 60; val sc = s % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, sc) else "%d:%02d".format(m, sc)
    }

    /**
     * Stops playback, moves the player back to the main view, shows the channels layout again and
     * returns focus to the poster grid.
     */
    private fun exitMovieDetail() {
        Log.e("KARMA_BUG", "exitMovieDetail")
        // Stop player, detașează de detail, reatașează la main
        player.stop()
        player.clearMediaItems()
        val detailPV = findViewById<PlayerView>(R.id.detailPlayerView)
        val mainPV = findViewById<PlayerView>(R.id.playerView)
        detailPV.player = null
        mainPV.player = player

        // Ascunde movieDetailLayout, arată playerLayout
        findViewById<View>(R.id.movieDetailLayout).visibility = View.GONE
        findViewById<View>(R.id.playerLayout).visibility = View.VISIBLE
        // Both flags are cleared so the next back press goes from channels to home.
        inMovieDetail = false; isFullscreen = false

        // Refocus pe grid
        val gridView = findViewById<GridView>(R.id.gridChannels)
        gridView.post {
            gridView.requestFocus()
        }
    }

    // ==================== FAVORITES ====================

    private fun toggleFavorite(channel: Channel) {
        // Favorites are keyed by URL: the same URL in two sections is one favorite.
        if (channel.url in favoriteIds) {
            favoriteIds.remove(channel.url)
            showToast("Eliminat din favorite")
        } else {
            favoriteIds.add(channel.url)
            showToast("Adăugat la favorite")
        }
        // Saved on every toggle, so the set survives a restart without a separate save step.
        saveFavorites()

        // The same set is handed over again so the poster adapter's view stays current.
        posterAdapter?.favoriteIds = favoriteIds
        // In the favorites category the filter is applied again so a removed item leaves the list
        // at once. The grid keeps it, because setCategory skips a category it already has.
        if (selectedCategory == "❤️ Favorite") {
            applyCategoryFilter()
        } else {
            refreshChannelList()
        }
    }

    private fun loadFavorites() {
        val prefs = getSharedPreferences("karma_favorites", MODE_PRIVATE)
        // A mutable copy is made, which keeps edits off the set instance SharedPreferences
        // returned. A missing key gives an empty set.
        favoriteIds = prefs.getStringSet("favorites", mutableSetOf())?.toMutableSet() ?: mutableSetOf()
    }

    private fun saveFavorites() {
        val prefs = getSharedPreferences("karma_favorites", MODE_PRIVATE)
        // apply() writes asynchronously; the in-memory set is already up to date for the UI.
        prefs.edit().putStringSet("favorites", favoriteIds).apply()
    }

    // ==================== FULLSCREEN ====================

    private fun toggleFullscreen() {
        Log.e("KARMA_BUG", "toggleFullscreen: was=$isFullscreen categoryFilter=$categoryFilter")
        // Toggles the live/radio fullscreen by hiding the header, category list, EPG and channel
        // column. For movies and series, entering shows the player column and leaving stops
        // playback and returns to the grid.
        isFullscreen = !isFullscreen

        if (isFullscreen) {
            findViewById<View>(R.id.headerLayout).visibility = View.GONE
            findViewById<View>(R.id.listCategories).visibility = View.GONE
            findViewById<LinearLayout>(R.id.epgLayout).visibility = View.GONE
            findViewById<View>(R.id.channelsColumn).visibility = View.GONE

            // In movie and series mode the player column is hidden by default, so entering
            // fullscreen must show it and give the player focus.
            if (categoryFilter == "movie" || categoryFilter == "series") {
                Log.e("KARMA_BUG", "toggleFullscreen: showing playerRightColumn for movie/series")
                findViewById<View>(R.id.playerRightColumn).visibility = View.VISIBLE
                val playerView = findViewById<PlayerView>(R.id.playerView)
                playerView.post { playerView.requestFocus() }
            }
        } else {
            findViewById<View>(R.id.headerLayout).visibility = View.VISIBLE
            findViewById<View>(R.id.listCategories).visibility = View.VISIBLE
            findViewById<View>(R.id.channelsColumn).visibility = View.VISIBLE
            // On leaving, the EPG panel comes back only for live; radio keeps it hidden, as in
            // showPlayer.
            if (categoryFilter == "live") {
                findViewById<LinearLayout>(R.id.epgLayout).visibility = View.VISIBLE
            } else if (categoryFilter == "movie" || categoryFilter == "series") {
                // Ascunde playerRightColumn, oprește playback-ul
                findViewById<View>(R.id.playerRightColumn).visibility = View.GONE
                // Leaving movie or series fullscreen also ends playback, since the player column
                // is hidden again.
                player.stop()
                player.clearMediaItems()
                // Revino focus pe grid
                val gridView = findViewById<GridView>(R.id.gridChannels)
                gridView.post { gridView.requestFocus() }
            }
        }
        Log.e("KARMA_BUG", "toggleFullscreen: now=$isFullscreen")
    }

    // ==================== EPG ====================

    internal fun loadEpg(url: String) {
        // Downloads the XMLTV guide on its own thread, parses it into epgData and refreshes the
        // EPG panel for the current channel. An empty URL does nothing.
        if (url.isEmpty()) return
        Thread {
            try {
                // Plain URLConnection, with 5 s to connect and 15 s to read. The whole body is
                // read into memory before parsing.
                val connection = java.net.URL(url).openConnection()
                connection.connectTimeout = 5000
                connection.readTimeout = 15000
                val inputStream = connection.getInputStream()
                val xmlContent = inputStream.bufferedReader().use { it.readText() }
                // The map is replaced whole. Any failure keeps the previous epgData and is only
                // logged.
                epgData = epgParser.parse(xmlContent)
                runOnUiThread {
                    currentChannel?.let { updateEpgDisplay(it) }
                }
            } catch (e: Exception) {
                Log.e("KARMA_EPG", "Error loading EPG: ${e.message}", e)
            }
        }.start()
    }

    /**
     * Finds this channel's program list by loose name matching, then fills the now-playing title,
     * time, progress and upcoming list, or shows the no-guide state.
     */
    private fun updateEpgDisplay(channel: Channel?) {
        channel ?: return

        // Only ASCII letters and digits are kept, lowercased: "Digi Sport 1 HD" becomes
        // "digisport1hd".
        val cleanName = channel.name.replace(Regex("[^a-zA-Z0-9]"), "").lowercase()

        // EPG matching - caută după tvg-id sau nume
        var programs = epgData.entries.firstOrNull { (id, _) ->
            val cleanId = id.replace(Regex("[^a-zA-Z0-9]"), "").lowercase()
            // The first entry in map order whose cleaned id contains the name, or is contained in
            // it, wins. An id that cleans to an empty string is contained in every name.
            cleanName.isNotEmpty() && (cleanId.contains(cleanName) || cleanName.contains(cleanId))
        }?.value

        // Fallback on the first six characters: "digisport1hd" gives "digisp", which
        // "digisport1ro" contains.
        if (programs == null) {
            val shortName = cleanName.take(6)
            programs = epgData.entries.firstOrNull { (id, _) ->
                val cleanId = id.replace(Regex("[^a-zA-Z0-9]"), "").lowercase()
                shortName.isNotEmpty() && (cleanId.contains(shortName) || shortName.contains(cleanId))
            }?.value
        }

        // Times are formatted in the device's default time zone.
        val sdf = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault())

        if (programs != null) {
            // When no program is current, the current-program fields keep their previous text;
            // only the upcoming list is rebuilt.
            val current = epgParser.getCurrentProgram(programs)
            if (current != null) {
                findViewById<TextView>(R.id.tvCurrentProgram).text = current.title
                findViewById<TextView>(R.id.tvCurrentDescription).text = current.description
                val start = sdf.format(java.util.Date(current.startTime))
                val end = sdf.format(java.util.Date(current.endTime))
                findViewById<TextView>(R.id.tvCurrentTime).text = "$start - $end"

                val now = System.currentTimeMillis()
                // Percent elapsed, clamped to 0..100: a 20:00–21:00 program at 20:15 gives 25.
                val progress = ((now - current.startTime) * 100 / (current.endTime - current.startTime)).toInt()
                findViewById<ProgressBar>(R.id.epgProgress).progress = progress.coerceIn(0, 100)
            }

            val nextContainer = findViewById<LinearLayout>(R.id.nextProgramsContainer)
            nextContainer.removeAllViews()
            // The upcoming rows are removed and inflated again on every call.
            val next = epgParser.getNextPrograms(programs)
            for (prog in next) {
                val itemView = layoutInflater.inflate(R.layout.epg_next_item, nextContainer, false)
                val startStr = sdf.format(java.util.Date(prog.startTime))
                itemView.findViewById<TextView>(R.id.tvNextTime).text = startStr
                itemView.findViewById<TextView>(R.id.tvNextTitle).text = prog.title
                itemView.findViewById<TextView>(R.id.tvNextDescription).text = prog.description
                nextContainer.addView(itemView)
            }
        } else {
            // EPG not available
            findViewById<TextView>(R.id.tvCurrentProgram).text = "EPG indisponibil"
            // With no match, every EPG field is blanked so the previous channel's guide does not
            // remain.
            findViewById<TextView>(R.id.tvCurrentDescription).text = ""
            findViewById<TextView>(R.id.tvCurrentTime).text = ""
            findViewById<ProgressBar>(R.id.epgProgress).progress = 0
            findViewById<LinearLayout>(R.id.nextProgramsContainer).removeAllViews()
        }
    }

    // ==================== UTILS ====================

    private fun showToast(msg: String) {
        // Posts to the main looper, so worker threads can call it too.
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        }
    }

    // The activation portal; the system property karma.server.url points it elsewhere.
    private val SERVER_URL = System.getProperty("karma.server.url") ?: "https://iptv-portal.example"

    /**
     * Releases the wake lock taken in onCreate and the player that every view shared.
     */
    override fun onDestroy() {
        wakeLock?.release()
        super.onDestroy()
        player.release()
    }
}
