/*
 * Top-level shape of the asset JSON that Gson fills before mapping.
 */
package com.norvefen.hady.adhkar

internal data class RootDto(
    val version: Int = 1,
    val note: String = "",
    val collections: List<CollectionDto> = emptyList()
)
