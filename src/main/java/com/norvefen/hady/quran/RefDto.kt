/*
 * Pairs two integers, s and a, with value-based equality.
 */
package com.norvefen.hady.quran

internal data class RefDto(
    val s: Int,
    val a: Int,
)
