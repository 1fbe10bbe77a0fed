package com.quaderia.pilztracker.ui.components

class BatchImportItemTypeFunction(
    private val items: List<BatchImportItem>
) : (Int) -> Any? {
    // Items carry no content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range index, even though every valid index returns
        // null.
        items[index]
        return null
    }
}
