/*
 * Keeps four composable lambdas for a sheet: a drag-handle bar, a close icon, and the
 * icon-and-text content of a navigate button and a delete button. Because they are vals of an
 * object, each lambda is built once and the same instance is handed out on every read, not
 * re-created each time a caller composes. The last two take a RowScope receiver, so they fit any
 * slot that expects row content, such as a Material 3 Button's content.
 */
package com.quaderia.pilztracker.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaderia.pilztracker.ui.theme.ForestSurfaceVariant
import com.quaderia.pilztracker.ui.theme.TextSecondary

internal object SpotDetailSheetSingletons {
    /**
     * Background comes after padding and size, so only the 40x4 dp bar is painted and the 10 dp
     * above and below stays clear, for 24 dp total height; the 2 dp corner radius is half the
     * height, which rounds the ends fully.
     */
    internal val dragHandle: @Composable () -> Unit = { 
        Box(
            modifier = Modifier
                .padding(vertical = 10.dp)
                .width(40.dp)
                .height(4.dp)
                .background(color = ForestSurfaceVariant, shape = RoundedCornerShape(2.dp))
        )
     }

    /**
     * The German text is the icon's accessibility label, and the tint is fixed to the theme's
     * secondary text colour.
     */
    internal val closeIcon: @Composable () -> Unit = { 
        Icon(Icons.Default.Close, "Schließen", tint = TextSecondary)
     }

    /**
     * The icon is forced to black, while the text has no colour set and takes the surrounding
     * content colour.
     */
    internal val navigateButtonContent: @Composable RowScope.() -> Unit = { 
        Icon(Icons.Default.Navigation, "Navigation", modifier = Modifier.size(24.dp), tint = Color.Black)
        Spacer(modifier = Modifier.width(10.dp))
        Text(text = "🧭 Pfeilnavigation zum Spot starten", fontSize = 15.sp, fontWeight = FontWeight.Bold)
     }

    /**
     * With no tint set, the icon follows the same content colour as the text.
     */
    internal val deleteButtonContent: @Composable RowScope.() -> Unit = { 
        Icon(Icons.Default.Delete, "Löschen", modifier = Modifier.size(16.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text("Spot löschen", fontSize = 12.sp)
     }
}
