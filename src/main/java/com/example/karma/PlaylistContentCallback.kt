/*
 * Handles the playlist HTTP response, turning it into an ErrorState or a saved channel list. On
 * success it parses the M3U text and stores the channels and metadata in channelsDb. It then keeps
 * the live and radio lists on the activity, starts EPG loading if the header names a guide and
 * finally shows the home screen. OkHttp invokes these methods off the main thread, so every UI
 * change goes through runOnUiThread. tStart is used only for the download timing log.
 */
package com.example.karma

import android.content.Context
import android.util.Log
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class PlaylistContentCallback(
    private val mainActivity: MainActivity,
    private val tStart: Long,
    private val playlistId: Int
) : Callback {

    /**
     * A network failure is reported as TRIAL_EXPIRED, the same as any unsuccessful code other than
     * 403 or 404.
     */
    override fun onFailure(call: Call, e: IOException) {
        mainActivity.runOnUiThread { mainActivity.showNotActivated(ErrorState.TRIAL_EXPIRED) }
    }

    override fun onResponse(call: Call, response: Response) {
        val code = response.code
        // A null body becomes empty, which later fails the #EXTM3U check and shows INVALID_LIST.
        val body = response.body?.string() ?: ""
        // Checked before isSuccessful so these two codes map to INVALID_LIST rather than
        // TRIAL_EXPIRED.
        if (code == 403 || code == 404) {
            mainActivity.runOnUiThread { mainActivity.showNotActivated(ErrorState.INVALID_LIST) }
            return
        }
        if (!response.isSuccessful) {
            mainActivity.runOnUiThread { mainActivity.showNotActivated(ErrorState.TRIAL_EXPIRED) }
            return
        }
        // A successful response whose text lacks the M3U marker anywhere is rejected as
        // INVALID_LIST.
        if (!body.contains("#EXTM3U")) {
            mainActivity.runOnUiThread { mainActivity.showNotActivated(ErrorState.INVALID_LIST) }
            return
        }
        Log.e("KARMA_PERF", "M3U downloaded in ${System.currentTimeMillis() - tStart}ms, size=${body.length}")
        mainActivity.updateSplashStatus("Parsing channels...")

        val tParse = System.currentTimeMillis()
        val parsed = mainActivity.parseM3UFromText(body)
        Log.e("KARMA_PERF", "parseM3U DONE in ${System.currentTimeMillis() - tParse}ms, channels=${parsed.size}")

        mainActivity.updateSplashStatus("Saving to cache...")
        val tSave = System.currentTimeMillis()

        // Extract EPG URL from M3U header
        val firstLine = body.substringBefore('\n')
        // Only the header line is searched, and the first matching attribute wins. For example,
        // url-tvg="abc" yields abc. No match yields an empty string, which skips EPG loading.
        val epgUrl = Regex("""(?:x-tvg-url|tvg-url|url-tvg)="([^"]*)"""")
            .find(firstLine)?.groupValues?.get(1) ?: ""

        val meta = ChannelsDatabase.M3uMeta(
            playlistId = playlistId,
            playlistName = mainActivity.playlistName,
            playlistExpiry = mainActivity.playlistExpiry,
            trialDaysLeft = mainActivity.trialDaysLeft,
            liveKeywords = mainActivity.liveKeywords,
            movieKeywords = mainActivity.movieKeywords,
            seriesKeywords = mainActivity.seriesKeywords,
            radioKeywords = mainActivity.radioKeywords,
            tvgUrl = epgUrl,
            savedAt = System.currentTimeMillis(),
            m3uSize = body.length
        )
        // Channels are saved before the in-memory lists are assigned. Types other than live and
        // radio are kept only in the database.
        mainActivity.channelsDb.saveChannels(parsed, meta)
        Log.e("KARMA_PERF", "channelsDb.saveChannels DONE in ${System.currentTimeMillis() - tSave}ms")

        val tFilter = System.currentTimeMillis()
        mainActivity.liveChannels = parsed.filter { it.type == "live" }
        mainActivity.radioChannels = parsed.filter { it.type == "radio" }
        Log.e("KARMA_PERF", "Filter live+radio in ${System.currentTimeMillis() - tFilter}ms - live=${mainActivity.liveChannels.size}, radio=${mainActivity.radioChannels.size}")

        // Încărcăm EPG-ul automat dacă există URL
        if (epgUrl.isNotEmpty()) {
            mainActivity.loadEpg(epgUrl)
        }

        // Revenire pe UI / Tranziție Home
        mainActivity.runOnUiThread {
            // The playlist becomes current and is persisted only after a successful parse and
            // save. apply writes in the background.
            mainActivity.currentPlaylistId = playlistId
            mainActivity.getSharedPreferences("myplayer", Context.MODE_PRIVATE).edit()
                .putInt("current_playlist_id", playlistId).apply()
            mainActivity.showHome()
        }
    }
}
