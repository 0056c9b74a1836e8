/*
 * An ayah bookmark by surah and ayah id, timestamped in epoch milliseconds.
 */
package com.norvefen.hady.data

data class Bookmark(
    val surahId: Int,
    val ayahId: Int,
    val createdAt: Long = System.currentTimeMillis(),
)
