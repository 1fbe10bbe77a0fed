package com.quaderia.pilztracker.ui.components

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.quaderia.pilztracker.ui.theme.ForestSurface
import com.quaderia.pilztracker.ui.theme.GoldenAmber
import com.quaderia.pilztracker.ui.theme.TextPrimary

/** The address the feedback goes to, as the dialog shows it. */
const val FEEDBACK_EMAIL = "feedback@mail.example"

/**
 * Feedback form: a category, the message and an optional contact, sent as an e-mail. An empty
 * message is refused; the e-mail link below opens a blank mail instead.
 */
@Composable
fun FeedbackDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    var category by remember { mutableStateOf(FeedbackCategory.IDEA) }
    var message by remember { mutableStateOf("") }
    var contact by remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.fillMaxWidth(0.92f),
        properties = DialogProperties(usePlatformDefaultWidth = false),
        containerColor = ForestSurface,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("💬 Feedback", color = TextPrimary, modifier = Modifier.weight(1f))
                IconButton(onClick = onDismiss, content = FeedbackDialogSingletons.closeIcon)
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    FeedbackCategory.entries.forEach { entry ->
                        FilterChip(
                            selected = category == entry,
                            onClick = { category = entry },
                            label = { Text(entry.label) },
                            colors = FilterChipDefaults.filterChipColors(selectedContainerColor = GoldenAmber, selectedLabelColor = Color.Black)
                        )
                    }
                }
                OutlinedTextField(
                    value = message,
                    onValueChange = { message = it },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
                    label = FeedbackDialogSingletons.messageLabel,
                    placeholder = FeedbackDialogSingletons.messagePlaceholder
                )
                OutlinedTextField(
                    value = contact,
                    onValueChange = { contact = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = FeedbackDialogSingletons.contactLabel
                )
                TextButton(
                    onClick = { sendFeedbackMail(context, "[PilzTracker] Feedback", "") },
                    content = FeedbackDialogSingletons.emailButtonContent
                )
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    if (message.isBlank()) {
                        Toast.makeText(context, "Bitte schreib zuerst eine Nachricht.", Toast.LENGTH_SHORT).show()
                        return@Button
                    }
                    val body = message.trim() + if (contact.isNotBlank()) "\n\nKontakt: ${contact.trim()}" else ""
                    if (sendFeedbackMail(context, "[PilzTracker] ${category.label}", body)) onDismiss()
                },
                colors = ButtonDefaults.buttonColors(containerColor = GoldenAmber, contentColor = Color.Black)
            ) { Text("${category.icon} Senden") }
        }
    )
}

/** Opens the mail app with the feedback; false when there is none. */
private fun sendFeedbackMail(context: Context, subject: String, body: String): Boolean {
    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        .putExtra(Intent.EXTRA_EMAIL, arrayOf(FEEDBACK_EMAIL))
        .putExtra(Intent.EXTRA_SUBJECT, subject)
        .putExtra(Intent.EXTRA_TEXT, body)
    return try {
        context.startActivity(intent)
        true
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, "Keine E-Mail-App gefunden. Schreib uns an $FEEDBACK_EMAIL", Toast.LENGTH_LONG).show()
        false
    }
}
