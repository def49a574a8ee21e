/*
 * Immutable record of one playlist entry, identified by its stream URL.
 */
package com.example.karma

data class Channel(
    val id: Int,
    val name: String,
    val logo: String,
    val category: String,
    val url: String,
    val type: String
)
