package eu.belvinex.malichgo

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation

class AccountActivity : ComponentActivity() {

    @Composable
    private fun publishConfirmDialogButton() {
        TextButton(onClick = { publishConfirm = false }) { Text("Abbrechen") }
    }

    @Composable
    private fun draftDeleteTitleContent() {
        // A null draftDeleteTarget means every local draft of the signed-in account, and a
        // non-null one means a single draft. The title and message must branch on the same check.
        Text(if (draftDeleteTarget == null) "Alle Handy-Entwürfe löschen?" else "Handy-Entwurf löschen?")
    }

    @Composable
    private fun draftDeleteMessageText() {
        val scope = if (draftDeleteTarget == null) "Alle lokalen Entwürfe des angemeldeten Kontos" else "Der Entwurf „$draftDeleteTitle“"
        Text("$scope und die dazugehörigen lokalen Fotos werden endgültig von diesem Handy entfernt. Noch nicht hochgeladene Änderungen gehen verloren. Deine gespeicherten Touren, Berichte und Fotos auf malich.eu bleiben erhalten.")
    }

    @Composable
    private fun draftDeleteConfirmButton() {
        // Disabled while busy, so a second tap cannot start another deletion while one is still
        // running.
        TextButton(onClick = { deleteLocalDrafts() }, enabled = !busy) { Text("Endgültig löschen") }
    }

    @Composable
    private fun draftDeleteCancelButton() {
        TextButton(onClick = { draftDeleteDialog = false }) {
            Text("Abbrechen")
        }
    }

    private fun closeDraftDeleteDialog() {
        draftDeleteDialog = false
    }

    /**
     * Clears the typed password and the checkbox together, so the next confirmation starts empty.
     */
    private fun resetDeleteConfirm() {
        deleteConfirm = false
        deletePassword = ""
        deletionUnderstood = false
    }

    @Composable
    private fun accountDeleteContent() {
        // Scrolls so the long warning, the password field and the checkbox stay reachable on short
        // screens.
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()), 
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "Du löschst das Konto $name auf malich.eu und in Malich Go. Private und öffentliche Touren, Berichte, Wegpunkte, Fotos und eigene Kommentare werden entfernt. Auch Kontoentwürfe auf diesem Handy werden gelöscht. Sichere wichtige Daten vorher. Exportierte Kopien und Daten auf anderen Geräten werden nicht aus der Ferne gelöscht."
            )
            Text("Hosting-Sicherungen und technische Protokolle werden nicht sofort durch diese Funktion bereinigt. Einzelheiten findest du unter Kontolöschung im Web / Hilfe.")
            // The masking only changes how the text is shown. deletePassword holds the plain text.
            OutlinedTextField(
                value = deletePassword, 
                onValueChange = { deletePassword = it }, 
                singleLine = true, 
                label = { Text("Passwort bestätigen") }, 
                visualTransformation = PasswordVisualTransformation()
            )
            // Top alignment keeps the checkbox level with the first line when the text wraps.
            Row(verticalAlignment = Alignment.Top) {
                Checkbox(
                    checked = deletionUnderstood, 
                    onCheckedChange = { deletionUnderstood = it }
                )
                Text("Ich möchte mein Konto und die genannten Daten endgültig löschen.")
            }
        }
    }
}
