/*
 * Draws a read-only category field, anchored to the surrounding exposed dropdown box, and a menu
 * that lists every MushroomCategory. Picking an entry replaces the element at index in importItems
 * with a copy of item that carries the chosen category, then closes the menu. The caller owns
 * categoryMenuExpanded and shares it with this code: the trailing icon reads it, and both
 * dismissal and selection set it to false. Nothing here sets it to true. The function must run
 * inside ExposedDropdownMenuBoxScope because menuAnchor and ExposedDropdownMenu come from that
 * receiver.
 */
package com.quaderia.pilztracker.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaderia.pilztracker.model.MushroomCategory
import com.quaderia.pilztracker.ui.theme.ForestDark
import com.quaderia.pilztracker.ui.theme.ForestSurface
import com.quaderia.pilztracker.ui.theme.GoldenAmber
import com.quaderia.pilztracker.ui.theme.TextPrimary
import com.quaderia.pilztracker.ui.theme.TextSecondary

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExposedDropdownMenuBoxScope.BatchImportCategoryMenuContent(
    item: BatchImportItem,
    categoryMenuExpanded: MutableState<Boolean>,
    index: Int,
    importItems: SnapshotStateList<BatchImportItem>
) {
    // The field shows the emoji and then the German name cut at the first " (". A name like "A
    // (B)" shows as "A", and a name without " (" is shown whole. Because onValueChange ignores
    // input and the field is read-only, the text only changes when the list entry is replaced.
    OutlinedTextField(
        value = "${item.category.iconEmoji} ${item.category.germanName.substringBefore(" (")}",
        onValueChange = {},
        modifier = Modifier
            .fillMaxWidth()
            .menuAnchor(),
        readOnly = true,
        label = { Text("Pilz-Kategorie", color = TextSecondary, fontSize = 12.sp) },
        trailingIcon = {
            ExposedDropdownMenuDefaults.TrailingIcon(expanded = categoryMenuExpanded.value)
        },
        singleLine = true,
        shape = RoundedCornerShape(8.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = TextPrimary,
            unfocusedTextColor = TextPrimary,
            focusedContainerColor = ForestDark,
            unfocusedContainerColor = ForestDark,
            focusedBorderColor = GoldenAmber,
            unfocusedBorderColor = Color.DarkGray,
            focusedLabelColor = TextSecondary,
            unfocusedLabelColor = TextSecondary
        )
    )
    // Menu entries use the same emoji-plus-shortened-name format as the field, so the selected
    // entry and the field text match.
    ExposedDropdownMenu(
        expanded = categoryMenuExpanded.value,
        onDismissRequest = { categoryMenuExpanded.value = false },
        modifier = Modifier.background(ForestSurface)
    ) {
        // Entries follow the declaration order of MushroomCategory.entries. A new enum constant
        // shows up here automatically.
        MushroomCategory.entries.forEach { cat ->
            DropdownMenuItem(
                text = { 
                    Text("${cat.iconEmoji} ${cat.germanName.substringBefore(" (")}", color = TextPrimary) 
                },
                onClick = {
                    importItems[index] = item.copy(category = cat)
                    categoryMenuExpanded.value = false
                },
                colors = MenuDefaults.itemColors(
                    textColor = TextPrimary
                )
            )
        }
    }
}
