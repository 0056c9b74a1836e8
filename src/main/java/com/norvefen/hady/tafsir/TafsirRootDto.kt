/*
 * Gson target for the tafsir asset's top-level JSON object.
 */
package com.norvefen.hady.tafsir

internal data class TafsirRootDto(
    val version: Int = 1,
    val note: String = "",
    val items: List<TafsirItemDto> = emptyList()
)
