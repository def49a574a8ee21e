/*
 * Supplies channel posters to an adapter view from a filtered ChannelsDatabase query. Rows are
 * loaded in pages of 100 only when a position is requested, and at most 5 pages are kept in an
 * access-ordered map. Filter state lives in fields. Every setter clears the page cache, recomputes
 * totalCount and then notifies the view, so getCount and getItem match the new filter. In
 * favorites mode the whole favorites list is loaded at once and served without paging.
 */
package com.example.karma

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

class PaginatedPosterAdapter(
    private val context: Context,
    private val db: ChannelsDatabase,
    private val playlistId: Int,
    private var type: String,
    private var category: String? = null,
    private var searchQuery: String? = null
) : BaseAdapter() {

    /**
     * Number of rows reported to the view. getItem returns null for any position outside 0 until
     * totalCount.
     */
    private var totalCount = 0

    companion object {
        private const val PAGE_SIZE = 100   // 100 itemi/pagina
        private const val CACHE_PAGES = 5   // keep 5 pages in RAM (500 items)
    }

    // LRU cache of pages
    private val pageCache = LinkedHashMap<Int, List<Channel>>(CACHE_PAGES, 0.75f, true)

    // URL of the currently playing channel
    var currentChannelUrl: String? = null

    // Favorites support
    var favoritesMode = false
    /**
     * Holds channel URLs, not ids. getView matches them against Channel.url, and the favorites
     * query loads channels by them.
     */
    var favoriteIds: Set<String> = emptySet()
    var onFavoriteToggle: ((Channel) -> Unit)? = null
    /**
     * Filled only by the favorites branch of recalculateCount, and read only while favoritesOnly
     * is true.
     */
    private var favoritesList: List<Channel> = emptyList()
    /**
     * setFilter and setCategory recompute this from whether the category equals the favorites
     * label.
     */
    var favoritesOnly = false // Set to true when viewing the favorites category

    /**
     * Runs after the field initializers, so favoritesOnly is still false here and the first count
     * always uses the regular path.
     */
    init {
        recalculateCount()
    }

    /**
     * The favorites path loads the full list and returns early, so a search query has no effect
     * while favoritesOnly is true.
     */
    fun recalculateCount() {
        Log.e("KARMA_BUG", "recalculateCount: favoritesOnly=$favoritesOnly favoriteIds.size=${favoriteIds.size} category='$category' type=$type")
        if (favoritesOnly) {
            favoritesList = db.loadChannelsByUrls(playlistId, type, favoriteIds)
            totalCount = favoritesList.size
            pageCache.clear()
            Log.e("KARMA_BUG", "recalculateCount: favoritesOnly result totalCount=$totalCount")
            return
        }
        // A non-empty search takes precedence over category. For example, category "Sport" with
        // search "" falls through to the type-and-category count.
        totalCount = when {
            searchQuery?.isNotEmpty() == true -> db.getCountBySearch(playlistId, type, category, searchQuery!!)
            // The favorites label reaches this branch only when favoritesOnly is false, as during
            // init. It then counts every channel of the type.
            category == null || category == "Toate" || category == "❤️ Favorite" -> db.getCountByType(playlistId, type)
            else -> db.getCountByTypeAndCategory(playlistId, type, category!!)
        }
        Log.e("KARMA_BUG", "recalculateCount: regular result totalCount=$totalCount")
    }

    fun setFilter(newType: String, newCategory: String?, newSearch: String?) {
        type = newType
        category = newCategory
        searchQuery = newSearch
        favoritesOnly = newCategory == "❤️ Favorite"
        pageCache.clear()  // invalidăm cache la schimbare filtru
        recalculateCount()
        notifyDataSetChanged()
    }

    /** Schimbare rapidă doar categorie — fără să atingem searchQuery */
    fun setCategory(newCategory: String?) {
        Log.e("KARMA_BUG", "setCategory called with newCategory='$newCategory' (current='$category')")
        // An unchanged category returns before any reload or notify, which avoids redundant
        // queries when the same tab is selected again.
        if (category == newCategory) {
            Log.e("KARMA_BUG", "setCategory: same category, skip")
            return
        }
        category = newCategory
        favoritesOnly = newCategory == "❤️ Favorite"
        Log.e("KARMA_BUG", "setCategory: favoritesOnly=$favoritesOnly favoriteIds.size=${favoriteIds.size}")
        pageCache.clear()
        recalculateCount()
        Log.e("KARMA_BUG", "setCategory: after recalc, totalCount=$totalCount")
        notifyDataSetChanged()
    }

    /** Schimbare rapidă doar search — fără să atingem category */
    fun setSearch(newQuery: String?) {
        // Leaves category and favoritesOnly untouched, so it only changes results outside
        // favorites mode.
        if (searchQuery == newQuery) return
        searchQuery = newQuery
        pageCache.clear()
        recalculateCount()
        notifyDataSetChanged()
    }

    override fun getCount(): Int = totalCount

    /**
     * Maps a position to a page and a slot. For example, position 250 gives page 2, slot 50, and a
     * load from offset 200 on a cache miss.
     */
    override fun getItem(position: Int): Channel? {
        if (position < 0 || position >= totalCount) return null

        // Favorites mode: serve from favoritesList
        if (favoritesOnly) {
            // Guards the case where the list is shorter than totalCount.
            return if (position < favoritesList.size) favoritesList[position] else null
        }

        val pageNum = position / PAGE_SIZE
        val inPageIdx = position % PAGE_SIZE

        val cached = pageCache[pageNum]
        if (cached != null) {
            // The last page can hold fewer than 100 rows, so slots past its size yield null.
            return if (inPageIdx < cached.size) cached[inPageIdx] else null
        }

        // Load page from DB
        val offset = pageNum * PAGE_SIZE
        val page = db.loadChannelsPage(
            playlistId, type, category, searchQuery, offset, PAGE_SIZE
        )
        pageCache[pageNum] = page

        // Evict oldest page if over limit
        while (pageCache.size > CACHE_PAGES) {
            pageCache.remove(pageCache.keys.first())
        }

        return if (inPageIdx < page.size) page[inPageIdx] else null
    }

    /**
     * The id is the position, so ids are not stable across filter changes.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: PosterHolder

        // A recycled row reuses the holder stored in its tag instead of calling findViewById
        // again.
        if (convertView == null) {
            view = LayoutInflater.from(context)
                .inflate(R.layout.channel_poster_item, parent, false)
            holder = PosterHolder(
                title = view.findViewById(R.id.posterTitle),
                poster = view.findViewById(R.id.posterImage)
            )
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as PosterHolder
        }

        val ch = getItem(position)
        // A missing row shows a placeholder and clears the poster tag, so the next real logo is
        // not skipped by the tag check below.
        if (ch == null) {
            holder.title.text = "..."
            holder.poster.setImageResource(R.drawable.ic_movie_placeholder)
            holder.poster.tag = null
            return view
        }

        val isFav = favoriteIds.contains(ch.url)
        holder.title.text = if (isFav) "❤️ ${ch.name}" else ch.name

        if (ch.logo.isNotEmpty()) {
            // The tag holds the logo URL last requested for this ImageView. A recycled row already
            // showing that logo skips a new Glide request.
            if (holder.poster.tag != ch.logo) {
                holder.poster.tag = ch.logo
                // Glide caches on disk, gives up after 5000 ms and decodes at 160 by 240, falling
                // back to the placeholder on error.
                Glide.with(context)
                    .load(ch.logo)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(false)
                    .placeholder(R.drawable.ic_movie_placeholder)
                    .error(R.drawable.ic_movie_placeholder)
                    .timeout(5000)
                    .override(160, 240)
                    .into(holder.poster)
            }
        } else {
            // Clearing the tag ensures a later logo on this recycled view is always loaded.
            holder.poster.setImageResource(R.drawable.ic_movie_placeholder)
            holder.poster.tag = null
        }

        return view
    }

    private data class PosterHolder(
        val title: TextView,
        val poster: ImageView
    )
}
