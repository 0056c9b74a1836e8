package com.norvefen.hady.adhkar

/**
 * When built by AdhkarRepository, count is always at least 1; source is null when the asset names none.
 */
data class AdhkarItem(val text: String, val count: Int, val source: String? = null)
