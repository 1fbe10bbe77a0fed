package com.quaderia.pilztracker.ui.components

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaderia.pilztracker.model.MushroomSpot
import com.quaderia.pilztracker.ui.theme.ForestGreenLight
import com.quaderia.pilztracker.ui.theme.ForestSurface
import com.quaderia.pilztracker.ui.theme.ForestSurfaceVariant
import com.quaderia.pilztracker.ui.theme.GoldenAmber
import com.quaderia.pilztracker.ui.theme.RadarGreen
import com.quaderia.pilztracker.ui.theme.TextPrimary
import com.quaderia.pilztracker.ui.theme.TextSecondary
import com.quaderia.pilztracker.util.SproutPredictionResult
import com.quaderia.pilztracker.worker.PilzSproutWorker

/**
 * The sprout radar: every spot's fruiting score with its four factors, best first, the way to
 * navigate to a spot and the push test.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SproutRadarSheet(
    predictions: List<SproutPredictionResult>,
    onDismiss: () -> Unit,
    onNavigate: (MushroomSpot) -> Unit
) {
    // Captured here because the test button's click handler runs outside composition and needs it
    // for both the worker call and the toast.
    val context = LocalContext.current
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = ForestSurface,
        dragHandle = SproutRadarSheetSingletons.dragHandle
    ) {
        Column(Modifier.padding(horizontal = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("🔮 Sprout-Radar", color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text("Fruchtungs-Prognose aus dem Wetter der letzten Tage", color = TextSecondary, fontSize = 11.sp)
                }
                IconButton(onClick = onDismiss, content = SproutRadarSheetSingletons.closeIcon)
            }
            // The toast appears right after the worker is asked to run, whether or not a
            // notification actually arrives.
            OutlinedButton(
                onClick = {
                    PilzSproutWorker.triggerImmediateTest(context)
                    Toast.makeText(context, "🔔 Test-Alarm gesendet", Toast.LENGTH_SHORT).show()
                },
                colors = ButtonDefaults.outlinedButtonColors(contentColor = GoldenAmber),
                content = SproutRadarSheetSingletons.testAlarmButtonContent
            )
            Spacer(Modifier.height(8.dp))
            // An empty list is treated as "still loading". A genuinely empty result shows the same
            // text. The LazyColumn below is still composed and then holds only the bottom spacer.
            if (predictions.isEmpty()) {
                Text("⏳ Wetterdaten werden geladen …", color = TextSecondary, fontSize = 13.sp, modifier = Modifier.padding(vertical = 24.dp))
            }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keys must be unique: LazyColumn throws on duplicate keys, so two predictions for
                // the same spot id cannot both be listed. Keys also keep each card's state
                // attached to its spot when the order changes.
                items(predictions, key = { it.spot.id }) { prediction ->
                    val score = prediction.score
                    Surface(shape = RoundedCornerShape(12.dp), color = ForestSurfaceVariant, modifier = Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // Alarm-triggered predictions get a green headline and a green bar, so
                            // they stand out from the amber ones.
                            Text(prediction.headline, color = if (prediction.isAlarmTriggered) RadarGreen else TextPrimary, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                            Text("${prediction.spot.name}: ${score.totalScorePercent} %", color = GoldenAmber, fontSize = 13.sp)
                            // The indicator takes a fraction from 0 to 1, so the percent is
                            // divided by 100: 73 % becomes 0.73.
                            LinearProgressIndicator(
                                progress = { score.totalScorePercent / 100f },
                                modifier = Modifier.fillMaxWidth(),
                                color = if (prediction.isAlarmTriggered) RadarGreen else GoldenAmber,
                                trackColor = ForestSurface
                            )
                            // The frost tag appears only when frostFactor is exactly 0.0. Any
                            // other value, however small, shows no tag.
                            Text(
                                "Saison ${percent(score.seasonScore)} · Regen ${percent(score.rainScore)} · " +
                                    "Temperatur ${percent(score.tempScore)} · Bodenfeuchte ${percent(score.moistureScore)}" +
                                    if (score.frostFactor == 0.0) " · ❄️ Frost" else "",
                                color = TextSecondary,
                                fontSize = 11.sp
                            )
                            Text(prediction.details, color = TextPrimary, fontSize = 12.sp)
                            Text("👉 ${prediction.recommendedAction}", color = ForestGreenLight, fontSize = 12.sp)
                            Button(
                                onClick = { onNavigate(prediction.spot) },
                                colors = ButtonDefaults.buttonColors(containerColor = GoldenAmber, contentColor = Color.Black),
                                content = SproutRadarSheetSingletons.navigateButtonContent
                            )
                        }
                    }
                }
                // Appended after all predictions, including when there are none, so the last card
                // is not flush with the sheet's bottom edge.
                item(content = SproutRadarSheetSingletons.bottomSpacerItem)
            }
        }
    }
}

/**
 * Turns a 0–1 factor into a whole percent, truncating rather than rounding: 0.876 gives "87 %" and
 * 0.999 gives "99 %".
 */
private fun percent(factor: Double) = "${(factor * 100).toInt()} %"
