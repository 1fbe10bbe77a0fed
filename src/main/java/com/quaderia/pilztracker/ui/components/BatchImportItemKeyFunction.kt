/*
 * Adapts an (index, item) key lambda into an index-only key function.
 */
package com.quaderia.pilztracker.ui.components

class BatchImportItemKeyFunction(
    private val key: (Int, BatchImportItem) -> Any,
    private val items: List<BatchImportItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
