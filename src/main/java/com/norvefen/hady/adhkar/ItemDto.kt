package com.norvefen.hady.adhkar

/**
 * t is the text and c the repeat count, matching the asset's keys.
 */
internal data class ItemDto(val t: String, val c: Int = 1)
