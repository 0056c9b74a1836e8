/*
 * Holds the parsed adhkar asset's top-level note and its collections.
 */
package com.norvefen.hady.adhkar

data class AdhkarCatalog(
    val note: String,
    val collections: List<AdhkarCollection>
)
