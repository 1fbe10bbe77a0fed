package com.quaderia.pilztracker.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaderia.pilztracker.ui.theme.alertRed
import com.quaderia.pilztracker.ui.theme.goldenAmber
import com.quaderia.pilztracker.ui.theme.textPrimary
import com.quaderia.pilztracker.ui.theme.textSecondary
import java.util.Locale

/**
 * One staged photo of the batch import: selection, photo preview toggle, the editable name,
 * category, date and time, the GPS state and the duplicate warning.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BatchImportCardContent(
    item: BatchImportItem,
    index: Int,
    importItems: SnapshotStateList<BatchImportItem>,
    isDuplicate: Boolean,
    isShowingPreview: MutableState<Boolean>
) {
    val categoryMenuExpanded = remember { mutableStateOf(false) }
    val preview = remember(item.previewBitmap) { item.previewBitmap?.asImageBitmap() }

    Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = item.isSelected,
                onCheckedChange = { importItems[index] = item.copy(isSelected = it) },
                colors = CheckboxDefaults.colors(checkedColor = goldenAmber, checkmarkColor = Color.Black, uncheckedColor = textSecondary)
            )
            preview?.let {
                Image(
                    it,
                    contentDescription = "Vorschau ein-/ausblenden",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.size(44.dp).clip(RoundedCornerShape(8.dp)).clickable { isShowingPreview.value = !isShowingPreview.value }
                )
                Spacer(Modifier.width(8.dp))
            }
            Column(Modifier.weight(1f)) {
                Text(
                    "🤖 KI ${item.confidence} %" + (item.aiResult?.let { " · ${it.aiProviderUsed}" } ?: ""),
                    color = textSecondary,
                    fontSize = 10.sp
                )
                Text(
                    if (item.hasGps) "📍 GPS: ${String.format(Locale.US, "%.5f, %.5f", item.latitude, item.longitude)}"
                    else "📍 Kein GPS im Foto – Ersatzposition verwendet",
                    color = if (item.hasGps) textPrimary else goldenAmber,
                    fontSize = 10.sp
                )
            }
        }

        if (isShowingPreview.value && preview != null) {
            Image(preview, "Fundfoto", Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(10.dp)), contentScale = ContentScale.Crop)
        }

        OutlinedTextField(
            value = item.spotName,
            onValueChange = { importItems[index] = item.copy(spotName = it) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            textStyle = TextStyle(fontSize = 13.sp, color = textPrimary),
            label = BatchImportDialogSingletons.speciesFieldLabel
        )

        ExposedDropdownMenuBox(
            expanded = categoryMenuExpanded.value,
            onExpandedChange = { categoryMenuExpanded.value = it }
        ) {
            BatchImportCategoryMenuContent(item, categoryMenuExpanded, index, importItems)
        }

        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedTextField(
                value = item.dateFormatted,
                onValueChange = { date ->
                    importItems[index] = item.copy(dateFormatted = date, year = date.substringAfterLast('.').toIntOrNull() ?: item.year)
                },
                modifier = Modifier.weight(1f),
                singleLine = true,
                textStyle = TextStyle(fontSize = 12.sp, color = textPrimary),
                label = { Text("Datum", fontSize = 10.sp) }
            )
            OutlinedTextField(
                value = item.timeFormatted,
                onValueChange = { importItems[index] = item.copy(timeFormatted = it) },
                modifier = Modifier.weight(0.7f),
                singleLine = true,
                textStyle = TextStyle(fontSize = 12.sp, color = textPrimary),
                label = { Text("Uhrzeit", fontSize = 10.sp) }
            )
        }

        if (isDuplicate) {
            Surface(shape = RoundedCornerShape(8.dp), color = alertRed.copy(alpha = 0.18f), modifier = Modifier.fillMaxWidth()) {
                Text(
                    "⚠️ Bereits getrackt als '${item.duplicateOfSpotName}' – nicht ausgewählt. Du kannst ihn trotzdem importieren.",
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    color = goldenAmber,
                    fontSize = 10.sp
                )
            }
        }
    }
}
