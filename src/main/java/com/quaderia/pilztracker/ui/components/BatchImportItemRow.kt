/*
 * Renders one row of the batch import list as a card for the item at a given index. The card's
 * look depends on whether the item is a duplicate or selected. Drawing the card's content is
 * handed to BatchImportCardContent, along with the shared import list and a per-row preview flag.
 */
package com.quaderia.pilztracker.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.quaderia.pilztracker.ui.theme.cardBorder
import com.quaderia.pilztracker.ui.theme.forestSurfaceVariant
import com.quaderia.pilztracker.ui.theme.goldenAmber

/**
 * Callers invoke an instance like a function from a lazy list item. The item is read from items by
 * index, while importItems is only passed on to the card content.
 */
class BatchImportItemRow(
    private val items: List<BatchImportItem>,
    private val importItems: SnapshotStateList<BatchImportItem>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws IndexOutOfBoundsException.
        val item = items[index]
        // An item counts as a duplicate whenever it carries the name of an existing spot; the name
        // itself is not shown here.
        val isDuplicate = item.duplicateOfSpotName != null
        // The preview flag survives recomposition of this row but starts false again when the row
        // leaves and re-enters composition.
        val isShowingPreview = remember { mutableStateOf(false) }

        // Duplicates get the surface colour at 60% alpha so they look dimmed, and selected items
        // get an amber border at 80% alpha.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(
                containerColor = if (isDuplicate) forestSurfaceVariant.copy(alpha = 0.6f) else forestSurfaceVariant
            ),
            border = BorderStroke(
                width = 1.dp,
                color = if (item.isSelected) goldenAmber.copy(alpha = 0.8f) else cardBorder
            )
        ) {
            BatchImportCardContent(
                item = item,
                index = index,
                importItems = importItems,
                isDuplicate = isDuplicate,
                isShowingPreview = isShowingPreview
            )
        }
    }
}
