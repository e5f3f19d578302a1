package eu.belvinex.malichgo

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shows either the paused-navigation photo screen or the account screen with its confirmation
 * dialogs.
 */
class AccountActivity : ComponentActivity() {

    @Composable
    private fun AccountScreen() {
        // While navigation is paused for a photo, only the photo screen is shown, without any dialogs.
        if (navigationPhoto) {
            Scaffold(
                topBar = { AccountNavigationTopBar() },
            ) { padding ->
                Column(
                    modifier = Modifier.padding(padding).padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text("Die Navigation ist pausiert. Dein Foto wird mit der aktuellen GPS-Position als Fotopunkt in dieser Tour gespeichert.")
                    Text(message)
                    if (busy) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                    Button(onClick = { launchNavigationCamera() }, enabled = !busy) { NavigationCameraButtonLabel() }
                    // The count comes straight from pending, e.g. a length of 3 reads "3 Foto(s)
                    // in dieser Tour…".
                    Text(pending.length().toString() + " Foto(s) in dieser Tour. Alles bleibt zunächst auf deinem Handy. Zum Teilen öffne später die Tour unter Mein Konto.")
                    // persist() runs before finish() so the pending photos are written before the
                    // activity closes; like the camera button, this is disabled while busy.
                    OutlinedButton(onClick = { persist(); finish() }, enabled = !busy) { FinishButtonLabel() }
                }
            }
            // Returning here skips the main screen and every dialog, but leaves their flags
            // untouched, so any dialog already requested appears once navigationPhoto becomes
            // false.
            return
        }
        Scaffold(
            topBar = { AccountTopBar() },
        ) { padding ->
            AccountContent(padding)
        }

        // Each dialog depends only on its own flag, and nothing here clears the others, so two
        // flags set together show two dialogs.
        if (publishConfirm) {
            AlertDialog(
                onDismissRequest = { dismissPublishConfirm() },
                confirmButton = { PublishConfirmButton() },
                dismissButton = { PublishDismissButton() },
                title = { PublishTitle() },
                text = { PublishText() },
            )
        }
        if (draftDeleteDialog) {
            AlertDialog(
                onDismissRequest = { dismissDraftDelete() },
                confirmButton = { DraftDeleteConfirmButton() },
                dismissButton = { DraftDeleteDismissButton() },
                title = { DraftDeleteTitle() },
                text = { DraftDeleteText() }
            )
        }
        if (deleteConfirm) {
            AlertDialog(
                onDismissRequest = { dismissDeleteConfirm() },
                confirmButton = { DeleteConfirmButton() },
                dismissButton = { DeleteConfirmDismissButton() },
                title = { DeleteConfirmTitle() },
                text = { DeleteConfirmText() }
            )
        }
        if (photoMenu) {
            AlertDialog(
                onDismissRequest = { dismissPhotoMenu() },
                confirmButton = { PhotoMenuConfirmButton() },
                dismissButton = { PhotoMenuDismissButton() },
                title = { PhotoMenuTitle() },

            )
        }
    }
}
