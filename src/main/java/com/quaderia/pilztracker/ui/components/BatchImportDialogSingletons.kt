/*
 * Holds the batch photo import dialog's close icon, button contents and field label as lambda
 * values. They are built once when the object is first used, so the dialog passes the same
 * instances to its slots on every recomposition. None of them takes input or keeps state.
 */
package com.quaderia.pilztracker.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaderia.pilztracker.ui.theme.textSecondary

// Shared, state-free composable lambdas used by BatchImportDialog.
object BatchImportDialogSingletons {
  /**
   * Unlike the button icons below, this icon has a content description, which gives screen readers
   * a name for it.
   */
  internal val closeIcon: (@Composable () -> Unit) = @Composable { Icon(Icons.Default.Close, "Schließen", tint = textSecondary) }

  /**
   * The RowScope receiver fits row-based slots, so the icon, the 8 dp gap and the text sit side by
   * side.
   */
  internal val pickPhotosButtonContent: (@Composable RowScope.() -> Unit) = @Composable {
    Icon(Icons.Default.AddPhotoAlternate, null)
    Spacer(modifier = Modifier.width(8.dp))
    Text("Fotos auswählen (Mehrfachauswahl)", fontWeight = FontWeight.Bold)
  }

  internal val speciesFieldLabel: (@Composable () -> Unit) = @Composable { Text("Pilzart (KI-Vorschlag – anpassen möglich)", fontSize = 10.sp) }

  internal val morePhotosButtonContent: (@Composable RowScope.() -> Unit) = @Composable {
    Icon(Icons.Default.Add, null, modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(4.dp))
    Text("Mehr Fotos", fontSize = 12.sp)
  }
}
