/*
 * Holds the feedback dialog's close icon, field label, placeholder and e-mail button content as
 * lambda values. They are created once per object, so the dialog can pass the same instances on
 * each recomposition. Nothing here takes input or keeps state, and all texts are fixed German
 * strings.
 */
package com.quaderia.pilztracker.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaderia.pilztracker.ui.theme.goldenAmber
import com.quaderia.pilztracker.ui.theme.textMuted

// Shared, state-free composable lambdas used by FeedbackDialog.
object FeedbackDialogSingletons {
  /**
   * This is the only icon here with a description, so screen readers can name the close control.
   */
  internal val closeIcon: (@Composable () -> Unit) = @Composable { Icon(Icons.Default.Close, "Schließen", tint = textMuted) }

  internal val messageLabel: (@Composable () -> Unit) = @Composable { Text(text = "Deine Nachricht, Kritik oder Feature-Wunsch...") }

  internal val messagePlaceholder: (@Composable () -> Unit) = @Composable { Text(text = "Z.B.: 'Der Kompass ist super, aber eine Vibration bei Zielnähe wäre genial!'") }

  internal val contactLabel: (@Composable () -> Unit) = @Composable { Text(text = "Deine E-Mail / Name (optional für Rückfragen)") }

  /**
   * The icon and the text share the goldenAmber colour, and the icon's null description leaves the
   * visible text to name the action.
   */
  internal val emailButtonContent: (@Composable RowScope.() -> Unit) = @Composable {
    Icon(
      imageVector = Icons.Default.Email,
      contentDescription = null,
      modifier = Modifier.size(16.dp),
      tint = goldenAmber
    )
    Spacer(modifier = Modifier.width(6.dp))
    // FEEDBACK_EMAIL is interpolated into the text each time this lambda composes.
    Text(
      text = "Oder via E-Mail senden ($FEEDBACK_EMAIL)",
      color = goldenAmber,
      fontSize = 12.sp
    )
  }
}
