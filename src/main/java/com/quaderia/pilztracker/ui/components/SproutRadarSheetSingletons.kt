/*
 * Keeps the composable pieces of a second sheet as one-time object vals: a drag handle, a close
 * icon, the content of a test-alarm button and a navigate button, and a trailing spacer for a lazy
 * list. Each read returns the same lambda instance. The button contents take a RowScope receiver
 * and the spacer a LazyItemScope receiver, so they only fit slots that provide those scopes.
 */
package com.quaderia.pilztracker.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaderia.pilztracker.ui.theme.ForestGreenLight
import com.quaderia.pilztracker.ui.theme.TextSecondary

/**
 * The opt-in covers every member of the object, including the BottomSheetDefaults drag handle
 * below.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal object SproutRadarSheetSingletons {
    /**
     * Uses the stock Material 3 sheet handle, only recoloured, unlike the hand-built bar in
     * SpotDetailSheetSingletons.
     */
    internal val dragHandle: @Composable () -> Unit = { 
        BottomSheetDefaults.DragHandle(color = ForestGreenLight)
     }

    internal val closeIcon: @Composable () -> Unit = { 
        Icon(Icons.Default.Close, "Schließen", tint = TextSecondary)
     }

    /**
     * The null content description marks the icon as decorative, so accessibility services read
     * only the text label and do not announce the action twice.
     */
    internal val testAlarmButtonContent: @Composable RowScope.() -> Unit = { 
        Icon(Icons.Default.NotificationsActive, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            "🔔 Push-Alarm jetzt testen",
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold
        )
     }

    /**
     * A fixed gap used as the last lazy-list item, to leave space after the last entry.
     */
    internal val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = { 
        Spacer(modifier = Modifier.height(18.dp))
     }

    /**
     * A smaller variant of the other navigate content: 16 dp icon, 6 dp gap and 13 sp text, with
     * the icon left untinted so it follows the button's content colour.
     */
    internal val navigateButtonContent: @Composable RowScope.() -> Unit = { 
        Icon(Icons.Default.Navigation, "Navigation", modifier = Modifier.size(16.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text("Diesen Spot anpeilen", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
     }
}
