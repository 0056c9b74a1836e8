/*
 * Matches one collection object in the asset JSON, as filled by Gson.
 */
package com.norvefen.hady.adhkar

internal data class CollectionDto(
    val id: String,
    val name: String,
    val items: List<ItemDto>
)
