/*
 * One named group of adhkar items, found by its id.
 */
package com.norvefen.hady.adhkar

data class AdhkarCollection(val id: String, val name: String, val items: List<AdhkarItem>)
