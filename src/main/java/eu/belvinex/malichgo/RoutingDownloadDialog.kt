/*
 * Shows a dialog for saving the Germany routing packages offline. It reads the saved-package
 * count, busy flag, status text and missing tiles from the passed OfflineRouting, and its buttons
 * call that object's downloadGermany, download and invalidate methods. While routing.busy is true,
 * a progress bar and a cancel button appear and both download buttons are disabled.
 * NavigationState.active also disables both download buttons.
 */
package eu.belvinex.malichgo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable fun RoutingDownloadDialog(routing: OfflineRouting, onDismiss: () -> Unit) {
    // Both the dismiss request and the close button call onDismiss, so closing the dialog does not
    // call invalidate.
    AlertDialog(onDismissRequest = onDismiss, confirmButton = { TextButton(onDismiss) { Text("Schließen") } }, title = { Text("Offline-Routing Deutschland") },
        text = { Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Ganz Deutschland für die Offline-Routenberechnung speichern. Die Pakete enthalten auch angrenzende Gebiete.")
            Text("Zusammen etwa 1,2 GB. Bereits gespeicherte Pakete werden übersprungen.")
            Text("Deutschland: ${routing.germanySavedCount} von ${germanyRoutingTiles.size} Paketen gespeichert.")
            Text("Der Download läuft ausschließlich über WLAN und wartet bei einer Unterbrechung auf WLAN. Lass die App geöffnet. Nach dem Schließen kannst du hier fortsetzen.")
            if (routing.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            Text(routing.status, style = MaterialTheme.typography.bodySmall)
            // Enabled only when nothing is running, not all packages in germanyRoutingTiles are
            // saved, and no navigation is active. For example, with 40 of 40 packages saved, the
            // button stays disabled.
            Button(routing::downloadGermany, Modifier.fillMaxWidth(), enabled = !routing.busy && routing.germanySavedCount < germanyRoutingTiles.size && !NavigationState.active) {
                // The label switches to the resume wording once at least one package is saved.
                Text(if (routing.germanySavedCount == 0) "Deutschland herunterladen" else "Deutschland laden / fortsetzen")
            }
            // Shown only when the current route has missing tiles, and it calls download instead
            // of downloadGermany.
            if (routing.missingTiles.isNotEmpty()) OutlinedButton(routing::download, Modifier.fillMaxWidth(), enabled = !routing.busy && !NavigationState.active) { Text("Aktuelle Strecke ergänzen") }
            // Cancelling goes through invalidate and is offered only while busy.
            if (routing.busy) TextButton(routing::invalidate) { Text("Abbrechen") }
            Text("Routingdaten ergänzen die Karten und Adresspakete auf deinem Handy. © OpenStreetMap-Mitwirkende · BRouter · ODbL.", style = MaterialTheme.typography.labelSmall)
        } })
}
