/*
 * Shows a dialog for offline maps that switches offline-only mode, saves the current map viewport
 * as a named download, reports the state of address packages and manages saved regions. The caller
 * owns the persistent state: it passes the OfflineMaps holder, the address packages, the mode flag
 * and the viewport bounds, and gets user actions back through the callbacks. Pause, resume and
 * delete call the OfflineMaps object directly. The dialog keeps only two pieces of its own state,
 * the typed name and the map that is waiting for delete confirmation. A second confirmation dialog
 * is composed after the main one whenever a delete is pending.
 */
package eu.belvinex.malichgo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.offline.OfflineRegion

/**
 * A null bounds or a non-null selectionError both keep the download button disabled, so the caller
 * signals an unusable viewport through either of them.
 */
@Composable
fun OfflineMapsDialog(
    offline: OfflineMaps,
    offlineOnly: Boolean,
    bounds: LatLngBounds?,
    selectionError: String?,
    onDismiss: () -> Unit,
    onModeChange: (Boolean) -> Unit,
    onDownload: (String, LatLngBounds) -> Unit,
    onShow: (OfflineRegion) -> Unit,
    addresses: OfflineAddresses,
    onAddresses: () -> Unit,
) {
    // The remembered name is lost when the dialog leaves composition, so reopening the dialog
    // starts with an empty field.
    var name by remember { mutableStateOf("") }
    // A null value means no delete confirmation is shown; setting it to a saved map opens the
    // second dialog below.
    var deleteTarget by remember { mutableStateOf<SavedMap?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Offline-Karte") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("Nur gespeicherte Karten")
                        Text("Keine Karten aus dem Internet laden.", style = MaterialTheme.typography.bodySmall)
                    }
                    // The switch is controlled: it shows offlineOnly and only reports toggles
                    // through onModeChange, so it flips only once the caller passes a new value.
                    Switch(
                        checked = offlineOnly,
                        onCheckedChange = onModeChange,
                    )
                }
                Text("Aktuellen Ausschnitt speichern", style = MaterialTheme.typography.titleMedium)
                Text(
                    "Verschiebe und zoome die Karte vor dem Öffnen dieses Fensters auf deine Region. " +
                        "Maximal 50 km breit und hoch; Straßendetails bis Zoom 14.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // The same non-null value also disables the download button further down.
                selectionError?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
                // This explains why the download button stays disabled while offline-only mode is
                // on.
                if (offlineOnly) {
                    Text("Schalte „Nur gespeicherte Karten“ für neue Downloads aus.")
                }
                // Input is cut to 60 characters, so pasting a 75-character name keeps only the
                // first 60.
                OutlinedTextField(
                    name,
                    onValueChange = { name = it.take(60) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Name") },
                    singleLine = true,
                )
                // Bounds is checked again inside the click handler because the parameter is
                // nullable. Clearing the name afterwards also disables the button again, because a
                // blank name fails the first enable condition. The button needs a non-blank name,
                // a usable viewport, online mode, no creation in progress and no active map.
                Button(
                    onClick = {
                        if (bounds != null) {
                            onDownload(name, bounds)
                            name = ""
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    // No new download while another one is still running.
                    enabled = name.isNotBlank() &&
                        bounds != null &&
                        selectionError == null &&
                        !offlineOnly &&
                        !offline.creating &&
                        offline.maps.none { it.active },
                ) {
                    Text("Herunterladen")
                }
                Text(
                    "Am besten über WLAN. Die Dateigröße wird während des Downloads angezeigt. " +
                        "Routenberechnung ist noch nicht enthalten.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // The status line appears only when the holder's message is non-empty.
                if (offline.message.isNotEmpty()) Text(offline.message)
                HorizontalDivider()
                Text("Offline-Adresssuche", style = MaterialTheme.typography.titleMedium)
                // joinToString uses ", " as its default separator, so regions A and B are listed
                // as "A, B".
                Text(
                    if (addresses.packages.isEmpty()) {
                        "Für die Adresssuche fehlt noch ein Adresspaket. Ein Kartendownload allein enthält keine Suchdaten."
                    } else {
                        "Verfügbar: ${addresses.packages.joinToString { it.region }}. " +
                            "Diese Adressen werden für alle Kartenausschnitte innerhalb der jeweiligen Region genutzt."
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
                // The label depends only on whether any address package exists; the same callback
                // handles both the add and manage cases.
                TextButton(onAddresses) {
                    Text(if (addresses.packages.isEmpty()) "Adresspaket hinzufügen" else "Adresspakete verwalten")
                }
                HorizontalDivider()
                Text("Gespeicherte Regionen", style = MaterialTheme.typography.titleMedium)
                // The placeholder replaces the list when there are no maps; the forEach below then
                // draws nothing.
                if (offline.maps.isEmpty()) {
                    Text("Noch keine Region gespeichert.")
                }
                offline.maps.forEach { map ->
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(map.name, style = MaterialTheme.typography.titleSmall)
                            Text(
                                "${map.progress} · ${mapSize(map.bytes)}",
                                style = MaterialTheme.typography.bodySmall,
                            )
                            // A map counts as paused when it is neither complete nor active, which
                            // is the same case that gets the resume button below.
                            if (!map.complete && !map.active) {
                                Text("Pausiert", style = MaterialTheme.typography.bodySmall)
                            }
                            Row {
                                // Exactly one primary action is shown for each map. A complete map
                                // can be shown, which also closes this dialog. An active one can
                                // be paused. Any other map can be resumed, but only outside
                                // offline-only mode.
                                if (map.complete) {
                                    TextButton(
                                        onClick = {
                                            onShow(map.region)
                                            onDismiss()
                                        },
                                    ) { Text("Anzeigen") }
                                } else if (map.active) {
                                    TextButton(onClick = { offline.pause(map.region) }) {
                                        Text("Pausieren")
                                    }
                                } else {
                                    TextButton(
                                        onClick = { offline.resume(map.region) },
                                        enabled = !offlineOnly,
                                    ) { Text("Fortsetzen") }
                                }
                                // Deleting only records the target here; nothing is removed until
                                // the confirmation dialog is accepted.
                                TextButton(onClick = { deleteTarget = map }) { Text("Löschen") }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onDismiss) { Text("Schließen") } },
    )

    // Copying the delegated state into a local val lets the compiler treat it as non-null inside
    // the if block.
    val target = deleteTarget
    if (target != null) {
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            title = { Text("Karte löschen?") },
            text = { Text("„${target.name}“ wird aus deinen Offline-Karten entfernt.") },
            confirmButton = {
                TextButton({
                    // The map is removed through the holder first, then the pending target is
                    // cleared, which closes this dialog; cancelling or dismissing clears it
                    // without deleting.
                    offline.delete(target.region)
                    deleteTarget = null
                }) { Text("Löschen") }
            },
            dismissButton = { TextButton({ deleteTarget = null }) { Text("Abbrechen") } },
        )
    }
}
