/*
 * Tests ChannelsDatabase on Robolectric's application context: replacing a playlist's rows,
 * rollback of a failing save, counts, categories, search, lookups by URL, paging and clearing.
 * Channels and metadata are stored per playlist id, so several playlists live side by side and
 * every query names the one it reads.
 */
package com.example.karma

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChannelsDatabaseTest {

    private val db = ChannelsDatabase(RuntimeEnvironment.getApplication())

    /**
     * Every metadata field gets a value, so comparing the loaded metadata with equals checks them
     * all.
     */
    private fun meta(id: Int, name: String = "P$id") =
        ChannelsDatabase.M3uMeta(id, name, "2027-01-01", "7", "l", "m", "s", "r", "http://epg", 1234L, 99)

    private fun ch(id: Int, type: String, category: String, name: String = "Ch $id") =
        Channel(id, name, "logo$id", category, "http://u/$id", type)

    @Test
    fun saveReplacesThePlaylistAndAFailingSaveLeavesTheOldRows() {
        // The third save replaces all of playlist 1, dropping its movie, while playlist 2 keeps
        // its row.
        db.saveChannels(listOf(ch(0, "live", "News"), ch(1, "live", "News"), ch(2, "movie", "Drama")), meta(1))
        db.saveChannels(listOf(ch(0, "live", "Kids")), meta(2))
        db.saveChannels(listOf(ch(5, "live", "Sport")), meta(1, "New"))

        assertEquals(listOf("Ch 5"), db.loadChannelsByType(1, "live").map { it.name })
        assertEquals(0, db.getCountByType(1, "movie"))
        assertEquals("New", db.getMetadata(1)!!.playlistName)
        assertEquals(1, db.getCountByType(2, "live"))

        // Two channels with one id break the primary key: the whole save rolls back.
        val failed = runCatching {
            // The duplicate id fails inside the save, so neither the channels nor the metadata of
            // playlist 1 change.
            db.saveChannels(listOf(ch(7, "live", "A"), ch(7, "live", "B")), meta(1, "Broken"))
        }
        assertTrue(failed.isFailure)
        assertEquals(listOf("Ch 5"), db.loadChannelsByType(1, "live").map { it.name })
        assertEquals("New", db.getMetadata(1)!!.playlistName)
    }

    @Test
    fun countCategorySearchAndUrlQueries() {
        db.saveChannels(listOf(
            ch(0, "movie", "Drama", "The Big Film"), ch(1, "movie", "Drama", "Small"),
            ch(2, "movie", "Comedy", "big laugh"), ch(3, "movie", "", "No category"),
            ch(4, "live", "Drama", "Big live")
        ), meta(1))

        assertEquals(4, db.getCountByType(1, "movie"))
        assertEquals(2, db.getCountByTypeAndCategory(1, "movie", "Drama"))
        // LIKE ignores case; "Toate" means no category filter.
        assertEquals(2, db.getCountBySearch(1, "movie", "Toate", "BIG"))
        // Category and search combine: only "The Big Film" is Drama and contains "big".
        assertEquals(1, db.getCountBySearch(1, "movie", "Drama", "big"))
        // Empty names are left out; the sort is by name.
        assertEquals(listOf("Comedy" to 1, "Drama" to 2), db.getCategoriesForType(1, "movie"))
        // Only URLs in this playlist with the asked type come back: u/4 is live and x is unknown.
        assertEquals(listOf(2), db.loadChannelsByUrls(1, "movie", setOf("http://u/2", "http://u/4", "http://x")).map { it.id })
        // An empty set gives an empty list.
        assertEquals(emptyList<Channel>(), db.loadChannelsByUrls(1, "movie", emptySet()))
        assertEquals("Big live", db.findChannelByUrl(1, "http://u/4")!!.name)
        // URL lookups stay within the given playlist.
        assertNull(db.findChannelByUrl(2, "http://u/4"))
    }

    @Test
    fun pagesFollowIdOrderAndFilters() {
        // 250 series; even ids are in Even and odd ids in Odd.
        db.saveChannels((0 until 250).map { ch(it, "series", if (it % 2 == 0) "Even" else "Odd") }, meta(3))

        // Arguments run playlist, type, category, search, offset, limit; offset 200 with limit 100
        // leaves only the last 50 rows.
        assertEquals((200 until 250).toList(), db.loadChannelsPage(3, "series", null, null, 200, 100).map { it.id })
        // Odd ids are 1, 3, 5, 7, ...; skipping 2 and taking 2 gives 5 and 7.
        assertEquals(listOf(5, 7), db.loadChannelsPage(3, "series", "Odd", null, 2, 2).map { it.id })
        // The favourites label pages the whole type, like "Toate".
        assertEquals(100, db.loadChannelsPage(3, "series", "❤️ Favorite", null, 0, 100).size)
        // "ch 12" matches Ch 12 and Ch 120 to Ch 129 in id order; a limit of 3 keeps 12, 120 and
        // 121.
        assertEquals(listOf(12, 120, 121), db.loadChannelsPage(3, "series", null, "ch 12", 0, 3).map { it.id })
    }

    @Test
    fun metadataRoundTripAndClearing() {
        db.saveChannels(listOf(ch(0, "live", "News")), meta(1))
        db.saveChannels(listOf(ch(0, "live", "News")), meta(2))
        // Saving playlist 2 leaves playlist 1's metadata unchanged.
        assertEquals(meta(1), db.getMetadata(1))

        // Clearing playlist 1 removes its metadata and channels but leaves playlist 2 as it was.
        db.clearPlaylist(1)
        assertNull(db.getMetadata(1))
        assertEquals(0, db.getCountByType(1, "live"))
        assertEquals(1, db.getCountByType(2, "live"))

        // clearAll empties every playlist, metadata included.
        db.clearAll()
        assertNull(db.getMetadata(2))
        assertEquals(0, db.getCountByType(2, "live"))
    }
}
