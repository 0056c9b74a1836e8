package com.norvefen.hady.adhkar

/**
 * When built by AdhkarRepository, count is always at least 1.
 */
data class AdhkarItem(val text: String, val count: Int)
