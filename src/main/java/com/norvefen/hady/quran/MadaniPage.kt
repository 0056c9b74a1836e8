/*
 * One page number with its ayahs; MushafIndex.pageOf scans these lists.
 */
package com.norvefen.hady.quran

data class MadaniPage(
    val page: Int,
    val ayahs: List<AyahRef>,
)
