/*
 * Lists the RefDto entries that belong to one numbered page.
 */
package com.norvefen.hady.quran

internal data class PageDto(
    val page: Int,
    val ayahs: List<RefDto>,
)
