package com.norvefen.hady.adhkar

/**
 * t is the text, c the repeat count and s the source, matching the asset's keys.
 */
internal data class ItemDto(val t: String, val c: Int = 1, val s: String? = null)
