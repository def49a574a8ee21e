/*
 * Caches parsed playlist channels and per-playlist metadata in a local SQLite database, with every
 * row tagged by playlist_id so several playlists can share one file. saveChannels replaces one
 * playlist's channels and metadata inside a single transaction. The count, page, category, URL and
 * metadata readers then query those rows, always filtered by playlist_id and usually by type.
 * clearPlaylist and clearAll remove rows but keep the schema. A schema version bump goes through
 * onUpgrade, which drops both tables, so every playlist must be saved again afterwards.
 */
package com.example.karma

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class ChannelsDatabase(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    companion object {
        private const val DB_NAME = "karma_channels.db"
        /**
         * Raising this value makes onUpgrade run on the next open, which drops all cached channels
         * and metadata.
         */
        private const val DB_VERSION = 1
        private const val TABLE_CHANNELS = "channels"
        private const val TABLE_METADATA = "metadata"
    }

    /**
     * Runs each time a connection is opened, before onCreate or onUpgrade. WAL lets the read
     * methods keep working while saveChannels holds a write transaction. synchronous=NORMAL
     * reduces fsync calls. A positive cache_size is counted in pages. temp_store=MEMORY keeps
     * temporary sort data, such as that used by GROUP BY, in memory.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        db.enableWriteAheadLogging()
        db.execSQL("PRAGMA synchronous=NORMAL;")
        db.execSQL("PRAGMA cache_size=8000;")
        db.execSQL("PRAGMA temp_store=MEMORY;")
    }

    /**
     * Creates both tables and indexes on first open only.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // The composite key means a channel id only needs to be unique within one playlist. A
        // repeated id inside one saveChannels list makes executeInsert throw, and the whole save
        // rolls back.
        db.execSQL("""
            CREATE TABLE $TABLE_CHANNELS (
                id INTEGER NOT NULL,
                name TEXT,
                logo TEXT,
                category TEXT,
                url TEXT,
                type TEXT,
                playlist_id INTEGER NOT NULL,
                PRIMARY KEY (id, playlist_id)
            )
        """.trimIndent())
        // Serves the playlist_id + type filter shared by the count, load and category queries.
        db.execSQL("CREATE INDEX idx_playlist_type ON $TABLE_CHANNELS(playlist_id, type)")
        // Adds category so category-filtered counts and pages, and the GROUP BY in
        // getCategoriesForType, can use the index.
        db.execSQL("CREATE INDEX idx_playlist_type_cat ON $TABLE_CHANNELS(playlist_id, type, category)")
        
        // One row per playlist, enforced by the primary key. saveChannels deletes the old row
        // before inserting so the key never conflicts.
        db.execSQL("""
            CREATE TABLE $TABLE_METADATA (
                playlist_id INTEGER PRIMARY KEY,
                playlist_name TEXT,
                playlist_expiry TEXT,
                trial_days_left TEXT,
                live_keywords TEXT,
                movie_keywords TEXT,
                series_keywords TEXT,
                radio_keywords TEXT,
                tvg_url TEXT,
                saved_at INTEGER,
                m3u_size INTEGER
            )
        """.trimIndent())
    }

    /**
     * Ignores both version numbers and rebuilds from scratch, so all cached data is lost on any
     * upgrade.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE_CHANNELS")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_METADATA")
        onCreate(db)
    }

    /**
     * Mirrors one metadata row. getMetadata turns NULL text columns into "".
     */
    data class M3uMeta(
        val playlistId: Int,
        val playlistName: String,
        val playlistExpiry: String,
        val trialDaysLeft: String,
        val liveKeywords: String,
        val movieKeywords: String,
        val seriesKeywords: String,
        val radioKeywords: String,
        val tvgUrl: String,
        val savedAt: Long,
        val m3uSize: Int
    )

    /**
     * Deletes and inserts inside one transaction, so readers never see a half-replaced playlist.
     * If any step throws, endTransaction rolls back and the previous data stays in place. An empty
     * channels list still clears the playlist's channels and rewrites its metadata.
     */
    fun saveChannels(channels: List<Channel>, meta: M3uMeta) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete(TABLE_CHANNELS, "playlist_id = ?", arrayOf(meta.playlistId.toString()))
            db.delete(TABLE_METADATA, "playlist_id = ?", arrayOf(meta.playlistId.toString()))

            // Compiled once and rebound for every row, so the SQL is not parsed again for each of
            // what may be thousands of channels.
            val stmt = db.compileStatement("""
                INSERT INTO $TABLE_CHANNELS (id, name, logo, category, url, type, playlist_id)
                VALUES (?, ?, ?, ?, ?, ?, ?)
            """.trimIndent())

            stmt.use { channels.forEach { ch ->
                stmt.clearBindings()
                stmt.bindLong(1, ch.id.toLong())
                stmt.bindString(2, ch.name)
                stmt.bindString(3, ch.logo)
                stmt.bindString(4, ch.category)
                stmt.bindString(5, ch.url)
                stmt.bindString(6, ch.type)
                // The playlist id comes from meta, not from the channel, so every inserted row
                // belongs to meta's playlist.
                stmt.bindLong(7, meta.playlistId.toLong())
                stmt.executeInsert()
            } }

            val mv = ContentValues().apply {
                put("playlist_id", meta.playlistId)
                put("playlist_name", meta.playlistName)
                put("playlist_expiry", meta.playlistExpiry)
                put("trial_days_left", meta.trialDaysLeft)
                put("live_keywords", meta.liveKeywords)
                put("movie_keywords", meta.movieKeywords)
                put("series_keywords", meta.seriesKeywords)
                put("radio_keywords", meta.radioKeywords)
                put("tvg_url", meta.tvgUrl)
                put("saved_at", meta.savedAt)
                put("m3u_size", meta.m3uSize)
            }
            db.insert(TABLE_METADATA, null, mv)

            // Reached only when nothing above threw. Without this call, endTransaction rolls back
            // every delete and insert.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Count după Type */
    fun getCountByType(playlistId: Int, type: String): Int {
        val db = readableDatabase
        val args = arrayOf(playlistId.toString(), type)
        // COUNT(*) always yields exactly one row, so the fallback of 0 is only a guard.
        db.rawQuery("SELECT COUNT(*) FROM $TABLE_CHANNELS WHERE playlist_id = ? AND type = ?", args).use { cursor ->
            if (cursor.moveToFirst()) {
                return cursor.getInt(0)
            }
        }
        return 0
    }

    /** Count după Type + Category */
    fun getCountByTypeAndCategory(playlistId: Int, type: String, category: String): Int {
        val db = readableDatabase
        val args = arrayOf(playlistId.toString(), type, category)
        db.rawQuery("SELECT COUNT(*) FROM $TABLE_CHANNELS WHERE playlist_id = ? AND type = ? AND category = ?", args).use { cursor ->
            if (cursor.moveToFirst()) return cursor.getInt(0)
        }
        return 0
    }

    /** Count cu filtru de căutare (search LIKE), opțional și după categorie (fără "Toate") */
    fun getCountBySearch(playlistId: Int, type: String, category: String?, query: String): Int {
        val db = readableDatabase
        // The query is wrapped for a substring match. For example, "news" becomes "%news%" and
        // matches "BBC News HD". NOCASE folds only ASCII letters. An empty query gives "%%", which
        // matches every non-null name.
        val likePattern = "%$query%"
        // Both null and the "Toate" label mean no category clause, so the count spans every
        // category of the type.
        val (sql, args) = if (category != null && category != "Toate") {
            Pair(
                "SELECT COUNT(*) FROM $TABLE_CHANNELS WHERE playlist_id = ? AND type = ? AND category = ? AND name LIKE ? COLLATE NOCASE",
                arrayOf(playlistId.toString(), type, category, likePattern)
            )
        } else {
            Pair(
                "SELECT COUNT(*) FROM $TABLE_CHANNELS WHERE playlist_id = ? AND type = ? AND name LIKE ? COLLATE NOCASE",
                arrayOf(playlistId.toString(), type, likePattern)
            )
        }
        db.rawQuery(sql, args).use { cursor ->
            if (cursor.moveToFirst()) return cursor.getInt(0)
        }
        return 0
    }

    /** Load după Type */
    fun loadChannelsByType(playlistId: Int, type: String): List<Channel> {
        val db = readableDatabase
        val sql = "SELECT id, name, logo, category, url, type FROM $TABLE_CHANNELS WHERE playlist_id = ? AND type = ? ORDER BY id ASC"
        val args = arrayOf(playlistId.toString(), type)
        db.rawQuery(sql, args).use { cursor ->
            val list = ArrayList<Channel>(cursor.count)
            while (cursor.moveToNext()) {
                // NULL text columns become "", and a NULL type falls back to "live".
                list.add(
                    Channel(
                        id = cursor.getInt(0),
                        name = cursor.getString(1) ?: "",
                        logo = cursor.getString(2) ?: "",
                        category = cursor.getString(3) ?: "",
                        url = cursor.getString(4) ?: "",
                        type = cursor.getString(5) ?: "live"
                    )
                )
            }
            return list
        }
    }

    /** Incarcare paginata pentru DB.
     * Suporta filtru de categorie (fără "Toate" și Favorite) + filtru de cautare in SQL (LIKE).
     */
    fun loadChannelsPage(playlistId: Int, type: String, category: String?, searchQuery: String?, offset: Int, limit: Int): List<Channel> {
        val db = readableDatabase
        val whereClauses = mutableListOf("playlist_id = ?", "type = ?")
        val args = mutableListOf<String>(playlistId.toString(), type)
        
        // Null, "Toate" and "❤️ Favorite" all skip the category clause, so these pages span every
        // category of the type.
        if (category != null && category != "Toate" && category != "❤️ Favorite") {
            whereClauses.add("category = ?")
            args.add(category)
        }
        // Unlike getCountBySearch, a null or empty query adds no name clause at all.
        if (!searchQuery.isNullOrEmpty()) {
            whereClauses.add("name LIKE ? COLLATE NOCASE")
            args.add("%$searchQuery%")
        }
        
        val where = whereClauses.joinToString(" AND ")
        // limit and offset are Int values placed straight into the SQL rather than bound. ORDER BY
        // id keeps page boundaries stable. For example, offset 100 with limit 50 returns the 101st
        // to 150th matching rows by id.
        val sql = "SELECT id, name, logo, category, url, type FROM $TABLE_CHANNELS WHERE $where ORDER BY id ASC LIMIT $limit OFFSET $offset"
        db.rawQuery(sql, args.toTypedArray()).use { cursor ->
            val list = ArrayList<Channel>(limit)
            while (cursor.moveToNext()) {
                list.add(
                    Channel(
                        id = cursor.getInt(0),
                        name = cursor.getString(1) ?: "",
                        logo = cursor.getString(2) ?: "",
                        category = cursor.getString(3) ?: "",
                        url = cursor.getString(4) ?: "",
                        type = cursor.getString(5) ?: "live"
                    )
                )
            }
            return list
        }
    }

    fun getCategoriesForType(playlistId: Int, type: String): List<Pair<String, Int>> {
        val db = readableDatabase
        // GROUP BY also yields a group for NULL or empty categories.
        val sql = """SELECT category, COUNT(*) FROM $TABLE_CHANNELS WHERE playlist_id = ? AND type = ? GROUP BY category ORDER BY category ASC"""
        val args = arrayOf(playlistId.toString(), type)
        db.rawQuery(sql, args).use { cursor ->
            val list = ArrayList<Pair<String, Int>>(50)
            while (cursor.moveToNext()) {
                val category = cursor.getString(0) ?: ""
                val count = cursor.getInt(1)
                // Those blank groups are dropped here, so the counts in the result can sum to less
                // than getCountByType for the same type.
                if (category.isNotEmpty()) {
                    list.add(Pair(category, count))
                }
            }
            return list
        }
    }

    /** Cauta un canal dupa URL */
    fun findChannelByUrl(playlistId: Int, url: String): Channel? {
        val db = readableDatabase
        // url is not unique, and there is no ORDER BY. If several rows share the URL, which one
        // comes back is not defined.
        val sql = "SELECT id, name, logo, category, url, type FROM $TABLE_CHANNELS WHERE playlist_id = ? AND url = ? LIMIT 1"
        val args = arrayOf(playlistId.toString(), url)
        db.rawQuery(sql, args).use { cursor ->
            if (cursor.moveToFirst()) {
                return Channel(
                    id = cursor.getInt(0),
                    name = cursor.getString(1) ?: "",
                    logo = cursor.getString(2) ?: "",
                    category = cursor.getString(3) ?: "",
                    url = cursor.getString(4) ?: "",
                    type = cursor.getString(5) ?: "live"
                )
            }
        }
        return null
    }

    fun loadChannelsByUrls(playlistId: Int, type: String, urls: Set<String>): List<Channel> {
        // With no URLs there is nothing to match, so the method returns without opening a query.
        if (urls.isEmpty()) return emptyList()
        val db = readableDatabase
        // Builds one placeholder per URL. For example, {a, b} gives "?,?" with args [playlistId,
        // type, a, b], matching the order of the adds below.
        val placeholders = urls.joinToString(",") { "?" }
        // Results follow id order, not the iteration order of the set. URLs with no row are simply
        // absent from the result.
        val sql = "SELECT id, name, logo, category, url, type FROM $TABLE_CHANNELS WHERE playlist_id = ? AND type = ? AND url IN ($placeholders) ORDER BY id ASC"
        val args = mutableListOf<String>()
        args.add(playlistId.toString())
        args.add(type)
        args.addAll(urls)
        
        db.rawQuery(sql, args.toTypedArray()).use { cursor ->
            val list = ArrayList<Channel>(urls.size)
            while (cursor.moveToNext()) {
                list.add(
                    Channel(
                        id = cursor.getInt(0),
                        name = cursor.getString(1) ?: "",
                        logo = cursor.getString(2) ?: "",
                        category = cursor.getString(3) ?: "",
                        url = cursor.getString(4) ?: "",
                        type = cursor.getString(5) ?: "live"
                    )
                )
            }
            return list
        }
    }

    /**
     * Returns null when the playlist was never saved or has been cleared.
     */
    fun getMetadata(playlistId: Int): M3uMeta? {
        val db = readableDatabase
        val sql = "SELECT playlist_id, playlist_name, playlist_expiry, trial_days_left, live_keywords, movie_keywords, series_keywords, radio_keywords, tvg_url, saved_at, m3u_size FROM $TABLE_METADATA WHERE playlist_id = ?"
        db.rawQuery(sql, arrayOf(playlistId.toString())).use { cursor ->
            if (cursor.moveToFirst()) {
                return M3uMeta(
                    playlistId = cursor.getInt(0),
                    playlistName = cursor.getString(1) ?: "",
                    playlistExpiry = cursor.getString(2) ?: "",
                    trialDaysLeft = cursor.getString(3) ?: "",
                    liveKeywords = cursor.getString(4) ?: "",
                    movieKeywords = cursor.getString(5) ?: "",
                    seriesKeywords = cursor.getString(6) ?: "",
                    radioKeywords = cursor.getString(7) ?: "",
                    tvgUrl = cursor.getString(8) ?: "",
                    savedAt = cursor.getLong(9),
                    m3uSize = cursor.getInt(10)
                )
            }
        }
        return null
    }

    /**
     * Performs the same two deletes as saveChannels without re-inserting, all in one transaction,
     * so channels and metadata disappear together.
     */
    fun clearPlaylist(playlistId: Int) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete(TABLE_CHANNELS, "playlist_id = ?", arrayOf(playlistId.toString()))
            db.delete(TABLE_METADATA, "playlist_id = ?", arrayOf(playlistId.toString()))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * A null where clause deletes every row of every playlist. The tables and indexes stay in
     * place.
     */
    fun clearAll() {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete(TABLE_CHANNELS, null, null)
            db.delete(TABLE_METADATA, null, null)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
}
