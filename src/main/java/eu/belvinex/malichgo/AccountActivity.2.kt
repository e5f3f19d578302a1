package eu.belvinex.malichgo

import android.Manifest
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import android.util.AtomicFile
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import kotlin.io.readText
import kotlin.io.writeText

class AccountActivity : ComponentActivity() {
    private val api = MalichApi()
    private val camera = registerForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        if (saved) processPhoto(FileProvider.getUriForFile(this, "$packageName.photos", getCameraFile()))
    }
    private var pendingCoordinate: RoutePoint? = null

    private fun onAccountLoaded(account: Any?) {
        val next = account as JSONObject
        // Must be computed before setUserId replaces the stored id.
        val accountChanged = getUserId() != next.getInt("id")
        setUserId((next.getInt("id"))); setName((next.getString("name")))
        setTours(next.getJSONArray("tours"))
        getSharedPreferences("malich_identity",0).edit().putInt("id",getUserId()).putString("name",getName()).apply()
        android.webkit.CookieManager.getInstance().flush()
        if (accountChanged) {
            // Clearing the draft first makes the persist inside select a no-op, so the previous
            // account's draft isn't written out.
            setDraft(null)
            setPending(JSONArray()); setTitle(""); setReport(""); setDescription("")
            if (getDraftFile().isFile) runCatching { JSONObject(getDraftFile().readText()) }.getOrNull()?.let(::select)
        }
        listDrafts(); setLogin(false)
        setMessage("Willkommen, ${getName()}! Dein Konto ist verbunden.")
        if (intent.getBooleanExtra("new_route", false)) newRoute()
    }

    private fun select(tour: JSONObject) {
        // Saves the outgoing draft before its fields are overwritten.
        persist()
        setRemotePhoto(null)
        setRemotePhotoId(0)
        if (!tour.has("_localId")) tour.put("_localId", java.util.UUID.randomUUID().toString())
        setDraft(tour)
        setTitle(tour.optString("title"))
        setReport(tour.optString("report"))
        setDescription(tour.getJSONObject("data").optString("description"))
        setPending(tour.optJSONArray("_pending") ?: JSONArray())
        // Second persist writes the newly selected draft, including any freshly assigned _localId.
        setPointIndex(0); persist()
    }

    private fun newRoute() {
        val incoming = File(filesDir, "account-incoming.json")
        if (!incoming.isFile) return
        val route = runCatching { JSONObject(incoming.readText()) }.getOrNull() ?: return
        // With getNavigationPhoto() set, the incoming _localId is kept so an existing draft can be
        // resumed; otherwise a fresh id makes the route a separate draft.
        val localId = if (getNavigationPhoto()) route.optString("_localId") else java.util.UUID.randomUUID().toString()
        route.put("_localId", localId)
        val existing = File(getDirectory(), "draft-$localId.json")
        val tour = when {
            !getNavigationPhoto() -> route
            // The id becomes part of a file name, so only letters, digits and hyphens are
            // accepted; anything else, or no file yet, falls back to the incoming route.
            !localId.matches(Regex("[A-Za-z0-9-]+")) || !existing.isFile -> route
            else -> JSONObject(existing.readText())
        }
        select(tour)
        intent.removeExtra("new_route")
        setMessage("Neue Route als Entwurf geöffnet. Gib ihr einen Namen und speichere sie privat.")
    }

    private fun persist() {
        val draft = getDraft() ?: return
        draft
            .put("title", getTitle())
            .put("report", getReport())
            .put("_pending", getPending())
        draft.getJSONObject("data")
            .put("description", getDescription())
        // Nothing is written to disk while no account is loaded.
        if (getUserId() > 0) {
            val atomic = AtomicFile(getDraftFile())
            val stream = atomic.startWrite()
            try {
                stream.write(draft.toString().toByteArray())
                atomic.finishWrite(stream)
            } catch (error: Exception) {
                atomic.failWrite(stream)
                setMessage("Entwurf konnte nicht auf dem Handy gespeichert werden.")
            }
            val localId = draft.optString("_localId")
            // The id is used in a file name; only these characters are allowed.
            if (localId.matches(Regex("[A-Za-z0-9-]+"))) {
                File(getDirectory(), "draft-$localId.json").writeText(draft.toString())
                listDrafts()
            }
        }
    }

    private fun listDrafts() {
        setLocalDrafts(
            getDirectory().listFiles()
                ?.filter { it.name.startsWith("draft-") && it.extension == "json" }
                ?.sortedByDescending { it.lastModified() }
                .orEmpty()
        )
    }

    private fun deleteLocalDrafts() {
        if (getBusy() || getUserId() <= 0) return
        val target = getDraftDeleteTarget()
        setDraftDeleteDialog(false)
        // Flushes unsaved edits before the files are removed.
        persist()
        val currentName = getDraft()?.optString("_localId")?.let { "draft-$it.json" }
        // A null target means every draft is deleted. Clearing the in-memory draft stops a later
        // persist from writing the deleted file again.
        if (target == null || target == currentName) {
            setDraft(null)
            setPending(JSONArray())
            setTitle("")
            setReport("")
            setDescription("")
            setCaption("")
            setRemotePhoto(null)
            setRemotePhotoId(0)
            pendingCoordinate = null
            setPhotoMenu(false)
            intent.removeExtra("new_route")
        }
        val deletion = runCatching { LocalDraftStore(getDirectory()).delete(target) }
        deletion.onSuccess {
            setMessage(
                if (target == null) "Alle Entwürfe dieses Kontos auf dem Handy wurden gelöscht. Deine Touren auf malich.eu bleiben erhalten."
                else "Der Handy-Entwurf wurde gelöscht. Die gespeicherte Tour auf malich.eu bleibt erhalten."
            )
        }
        deletion.exceptionOrNull()?.let {
            setMessage(it.message ?: "Die Entwürfe konnten nicht vollständig gelöscht werden.")
        }
        listDrafts()
    }

    private fun open(id: Int) {
        task({
            requireAccount()
            api.tour(id)
        }) {
            val tour = it as JSONObject
            tour.put("_base", fingerprint(tour))
            select(tour)
            setMessage("Tour geöffnet. Änderungen bleiben bis zum Speichern nur auf dem Handy.")
        }
    }

    private fun save(publish: Boolean) {
        if (getTitle().isBlank()) { setMessage("Bitte gib deiner Tour einen Namen."); return }
        persist()
        // Deep copy through the JSON string, so edits made to the live draft while the request
        // runs can't change what is sent.
        val tour = getDraft()?.let { JSONObject(it.toString()) } ?: return
        tour.put("visibility", if (publish) "public" else "private")
        task({
            requireAccount()
            if (tour.optInt("id") > 0) {
                val server = api.tour(tour.getInt("id"))
                // Comparing against the fingerprint taken when the tour was opened detects website
                // edits in the meantime; throwing leaves the local draft untouched.
                if (tour.optString("_base") != fingerprint(server))
                    throw IllegalStateException("Diese Tour wurde inzwischen auf der Webseite geändert. Öffne sie erneut; dein Entwurf bleibt auf dem Handy erhalten.")
            }
            api.save(tour)
        }) {
            // The server reply carries only server fields. Reattaching the new fingerprint, the
            // pending photos and the same _localId keeps the draft bound to its existing file.
            val saved = (it as JSONObject).put("_base", fingerprint(it)).put("_pending", getPending()).put("_localId", tour.optString("_localId"))
            select(saved)
            setMessage(if (publish) "Route und Bericht sind jetzt öffentlich auf malich.eu." else "Route und Bericht sind privat auf malich.eu gespeichert.")
        }
    }

    // Snapshot of the server-side fields, used to detect edits made on the website in the meantime.
    @Throws(JSONException::class)
    private fun fingerprint(tour: JSONObject) = JSONObject()
        .put("title", tour.optString("title"))
        .put("report", tour.optString("report"))
        .put("visibility", tour.optString("visibility"))
        .put("data", tour.getJSONObject("data"))
        .toString()


    private fun launchNavigationCamera() {
        val draft = getDraft()
        if (getBusy() || draft == null) return
        // At most 30 photos per tour.
        if (getPending().length() >= 30) { setMessage("Diese Tour hat bereits 30 Fotos."); return }
        pendingCoordinate = recentPosition()
        if (pendingCoordinate == null) {
            setMessage("Noch kein genauer aktueller GPS-Standort. Warte kurz und versuche es erneut. Das Foto wird keinem falschen Wegpunkt zugeordnet.")
            return
        }
        runCatching {
            camera.launch(FileProvider.getUriForFile(this, "$packageName.photos", getCameraFile()))
        }.onFailure { setMessage("Keine Kamera-App verfügbar.") }
    }


    private fun photograph() {
        val draft = getDraft() ?: return
        pendingCoordinate = recentPosition() ?: run {
            val waypoints = draft.getJSONObject("data").getJSONArray("waypoints")
            // The index is clamped to the last waypoint, e.g. index 5 with 3 waypoints picks index
            // 2.
            if (waypoints.length() == 0) null else waypoints.getJSONObject(getPointIndex().coerceAtMost(waypoints.length() - 1)).let {
                RoutePoint(it.getDouble("lat"), it.getDouble("lng"), null)
            }
        }
        if (pendingCoordinate == null) { setMessage("Für das Foto fehlt ein Fotopunkt. Öffne eine Tour mit Start und Ziel."); return }
        setPhotoMenu(true)
    }

    // Only positions at most one minute old count; GPS fixes must also be accurate to under 50 m.
    private fun recentPosition(): RoutePoint? {
        NavigationState.lastPosition?.let {
            // lastFix uses elapsedRealtime, so 60_000 is one minute in milliseconds.
            if (SystemClock.elapsedRealtime() - NavigationState.lastFix < 60_000) return it
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return null
        return runCatching {
            val manager = getSystemService(LOCATION_SERVICE) as LocationManager
            val location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER) ?: return null
            // Ages are in nanoseconds: 60_000_000_000 is one minute. A negative age means a clock
            // mismatch and is rejected too.
            val age = SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos
            if (age !in 0..60_000_000_000L || location.accuracy >= 50f) null
            else RoutePoint(location.latitude, location.longitude, null)
        }.getOrNull()
    }

    private fun processPhoto(uri: Uri) {
        // Without a coordinate the photo isn't uploaded, so it is never tied to a guessed
        // waypoint.
        val fallback = pendingCoordinate ?: return
        val captionText = getCaption()
        task({
            requireAccount()
            api.photo(uri, captionText, fallback)
        }) {
            select(it as JSONObject)
            setPhotoMenu(false)
        }
    }

}
