package eu.belvinex.malichgo

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import java.io.File
import kotlin.ranges.coerceAtMost
import kotlin.text.take
import org.json.JSONArray
import org.json.JSONObject

class AccountActivity : ComponentActivity() {
    private var web: WebView? = null

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun accountTopBar() {
        TopAppBar(
            title = { Text("Mein Konto") },
            navigationIcon = { TextButton(onClick = { persist(); finish() }) { Text("Zurück") } }
        )
    }

    private fun createLoginWeb(it: Context): WebView {
        return createWeb()
    }

    private fun onLoginRefresh() {
        refresh()
    }

    // Closes the login view and releases its WebView.
    private fun closeLogin() {
        login = false
        web?.destroy()
        web = null
    }

    private fun openLogin() {
        login = true
    }

    @Composable
    private fun RowScope.loginButtonLabel() {
        Text(if (userId > 0) "Anmeldung öffnen" else "Anmelden / registrieren")
    }

    private fun onLogout() {
        logout()
    }

    private fun openPrivacyPolicy() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://touren.example/datenschutzerklaerung/")))
    }

    private fun openAccountDeletionPage() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://touren.example/konto-loeschen/")))
    }

    private fun startAccountDeletion() {
        // Both inputs are reset so a previous attempt never carries into a new confirmation.
        deletePassword = ""
        deletionUnderstood = false
        deleteConfirm = true
    }

    private fun onRefreshTap() {
        refresh()
    }

    private fun openDraftDeleteDialog() {
        // Unlike confirmDraftDelete, no single draft file is targeted here.
        draftDeleteTarget = null
        draftDeleteDialog = true
    }

    private fun openDraft(local: JSONObject?) {
        if (local != null) {
            select(local)
            message = "Handy-Entwurf geöffnet."
        }
    }

    @Composable
    private fun RowScope.draftTitleLabel(local: JSONObject?) {
        // A null draft means it could not be read; a blank title gets a placeholder.
        Text(local?.optString("title")?.ifBlank { "Unbenannte Route" } ?: "Nicht lesbarer Entwurf")
    }

    private fun confirmDraftDelete(draft: File, local: JSONObject?) {
        draftDeleteTarget = draft.name
        draftDeleteTitle = local?.optString("title")?.ifBlank { "Unbenannte Route" } ?: "Nicht lesbarer Entwurf"
        draftDeleteDialog = true
    }

    private fun openTour(tour: JSONObject) {
        // Persisting first writes the current edits before another tour is opened.
        persist()
        open(tour.getInt("id"))
    }

    @Composable
    private fun RowScope.tourTitleLabel(tour: JSONObject) {
        Text(tour.getString("title") + " · " + if (tour.optString("visibility") == "public") "öffentlich" else "privat")
    }

    private fun onTitleChange(it: String) {
        // The cap is applied before persisting, so at most 160 characters are stored; the same
        // pattern holds for description (5000) and report (20000).
        title = it.take(160)
        persist()
    }

    private fun onDescriptionChange(it: String) {
        description = it.take(5000)
        persist()
    }

    private fun onReportChange(it: String) {
        report = it.take(20000)
        persist()
    }

    private fun saveDraft() {
        save(false)
    }

    private fun showPublishConfirm() {
        publishConfirm = true
    }

    private fun onShowOnMap() {
        showOnMap()
    }

    private fun cyclePoint(points: JSONArray) {
        // Precondition: points must not be empty, since the modulo by zero length throws. The
        // index wraps to 0 after the last point, so with 3 points it goes 0, 1, 2, 0.
        pointIndex = (pointIndex + 1) % points.length()
    }

    @Composable
    private fun RowScope.pointHint(points: JSONArray) {
        // The clamp covers a list that shrank after pointIndex was set, e.g. index 4 with 3 points
        // reads point 2. An empty list still gives -1 and throws.
        Text("Ohne aktuellen GPS-Fix: ${points.getJSONObject(pointIndex.coerceAtMost(points.length() - 1)).optString("name")}. Antippen zum Wechseln.")
    }

    private fun onCaptionChange(it: String) {
        // Unlike the other text fields, the caption is not persisted on each change.
        caption = it.take(200)
    }

    private fun onPhotograph() {
        photograph()
    }

    private fun uploadPhoto(i: Int) {
        upload(i)
    }

    @Composable
    private fun RowScope.uploadLabel(value: JSONObject) {
        Text(if (value.optString("visibility") == "public") "Foto öffentlich auf touren.example hochladen" else "Foto privat auf touren.example hochladen")
    }

    private fun onViewPhoto(photo: JSONObject) {
        viewPhoto(photo.getInt("id"))
    }

    @Composable
    private fun RowScope.photoLabel(photo: JSONObject, i: Int) {
        Text(photo.optString("caption").ifBlank { "Gespeichertes Foto ${i + 1}" })
    }

    private fun openTourPage(value: JSONObject) {
        // optInt yields 0 when the tour has no id.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://touren.example/meine-touren/?tour=" + value.optInt("id"))))
    }

    private fun hidePublishConfirm() {
        publishConfirm = false
    }

    @Composable
    private fun publishConfirmButton() {
        TextButton(onClick = { publishConfirm = false; save(true) }) { Text("Veröffentlichen") }
    }

}
