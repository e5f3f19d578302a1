/*
 * Shows a dialog for editing the route preferences of one profile. Edits go into a local draft,
 * and onSave receives the draft only when the confirm button is pressed. The profile string picks
 * which controls appear: "Fahrrad" gets a wider speed range and the grade controls, and "Wandern"
 * gets the hiking-path switch. Every toggle goes through PreferenceSwitch, and every change
 * replaces the draft with a copy, so the passed value is never altered by the dialog.
 */
package eu.belvinex.malichgo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

@Composable
fun RoutePreferencesDialog(
    profile: String,
    value: RoutePreferences,
    onSave: (RoutePreferences) -> Unit,
    onDismiss: () -> Unit
) {
    // Keyed on profile and value, so a new profile or a newly saved value throws away unsaved
    // edits instead of showing a stale draft.
    var draft by remember(profile, value) { mutableStateOf(value) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onSave(draft); onDismiss() }) { Text("Speichern") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Schließen") } },
        title = { Text("Dein Routenprofil · $profile") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text("Maximaler Umweg für schönere Wege")
                Row {
                    // -1 is shown as "Ohne". Only the button equal to the current maxDetourPercent
                    // gets a check mark, so a stored value outside these four marks none.
                    listOf(10, 25, 50, -1).forEach { percent ->
                        TextButton(onClick = { draft = draft.copy(maxDetourPercent = percent) }) {
                            // For example, with 25 selected, that button reads "✓ 25 %" and the
                            // others have no mark.
                            Text((if (draft.maxDetourPercent == percent) "✓ " else "") + if (percent < 0) "Ohne" else "$percent %")
                        }
                    }
                }

                // The slider writes planningSpeed, rounded to a whole number, on every move, even
                // if the user only touches it.
                val speed = draft.speed(profile == "Fahrrad")
                Text("Planungsgeschwindigkeit: $speed km/h")
                // Fahrrad uses 5..30 with 24 steps, which gives 26 positions one km/h apart. The
                // other range is 2..8 with 5 steps, giving 7 positions. In both cases the rounding
                // matches the snap points.
                Slider(
                    value = speed.toFloat(),
                    onValueChange = { draft = draft.copy(planningSpeed = it.roundToInt()) },
                    valueRange = if (profile == "Fahrrad") 5f..30f else 2f..8f,
                    steps = if (profile == "Fahrrad") 24 else 5
                )

                // Profiles are compared as exact strings, so any other name gets the 2..8 speed
                // range and no grade controls.
                if (profile == "Fahrrad") {
                    PreferenceSwitch("Steigung berücksichtigen", draft.considerGrade) { draft = draft.copy(considerGrade = it) }
                    Text("Höchstens ${draft.maximumGrade} % berechneter Anstieg")
                    // The range 3..15 with 11 steps gives 13 whole-percent positions. When
                    // considerGrade is off, the slider is disabled but maximumGrade keeps its
                    // value.
                    Slider(
                        value = draft.maximumGrade.toFloat(),
                        onValueChange = { draft = draft.copy(maximumGrade = it.roundToInt()) },
                        valueRange = 3f..15f,
                        steps = 11,
                        enabled = draft.considerGrade
                    )
                }

                PreferenceSwitch("Wald und Parks bevorzugen", draft.forest) { draft = draft.copy(forest = it) }
                // This switch appears only for Wandern, but hikingPaths stays in the draft and is
                // saved for every profile.
                if (profile == "Wandern") PreferenceSwitch("Wander- und Fußwege deutlich bevorzugen", draft.hikingPaths) { draft = draft.copy(hikingPaths = it) }
                PreferenceSwitch("Flüsse und Seen bevorzugen", draft.water) { draft = draft.copy(water = it) }
                PreferenceSwitch("Städtische Bereiche möglichst meiden", draft.cities) { draft = draft.copy(cities = it) }
                PreferenceSwitch("Ruhige Wege bevorzugen", draft.quiet) { draft = draft.copy(quiet = it) }
                PreferenceSwitch("Starken Verkehr möglichst meiden", draft.traffic) { draft = draft.copy(traffic = it) }
                PreferenceSwitch("Hauptstraßen möglichst meiden", draft.mainRoads) { draft = draft.copy(mainRoads = it) }
                PreferenceSwitch("Unbefestigte Wege möglichst meiden", draft.unpaved) { draft = draft.copy(unpaved = it) }
                PreferenceSwitch("Treppen erlauben", draft.steps) { draft = draft.copy(steps = it) }
                PreferenceSwitch("Fähren erlauben", draft.ferries) { draft = draft.copy(ferries = it) }

                Text(
                    "Wünsche werden bei zu großem Umweg abgeschwächt. Sperrungen " +
                        "und die eingeschaltete Steigungsgrenze bleiben berücksichtigt. " +
                        "Die Vergleichsstrecke ist eine berechnete kurze Variante, keine " +
                        "Garantie des mathematisch kürzesten Wegs.",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    )
}

@Composable
private fun PreferenceSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the label take the remaining width, so the switches line up at the right
        // edge and long labels wrap instead of pushing the switch out.
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
