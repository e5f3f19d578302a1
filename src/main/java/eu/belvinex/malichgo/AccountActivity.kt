/*
 * Lets a signed-in user manage tours of a web account from the phone. Sign-in happens in an
 * embedded WebView whose cookies feed api.connect; the user can then list and open remote tours,
 * edit a draft held as a JSONObject, add photos, upload them, save privately or publicly, and
 * delete local drafts or the whole account. Text edits go into Compose state, and persist() copies
 * them back into the draft JSON and onto disk under a per-account no-backup folder. Every remote
 * call runs through task(), which allows one job at a time on the executor and applies results on
 * the main thread. Saves and uploads compare a snapshot taken when the tour was opened with the
 * server copy, and abort if the server copy changed. When the navigation_photo extra is set, only
 * a camera screen is shown, which adds a GPS-tagged photo to the current draft.
 */
package eu.belvinex.malichgo

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.location.LocationManager
import android.media.ExifInterface
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AtomicFile
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import eu.belvinex.malichgo.ui.theme.MalichgoTheme
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * All screen state lives as Compose snapshot state on the activity itself, so every method reads
 * and writes the same fields and the UI recomposes from them. Only pendingCoordinate and the
 * WebView are plain fields.
 */
class AccountActivity : ComponentActivity() {
    /**
     * Every call on this instance is made inside a task() work lambda, so none of them runs on the
     * main thread.
     */
    private val api = MalichApi()
    /**
     * A single thread would run queued jobs in order, but task() also refuses new work while busy,
     * so at most one job is in flight.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Carries results back to the main thread, where Compose state may be written; onDestroy
     * empties its queue.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set in onDestroy so that results arriving after the activity is gone are dropped instead of
     * changing state.
     */
    private var closed = false
    /**
     * The location the next photo will be tagged with. It is saved in onSaveInstanceState and
     * restored in onCreate, so it survives recreation of the activity while another app's camera
     * is in front.
     */
    private var pendingCoordinate: RoutePoint? = null
    /**
     * The login WebView: created through the AndroidView factory, released by closeLogin,
     * deleteAccount or onDestroy.
     */
    private var web: WebView? = null

    // Context has a hidden getUserId(); the JVM names keep the property clear of it.
    @get:JvmName("accountUserId") @set:JvmName("accountUserId")
    private var userId by mutableIntStateOf(0)
    private var name by mutableStateOf("")
    /**
     * True while a task runs; it disables most buttons and makes task() ignore new calls.
     */
    private var busy by mutableStateOf(false)
    private var message by mutableStateOf("")
    /**
     * Remote tour list from the last refresh. It is only ever replaced as a whole, so Compose sees
     * each change.
     */
    private var tours by mutableStateOf(JSONArray())
    /**
     * The open tour as a JSONObject. tourTitle, report and description are copies of some of its
     * keys and go back into it only in persist(). Writes made inside the object do not by
     * themselves trigger recomposition.
     */
    private var draft by mutableStateOf<JSONObject?>(null)
    private var tourTitle by mutableStateOf("")
    private var report by mutableStateOf("")
    private var description by mutableStateOf("")
    private var caption by mutableStateOf("")
    /**
     * Local photo entries (file, caption, sent flag, waypoint), stored in the draft under
     * _pending.
     */
    private var pending by mutableStateOf(JSONArray())
    /**
     * Files named draft-*.json in the account folder, newest first, filled by listDrafts().
     */
    private var localDrafts by mutableStateOf<List<File>>(emptyList())
    private var draftDeleteDialog by mutableStateOf(false)
    /**
     * File name of a single draft to delete, or null for all drafts of the account.
     */
    private var draftDeleteTarget by mutableStateOf<String?>(null)
    private var draftDeleteTitle by mutableStateOf("")
    private var login by mutableStateOf(false)
    private var publishConfirm by mutableStateOf(false)
    private var deleteConfirm by mutableStateOf(false)
    private var deletePassword by mutableStateOf("")
    private var deletionUnderstood by mutableStateOf(false)
    private var photoMenu by mutableStateOf(false)
    /**
     * Index into the draft's waypoints, used as the photo location when no recent GPS fix exists;
     * select() resets it to 0.
     */
    private var pointIndex by mutableIntStateOf(0)
    /**
     * The last server photo fetched by viewPhoto, together with its id; both are cleared whenever
     * another tour is selected.
     */
    private var remotePhoto by mutableStateOf<Bitmap?>(null)
    private var remotePhotoId by mutableIntStateOf(0)

    /**
     * Read from the intent on every access. It picks the photo-only screen and changes how
     * newRoute() treats the incoming _localId.
     */
    private val navigationPhoto: Boolean get() = intent.getBooleanExtra("navigation_photo", false)
    /**
     * The camera writes into cameraFile; on success that file goes through the same processing as
     * a gallery pick. On cancel only a message is shown, and pendingCoordinate stays set.
     */
    private val camera = registerForActivityResult(ActivityResultContracts.TakePicture()) {
        if (it) processPhoto(Uri.fromFile(cameraFile)) else message = "Fotoaufnahme abgebrochen."
    }
    /**
     * A null URI means the picker was dismissed, and nothing changes.
     */
    private val gallery = registerForActivityResult(ActivityResultContracts.GetContent()) {
        if (it != null) processPhoto(it)
    }
    /**
     * A fixed cache path, so each capture overwrites the previous one. The parent folder is
     * created on every access because cache contents may be cleared between uses.
     */
    private val cameraFile: File
        get() = File(cacheDir, "camera/unterwegs.jpg").also { it.parentFile!!.mkdirs() }

    /**
     * Per-account folder keyed by the current userId and created on each access. Because it
     * follows userId, switching accounts moves every draft and photo path at once; persist()
     * writes here only when userId > 0.
     */
    private val directory get() = File(noBackupFilesDir, "account-$userId").apply { mkdirs() }
    /**
     * The single current-draft file that onCreate and onAccountLoaded reopen; per-draft copies
     * named draft-<localId>.json sit beside it.
     */
    private val draftFile get() = File(directory, "draft.json")

    /**
     * Identity is read from preferences before the UI is built, so the first composition already
     * knows whether someone is signed in. Nothing loads from disk or network when userId is 0.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display on for as long as this activity's window is shown.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val preferences = getSharedPreferences("malich_identity", MODE_PRIVATE)
        userId = preferences.getInt("id", 0)
        name = preferences.getString("name", "") ?: ""
        // Latitude and longitude are always saved together, so checking one key is enough.
        if (savedInstanceState?.containsKey("photoLat") == true)
            pendingCoordinate = RoutePoint(savedInstanceState.getDouble("photoLat"), savedInstanceState.getDouble("photoLng"), null)
        caption = savedInstanceState?.getString("caption") ?: ""
        setContent { MalichgoTheme { AccountScreen() } }
        if (userId > 0) {
            // Reopens the last edited draft. A corrupt file is swallowed by runCatching, and the
            // screen starts without a draft.
            if (draftFile.isFile) runCatching { JSONObject(draftFile.readText()) }.getOrNull()?.let(::select)
            // Runs after the last draft is loaded, so an incoming route becomes the open draft;
            // select() persists the previous one first.
            if (intent.getBooleanExtra("new_route", false)) newRoute()
            // In photo mode the camera is posted so it launches after onCreate returns, and only
            // on a fresh start, so a recreated activity does not open a second camera. In that
            // mode no refresh is made; otherwise the account and its tours are loaded.
            if (navigationPhoto) { if (savedInstanceState == null) handler.post { launchNavigationCamera() } } else refresh()
        }
    }

    // Runs work on the background executor, one task at a time, and reports back on the main thread.
    private fun task(work: () -> Any, done: (Any) -> Unit = {}) {
        // A call made while another job runs is dropped silently; the progress bar already shown
        // is the only feedback.
        if (busy) return
        busy = true
        message = "Bitte warten …"
        // work runs on the executor thread and must not touch Compose state; only done runs on the
        // main thread.
        executor.execute {
            try {
                val result = work()
                // closed is checked when the post runs, so a result arriving after onDestroy
                // changes nothing. busy is reset before done, so done could start another task.
                handler.post { if (!closed) { busy = false; done(result) } }
            } catch (exception: Exception) {
                // The exception's message becomes the status text; the fallback text appears only
                // for exceptions without one. done is not called on failure.
                handler.post { if (!closed) { busy = false; message = exception.message ?: "Keine Verbindung. Dein Entwurf bleibt auf dem Handy." } }
            }
        }
    }

    /**
     * Passes the WebView cookie string for the site to api.connect; when no cookie exists, orEmpty
     * turns the null into an empty string.
     */
    private fun connect(): JSONObject = api.connect(CookieManager.getInstance().getCookie("https://tours.example/").orEmpty())
    /**
     * Asks the server which account the current cookies belong to, and throws if it is not the
     * userId shown on screen. This stops a WebView login as someone else from writing into the
     * wrong account. It runs inside tasks, so the throw becomes a message.
     */
    private fun requireAccount() {
        if (connect().getInt("id") != userId) throw IllegalStateException("Das Konto hat sich geändert. Bitte über Anmeldung übernehmen neu verbinden.")
    }
    /**
     * Fetches the account and its tours in one background job; the tours array rides on the
     * account object and is unpacked in onAccountLoaded.
     */
    private fun refresh() = task({ connect().put("tours", api.list()) }, ::onAccountLoaded)


    /**
     * Adopts whichever account the cookies belong to, so this is also how a login in the WebView
     * switches users.
     */
    private fun onAccountLoaded(account: Any?) {
        val next = account as JSONObject
        // Must be computed before userId is replaced.
        val accountChanged = userId != next.getInt("id")
        userId = next.getInt("id"); name = next.getString("name")
        tours = next.getJSONArray("tours")
        // Stores the identity so the next onCreate can show the account and reopen its draft
        // before any network call.
        getSharedPreferences("malich_identity", MODE_PRIVATE).edit().putInt("id",userId).putString("name",name).apply()
        // Writes the session cookies to storage so the login survives process death.
        CookieManager.getInstance().flush()
        // draft is set to null before select() runs, so select's persist() cannot write the old
        // account's draft into the new account's folder. The old files stay in the previous
        // folder, and draftFile now points at the new account's last draft.
        if (accountChanged) {
            draft = null
            pending = JSONArray(); tourTitle = ""; report = ""; description = ""
            if (draftFile.isFile) runCatching { JSONObject(draftFile.readText()) }.getOrNull()?.let(::select)
        }
        // Hides the login view once the account is connected.
        listDrafts(); login = false
        message = "Willkommen, ${name}! Dein Konto ist verbunden."
        // The extra is still present if newRoute() could not run in onCreate (no account yet) or
        // found no file. A route handed over before sign-in is therefore imported here once the
        // account is known.
        if (intent.getBooleanExtra("new_route", false)) newRoute()
    }

    /**
     * Makes tour the open draft. The previous draft is persisted first so its edits are not lost;
     * then the fields are loaded from the new object and persisted again, so the new draft is on
     * disk at once.
     */
    private fun select(tour: JSONObject) {
        persist()
        remotePhoto = null
        remotePhotoId = 0
        // A tour without _localId gets a random UUID, which names its draft-<id>.json file from
        // now on.
        if (!tour.has("_localId")) tour.put("_localId", UUID.randomUUID().toString())
        draft = tour
        tourTitle = tour.optString("title")
        report = tour.optString("report")
        // Every tour passed in must contain a data object; getJSONObject throws otherwise.
        description = tour.getJSONObject("data").optString("description")
        // _pending is local bookkeeping kept inside the draft; tours fresh from the server have
        // none and start with an empty list.
        pending = tour.optJSONArray("_pending") ?: JSONArray()
        pointIndex = 0; persist()
    }

    /**
     * Reads account-incoming.json from filesDir and opens it as a draft. The file is left in
     * place; on success the new_route extra is removed so onAccountLoaded does not import the
     * route again.
     */
    private fun newRoute() {
        val incoming = File(filesDir, "account-incoming.json")
        if (!incoming.isFile) return
        // A missing or unreadable file leaves the current draft and the extra unchanged.
        val route = runCatching { JSONObject(incoming.readText()) }.getOrNull() ?: return
        // With navigationPhoto set, the incoming _localId is kept so an existing draft can be
        // resumed; otherwise a fresh id makes the route a separate draft.
        val localId = if (navigationPhoto) route.optString("_localId") else UUID.randomUUID().toString()
        route.put("_localId", localId)
        val existing = File(directory, "draft-$localId.json")
        val tour = when {
            !navigationPhoto -> route
            // The pattern allows only letters, digits and hyphens, so the id cannot add separators
            // or dots to the file name. An id that fails it, or has no saved file, falls back to
            // the incoming route.
            !localId.matches(Regex("[A-Za-z0-9-]+")) || !existing.isFile -> route
            else -> JSONObject(existing.readText())
        }
        select(tour)
        intent.removeExtra("new_route")
        message = "Neue Route als Entwurf geöffnet. Gib ihr einen Namen und speichere sie privat."
    }

    /**
     * Copies the edit fields into the draft JSON. When signed in, it saves the JSON twice:
     * atomically as draft.json, then as draft-<localId>.json for the draft list. It runs on each
     * keystroke, in onPause, and before operations that read or replace the draft.
     */
    private fun persist() {
        val draft = draft ?: return
        draft
            .put("title", tourTitle)
            .put("report", report)
            .put("_pending", pending)
        // The description lives inside data, unlike title and report.
        draft.getJSONObject("data")
            .put("description", description)
        if (userId > 0) {
            // AtomicFile writes to a side file and swaps it in on finishWrite, so an interrupted
            // write leaves the previous draft.json intact.
            val atomic = AtomicFile(draftFile)
            val stream = atomic.startWrite()
            try {
                stream.write(draft.toString().toByteArray())
                atomic.finishWrite(stream)
            } catch (error: Exception) {
                // failWrite discards the partial file. The in-memory draft is unchanged, and
                // persist goes on to write the per-draft copy.
                atomic.failWrite(stream)
                message = "Entwurf konnte nicht auf dem Handy gespeichert werden."
            }
            val localId = draft.optString("_localId")
            // A draft whose id fails the pattern is kept only in draft.json and does not appear in
            // the draft list.
            if (localId.matches(Regex("[A-Za-z0-9-]+"))) {
                File(directory, "draft-$localId.json").writeText(draft.toString())
                listDrafts()
            }
        }
    }

    /**
     * listFiles gives null when the folder cannot be read, and orEmpty turns that into an empty
     * list. Photo .jpg files in the same folder are filtered out.
     */
    private fun listDrafts() {
        localDrafts =
            directory.listFiles()
                ?.filter { it.name.startsWith("draft-") && it.extension == "json" }
                ?.sortedByDescending { it.lastModified() }
                .orEmpty()
    }

    private fun deleteLocalDrafts() {
        // Ignored while a task runs or with no account, since it removes files from the current
        // account's folder.
        if (busy || userId <= 0) return
        val target = draftDeleteTarget
        draftDeleteDialog = false
        // The open draft is persisted before its state is cleared; once draft is null, later
        // persist() calls write nothing, so a deleted draft is not written back.
        persist()
        val currentName = draft?.optString("_localId")?.let { "draft-$it.json" }
        // Clears the editor when all drafts are deleted (target null) or when the target is the
        // open draft. For example, target draft-abc.json matches an open draft whose _localId is
        // abc.
        if (target == null || target == currentName) {
            draft = null
            pending = JSONArray()
            tourTitle = ""
            report = ""
            description = ""
            caption = ""
            remotePhoto = null
            remotePhotoId = 0
            pendingCoordinate = null
            photoMenu = false
            // Removing the extra keeps onAccountLoaded from importing the route file again into a
            // fresh draft.
            intent.removeExtra("new_route")
        }
        // Runs on the main thread, outside task(). A failure becomes the status message instead of
        // a crash, and the list is reloaded either way to show what is left.
        val deletion = runCatching { LocalDraftStore(directory).delete(target) }
        deletion.onSuccess {
            message = 
                if (target == null) "Alle Entwürfe dieses Kontos auf dem Handy wurden gelöscht. Deine Touren auf malich.eu bleiben erhalten."
                else "Der Handy-Entwurf wurde gelöscht. Die gespeicherte Tour auf malich.eu bleibt erhalten."
            
        }
        deletion.exceptionOrNull()?.let {
            message = it.message ?: "Die Entwürfe konnten nicht vollständig gelöscht werden."
        }
        listDrafts()
    }

    /**
     * Loads a full tour from the server and opens it as the draft.
     */
    private fun open(id: Int) {
        task({
            requireAccount()
            api.tour(id)
        }) {
            val tour = it as JSONObject
            // _base records the server fields at opening time; save() and upload() compare against
            // it to detect later changes on the website.
            tour.put("_base", fingerprint(tour))
            select(tour)
            message = "Tour geöffnet. Änderungen bleiben bis zum Speichern nur auf dem Handy."
        }
    }

    private fun save(publish: Boolean) {
        // A blank title stops the save before anything is persisted or sent.
        if (tourTitle.isBlank()) { message = "Bitte gib deiner Tour einen Namen."; return }
        persist()
        // The toString round trip makes a deep copy, so setting visibility and sending it leave
        // the open draft unchanged.
        val tour = draft?.let { JSONObject(it.toString()) } ?: return
        tour.put("visibility", if (publish) "public" else "private")
        task({
            requireAccount()
            // A draft without a server id skips the change check.
            if (tour.optInt("id") > 0) {
                val server = api.tour(tour.getInt("id"))
                // Aborts if title, report, visibility or data on the server differ from the
                // snapshot taken at the last open or save; the local draft stays on disk. The new
                // visibility is only on the copy, so publishing alone does not trip the check.
                if (tour.optString("_base") != fingerprint(server))
                    throw IllegalStateException("Diese Tour wurde inzwischen auf der Webseite geändert. Öffne sie erneut; dein Entwurf bleibt auf dem Handy erhalten.")
            }
            api.save(tour)
        }) {
            // The server's answer becomes the draft with a fresh _base. The local pending photos
            // and _localId are carried over, so the same draft file keeps being used.
            val saved = (it as JSONObject).put("_base", fingerprint(it)).put("_pending", pending).put("_localId", tour.optString("_localId"))
            select(saved)
            message = if (publish) "Route und Bericht sind jetzt öffentlich auf malich.eu." else "Route und Bericht sind privat auf malich.eu gespeichert."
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


    /**
     * Photo-mode capture. It needs an open draft and a fresh GPS fix, and it has no waypoint
     * fallback, so without a fix no photo is taken.
     */
    private fun launchNavigationCamera() {
        val draft = draft
        if (busy || draft == null) return
        // Counts every local photo entry, sent or not.
        if (pending.length() >= 30) { message = "Diese Tour hat bereits 30 Fotos."; return }
        pendingCoordinate = recentPosition()
        if (pendingCoordinate == null) {
            message = "Noch kein genauer aktueller GPS-Standort. Warte kurz und versuche es erneut. Das Foto wird keinem falschen Wegpunkt zugeordnet."
            return
        }
        // launch throws when no app can handle the capture; that becomes a message instead of a
        // crash.
        runCatching {
            camera.launch(FileProvider.getUriForFile(this, "$packageName.photos", cameraFile))
        }.onFailure { message = "Keine Kamera-App verfügbar." }
    }


    /**
     * Picks the photo location before the camera/gallery menu opens: a recent fix if there is one,
     * otherwise the waypoint at pointIndex. Example: with 3 waypoints and pointIndex 5,
     * coerceAtMost(2) selects the last waypoint.
     */
    private fun photograph() {
        val draft = draft ?: return
        pendingCoordinate = recentPosition() ?: run {
            val waypoints = draft.getJSONObject("data").getJSONArray("waypoints")
            if (waypoints.length() == 0) null else waypoints.getJSONObject(pointIndex.coerceAtMost(waypoints.length() - 1)).let {
                RoutePoint(it.getDouble("lat"), it.getDouble("lng"), null)
            }
        }
        // Reached only when there is no recent fix and the draft has no waypoints.
        if (pendingCoordinate == null) { message = "Für das Foto fehlt ein Fotopunkt. Öffne eine Tour mit Start und Ziel."; return }
        photoMenu = true
    }

    // Only positions at most one minute old count; GPS fixes must also be accurate to under 50 m.
    private fun recentPosition(): RoutePoint? {
        // The fix stored in NavigationState comes first. lastFix is compared on the
        // elapsedRealtime clock, so 60_000 is one minute in milliseconds.
        NavigationState.lastPosition?.let {
            if (SystemClock.elapsedRealtime() - NavigationState.lastFix < 60_000) return it
        }
        // Without fine location permission, no system fix is read at all.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return null
        return runCatching {
            val manager = getSystemService(LOCATION_SERVICE) as LocationManager
            val location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER) ?: return null
            // Age is in nanoseconds, so 60_000_000_000 is 60 s. A negative age, a fix stamped
            // later than now, also fails the range check.
            val age = SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos
            // Example: a fix 30 s old with 12 m accuracy passes; one 30 s old with exactly 50 m
            // fails, because the bound is strict.
            if (age !in 0..60_000_000_000L || location.accuracy >= 50f) null
            else RoutePoint(location.latitude, location.longitude, null)
        }.getOrNull()
    }

    private fun processPhoto(uri: Uri) {
        // Without a coordinate the photo isn't kept, so it is never tied to a guessed
        // waypoint.
        val position = pendingCoordinate ?: return
        // The caption is captured now, before the async work; it is cleared only once the photo is
        // stored.
        processPhoto(uri, caption, position)
        // The menu closes as soon as processing starts, before the result is known.
        photoMenu = false
    }


    /**
     * Decodes, orients, shrinks and JPEG-encodes the image on the executor, stores it in the
     * account folder and returns a pending entry. The main-thread part appends that entry to
     * pending and adds its waypoint to the draft.
     */
    private fun processPhoto(uri: Uri, text: String, position: RoutePoint) {
        task(
            {
                // First pass reads only the image size, without allocating pixels.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                contentResolver.openInputStream(uri)?.use { input ->
                    BitmapFactory.decodeStream(input, null, bounds)
                }
                // A width or height of 0 means the stream could not be opened or decoded.
                require(bounds.outWidth > 0 && bounds.outHeight > 0) { "Das Foto konnte nicht gelesen werden." }

                // Reuse the measured options and double the sample size until the longer side fits 2000 px.
                bounds.inJustDecodeBounds = false
                // Example: for a 4000×3000 photo, 4000/1 > 2000 gives sample size 2; 4000/2 = 2000
                // is not above 2000, so the image decodes at 2000×1500. Doubling keeps the sample
                // size a power of two.
                while (maxOf(bounds.outWidth, bounds.outHeight) / maxOf(1, bounds.inSampleSize) > 2_000) {
                    bounds.inSampleSize = maxOf(1, bounds.inSampleSize) * 2
                }
                // Opened again because the first pass consumed the stream.
                val bitmap = contentResolver.openInputStream(uri)?.use { input ->
                    BitmapFactory.decodeStream(input, null, bounds)
                } ?: throw IllegalStateException("Foto nicht verfügbar")

                // Orientation is read from EXIF through a third stream, and any failure counts as
                // normal.
                val orientation = runCatching {
                    contentResolver.openInputStream(uri)?.use {
                        ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                    }
                }.getOrNull() ?: ExifInterface.ORIENTATION_NORMAL
                val matrix = Matrix()
                // Only the three rotation values change the matrix; every other orientation leaves
                // it as identity.
                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
                    ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
                    ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
                }
                // createBitmap can return the source bitmap itself when the matrix is identity,
                // which is why the recycle calls below compare references.
                val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                val maxSize = 1_600
                // Second limit: the longer side becomes at most 1600 px and is never enlarged.
                // Example: 2000×1500 gives scale 0.8 and 1600×1200, while 1200×900 keeps scale
                // 1.0.
                val scale = minOf(1.0, maxSize / maxOf(rotated.width, rotated.height).toDouble())
                val resized = Bitmap.createScaledBitmap(
                    rotated,
                    maxOf(1, (rotated.width * scale).toInt()),
                    maxOf(1, (rotated.height * scale).toInt()),
                    true,
                )
                // With hyphens removed, the name is 32 hex characters, and the waypoint id becomes
                // photo_ plus those characters.
                val uuid = UUID.randomUUID().toString().replace("-", "")
                val file = File(directory, "$uuid.jpg")
                // Encodes as JPEG at quality 85.
                FileOutputStream(file).use { resized.compress(Bitmap.CompressFormat.JPEG, 85, it) }
                // A result above 2 MiB (2_097_152 bytes) fails the task with a message.
                require(file.length() <= 2_097_152) { "Das verarbeitete Bild ist zu groß." }
                // Each distinct bitmap is recycled exactly once, even when createBitmap or
                // createScaledBitmap returned its input.
                if (resized !== rotated) resized.recycle()
                if (rotated !== bitmap) rotated.recycle()
                bitmap.recycle()

                // This id links the local entry, the draft's waypoint and, after upload, the
                // server photo's waypoint field.
                val point = JSONObject()
                    .put("id", "photo_$uuid")
                    .put("lat", position.latitude)
                    .put("lng", position.longitude)
                    .put("name", "Foto unterwegs")
                // Captions are cut to 200 characters; sent stays false until upload() succeeds.
                JSONObject()
                    .put("file", file.name)
                    .put("caption", text.take(200))
                    .put("sent", false)
                    .put("point", point)
            },
            { raw ->
                val item = raw as JSONObject
                // Copying and then appending yields a new array object, so the state change is
                // seen.
                pending = JSONArray(pending.toString()).put(item)
                // The photo's waypoint joins the draft's route at once, before any upload.
                draft?.getJSONObject("data")?.getJSONArray("waypoints")?.put(item.getJSONObject("point"))
                caption = ""
                // One write stores both the new pending entry and the extra waypoint.
                persist()
                message = "Foto auf dem Handy gespeichert. Es wurde noch nicht hochgeladen."
            },
        )
    }

    /**
     * Uploads one pending photo. It re-reads the tour from the server and checks it against the
     * local _base, adds the photo's waypoint remotely if it is missing, then sends the image
     * bytes. If the server already has a photo for this waypoint, nothing is sent again, so a
     * retry after a lost response adds no duplicate.
     */
    private fun upload(index: Int) {
        persist()
        // Works on a copy of the draft; the result is merged into it and then selected.
        val original = JSONObject(draft?.toString() ?: return)
        // The entry is copied so the background thread reads a fixed snapshot.
        val entry = JSONObject(pending.getJSONObject(index).toString())
        task(
            {
                requireAccount()
                val id = original.optInt("id")
                // A draft never saved to the server has no id and cannot take photos.
                require(id > 0) { "Speichere zuerst die Route auf tourenbuch.example." }
                var current = api.tour(id)
                val point = entry.getJSONObject("point")
                // The base may have been taken before or after this photo's waypoint was added.
                val withoutPoint = JSONObject(current.toString())
                // Builds a variant of the server tour without this photo's waypoint.
                val all = withoutPoint.getJSONObject("data").getJSONArray("waypoints")
                withoutPoint.getJSONObject("data").put(
                    "waypoints",
                    JSONArray().apply {
                        for (i in 0 until all.length()) {
                            if (all.getJSONObject(i).optString("id") != point.getString("id")) put(all.getJSONObject(i))
                        }
                    },
                )
                // Either variant may match. Example: the base was taken in open(), then an earlier
                // attempt saved the waypoint remotely before failing; now current contains the
                // point and withoutPoint equals the base.
                check(
                    original.optString("_base") == fingerprint(current) ||
                        original.optString("_base") == fingerprint(withoutPoint),
                ) {
                    "Die Tour wurde inzwischen verändert. Bitte vor dem Foto-Upload erneut öffnen. Dein Foto bleibt im Handy-Entwurf erhalten."
                }
                // Matched by waypoint id, the only link between a local entry and a server photo.
                val uploadedPhotos = current.getJSONArray("photos")
                val uploaded = (0 until uploadedPhotos.length()).any {
                    uploadedPhotos.getJSONObject(it).optString("waypoint") == point.getString("id")
                }
                if (!uploaded) {
                    val remote = current.getJSONObject("data").getJSONArray("waypoints")
                    val remoteHasPoint = (0 until remote.length()).any {
                        remote.getJSONObject(it).getString("id") == point.getString("id")
                    }
                    // The waypoint has to be on the server before the photo is attached, so it is
                    // saved first when missing.
                    if (!remoteHasPoint) {
                        remote.put(point)
                        // The return value of api.save is ignored; current keeps the local copy
                        // with the point added.
                        api.save(current)
                    }
                    // The upload's answer becomes current, with photos and waypoints as the server
                    // now holds them.
                    current = api.upload(
                        id,
                        point.getString("id"),
                        entry.getString("caption"),
                        File(directory, entry.getString("file")).readBytes(),
                    )
                }
                current
            },
            { result ->
                val updated = result as JSONObject
                // The sent flag is set on the entry inside pending, and that array is then stored
                // in original, so the flag is part of the draft that gets selected.
                pending.getJSONObject(index).put("sent", true)
                original.put("photos", updated.getJSONArray("photos"))
                    .put("_base", fingerprint(updated))
                original.getJSONObject("data").put("waypoints", updated.getJSONObject("data").getJSONArray("waypoints"))
                original.put("_pending", pending)
                // select() persists the previous draft, then opens the merged copy. Its unchanged
                // _localId keeps the same draft file.
                select(original)
                message = "Foto gespeichert${if (updated.optString("visibility") == "public") " und öffentlich geteilt" else " – weiterhin privat"}."
            },
        )
    }

    /**
     * Passes the current draft to the calling activity through account-import.json and a RESULT_OK
     * result, then closes.
     */
    private fun showOnMap() {
        persist()
        val current = draft ?: return
        File(filesDir, "account-import.json").writeText(current.toString())
        setResult(RESULT_OK)
        finish()
    }

    /**
     * Downloads a stored photo by id and decodes it at full size; data that cannot be decoded
     * fails the task with a message.
     */
    private fun viewPhoto(id: Int) = task({
        requireAccount()
        val bytes = api.photo(id)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw IllegalStateException("Das Foto konnte nicht angezeigt werden.")
    }) { result ->
        remotePhoto = result as Bitmap
        remotePhotoId = id
        message = "Gespeichertes Foto geöffnet."
    }

    /**
     * Signs out on this phone only. It persists the draft to the account folder, clears cookies
     * and the stored identity, and empties state. Draft files stay under account-<id>, so signing
     * in again as the same account finds them.
     */
    private fun logout() {
        persist()
        // removeAllCookies is asynchronous, so flush runs in its callback, after the cookies are
        // gone.
        CookieManager.getInstance().removeAllCookies { CookieManager.getInstance().flush() }
        userId = 0
        name = ""
        tours = JSONArray()
        draft = null
        pending = JSONArray()
        getSharedPreferences("malich_identity", MODE_PRIVATE).edit().clear().apply()
        message = "Auf diesem Handy abgemeldet. Deine Touren auf tourenbuch.example bleiben erhalten."
    }

    /**
     * The id and password are captured first, and the dialog state is cleared at once. On the
     * executor the server account is deleted first; local files are removed only after that call
     * returns. The done block then resets all state and reports whether the local cleanup
     * finished.
     */
    private fun deleteAccount() {
        val id = userId
        val password = deletePassword
        deletePassword = ""
        deleteConfirm = false
        deletionUnderstood = false
        task(
            {
                requireAccount()
                api.deleteAccount(password)
                // Built from the captured id, so it names the folder of the account that was
                // deleted.
                val directory = File(noBackupFilesDir, "account-$id")
                runCatching {
                    // Deletes recursively only if the folder is a direct child of
                    // noBackupFilesDir; a failed check makes runCatching yield false.
                    check(directory.canonicalFile.parentFile == noBackupFilesDir.canonicalFile)
                    var complete = true
                    // The delete call sits left of && so it runs even after an earlier failure;
                    // complete stays true only if every existing item was removed.
                    if (directory.exists()) complete = directory.deleteRecursively() && complete
                    listOf("account-incoming.json", "account-import.json", "navigation.json").forEach { file ->
                        val target = File(filesDir, file)
                        if (target.exists()) complete = target.delete() && complete
                    }
                    if (cameraFile.exists()) complete = cameraFile.delete() && complete
                    complete
                }.getOrDefault(false)
            },
            { cleaned ->
                draft = null
                pending = JSONArray()
                localDrafts = emptyList()
                tours = JSONArray()
                tourTitle = ""
                report = ""
                description = ""
                caption = ""
                remotePhoto = null
                remotePhotoId = 0
                userId = 0
                name = ""
                getSharedPreferences("malich_identity", MODE_PRIVATE).edit().clear().apply()
                getSharedPreferences("route_draft", MODE_PRIVATE).edit().clear().apply()
                // The WebView, its cache, web storage and cookies are all cleared, so no session
                // data of the deleted account stays behind.
                web?.clearCache(true)
                web?.destroy()
                web = null
                WebStorage.getInstance().deleteAllData()
                CookieManager.getInstance().removeAllCookies { CookieManager.getInstance().flush() }
                // account_deleted tells the caller that the account no longer exists.
                setResult(RESULT_OK, Intent().putExtra("account_deleted", true))
                // cleaned is the Boolean from the work lambda; it is false when the path check or
                // any single deletion failed.
                message =
                    if (cleaned == true) {
                        "Dein gemeinsames Konto, seine Touren, Berichte und Fotos wurden gelöscht. Die lokalen Kontoentwürfe wurden entfernt."
                    } else {
                        "Dein Konto wurde auf tourenbuch.example gelöscht. Lokale Entwürfe konnten nicht vollständig entfernt werden. Bitte lösche die App-Daten in den Android-Einstellungen."
                    }
            },
        )
    }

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
                    // Uses the GPS-only capture path; the waypoint fallback of photograph() is not
                    // offered here.
                    Button(onClick = { launchNavigationCamera() }, enabled = !busy) { NavigationCameraButtonLabel() }
                    Text(pending.length().toString() + " Foto(s) in dieser Tour. Alles bleibt zunächst auf deinem Handy. Zum Teilen öffne später die Tour unter Mein Konto.")
                    // Persists before finishing, so photos added so far stay in the draft file.
                    OutlinedButton(onClick = { persist(); finish() }, enabled = !busy) { FinishButtonLabel() }
                }
            }
            return
        }
        Scaffold(
            topBar = { accountTopBar() },
        ) { padding ->
            AccountContent(padding)
        }

        // Each dialog below is driven by its own Boolean state and drawn over the scaffold.
        if (publishConfirm) {
            AlertDialog(
                onDismissRequest = { hidePublishConfirm() },
                confirmButton = { publishConfirmButton() },
                dismissButton = { publishCancelButton() },
                title = { PublishTitle() },
                text = { PublishText() },
            )
        }
        if (draftDeleteDialog) {
            AlertDialog(
                onDismissRequest = { closeDraftDeleteDialog() },
                confirmButton = { draftDeleteConfirmButton() },
                dismissButton = { draftDeleteCancelButton() },
                title = { draftDeleteTitleContent() },
                text = { draftDeleteMessageText() }
            )
        }
        if (deleteConfirm) {
            AlertDialog(
                onDismissRequest = { resetDeleteConfirm() },
                confirmButton = { deleteConfirmButton() },
                dismissButton = { deleteCancelButton() },
                title = { DeleteConfirmTitle() },
                text = { accountDeleteContent() }
            )
        }
        // The confirm and dismiss slots hold the camera and gallery choices. Dismissing without a
        // choice only closes the menu and leaves pendingCoordinate set.
        if (photoMenu) {
            AlertDialog(
                onDismissRequest = { closePhotoMenu() },
                confirmButton = { cameraButton() },
                dismissButton = { galleryButton() },
                title = { PhotoMenuTitle() },

            )
        }
    }


    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun accountTopBar() {
        // The back button persists the draft before leaving.
        TopAppBar(
            title = { Text("Mein Konto") },
            navigationIcon = { TextButton(onClick = { persist(); finish() }) { Text("Zurück") } }
        )
    }

    /**
     * Called from the AndroidView factory; createWeb also stores the view in web.
     */
    private fun createLoginWeb(context: Context): WebView {
        return createWeb()
    }

    /**
     * After logging in on the page, this reads the WebView's cookies through refresh() and adopts
     * that account.
     */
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
        // Opens the site's pages in an external browser rather than in the login WebView.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://touren.example/datenschutzerklaerung/")))
    }

    private fun openAccountDeletionPage() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://touren.example/konto-loeschen/")))
    }

    /**
     * Each time the dialog opens, the password is empty and the confirmation box unchecked.
     */
    private fun startAccountDeletion() {
        deletePassword = ""
        deletionUnderstood = false
        deleteConfirm = true
    }

    private fun onRefreshTap() {
        refresh()
    }

    /**
     * A null target means all drafts of the account.
     */
    private fun openDraftDeleteDialog() {
        draftDeleteTarget = null
        draftDeleteDialog = true
    }

    /**
     * An unreadable draft file arrives as null, and the tap does nothing.
     */
    private fun openDraft(local: JSONObject?) {
        if (local != null) {
            select(local)
            message = "Handy-Entwurf geöffnet."
        }
    }

    @Composable
    private fun RowScope.draftTitleLabel(local: JSONObject?) {
        Text(local?.optString("title")?.ifBlank { "Unbenannte Route" } ?: "Nicht lesbarer Entwurf")
    }

    /**
     * Stores the file name; deleteLocalDrafts compares it with draft-<localId>.json of the open
     * draft.
     */
    private fun confirmDraftDelete(draft: File, local: JSONObject?) {
        draftDeleteTarget = draft.name
        draftDeleteTitle = local?.optString("title")?.ifBlank { "Unbenannte Route" } ?: "Nicht lesbarer Entwurf"
        draftDeleteDialog = true
    }

    /**
     * Persists first so the current draft's edits are on disk before it is replaced.
     */
    private fun openTour(tour: JSONObject) {
        persist()
        open(tour.getInt("id"))
    }

    @Composable
    private fun RowScope.tourTitleLabel(tour: JSONObject) {
        Text(tour.getString("title") + " · " + if (tour.optString("visibility") == "public") "öffentlich" else "privat")
    }

    /**
     * Limits: 160 characters for the title, 5000 for the description, 20000 for the report. Each
     * keystroke writes the draft to disk.
     */
    private fun onTitleChange(value: String) {
        tourTitle = value.take(160)
        persist()
    }

    private fun onDescriptionChange(value: String) {
        description = value.take(5000)
        persist()
    }

    private fun onReportChange(value: String) {
        report = value.take(20000)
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

    /**
     * Wraps around: with 3 waypoints, index 2 goes to 0. It is only offered when at least one
     * waypoint exists, so the divisor is never 0.
     */
    private fun cyclePoint(points: JSONArray) {
        pointIndex = (pointIndex + 1) % points.length()
    }

    @Composable
    private fun RowScope.pointHint(points: JSONArray) {
        // coerceAtMost keeps the index valid after the waypoint list has shrunk.
        Text("Ohne aktuellen GPS-Fix: ${points.getJSONObject(pointIndex.coerceAtMost(points.length() - 1)).optString("name")}. Antippen zum Wechseln.")
    }

    private fun onCaptionChange(value: String) {
        // Same 200-character limit that processPhoto applies.
        caption = value.take(200)
    }

    private fun onPhotograph() {
        photograph()
    }

    private fun uploadPhoto(i: Int) {
        upload(i)
    }

    @Composable
    private fun RowScope.uploadLabel(value: JSONObject) {
        // The label wording follows the visibility of the open draft.
        Text(if (value.optString("visibility") == "public") "Foto öffentlich auf touren.example hochladen" else "Foto privat auf touren.example hochladen")
    }

    private fun onViewPhoto(photo: JSONObject) {
        viewPhoto(photo.getInt("id"))
    }

    @Composable
    private fun RowScope.photoLabel(photo: JSONObject, i: Int) {
        Text(photo.optString("caption").ifBlank { "Gespeichertes Foto ${i + 1}" })
    }

    /**
     * The page link is built from the tour's server id.
     */
    private fun openTourPage(value: JSONObject) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://touren.example/meine-touren/?tour=" + value.optInt("id"))))
    }

    private fun hidePublishConfirm() {
        publishConfirm = false
    }

    @Composable
    private fun publishConfirmButton() {
        // Closes the dialog, then saves with publish set to true.
        TextButton(onClick = { publishConfirm = false; save(true) }) { Text("Veröffentlichen") }
    }

    @Composable
    private fun publishCancelButton() {
        TextButton(onClick = { publishConfirm = false }) { Text("Abbrechen") }
    }

    @Composable
    private fun draftDeleteTitleContent() {
        Text(if (draftDeleteTarget == null) "Alle Handy-Entwürfe löschen?" else "Handy-Entwurf löschen?")
    }

    @Composable
    private fun draftDeleteMessageText() {
        val scope = if (draftDeleteTarget == null) "Alle lokalen Entwürfe des angemeldeten Kontos" else "Der Entwurf „$draftDeleteTitle“"
        Text("$scope und die dazugehörigen lokalen Fotos werden endgültig von diesem Handy entfernt. Noch nicht hochgeladene Änderungen gehen verloren. Deine gespeicherten Touren, Berichte und Fotos auf malich.eu bleiben erhalten.")
    }

    @Composable
    private fun draftDeleteConfirmButton() {
        // Disabled while a task runs; deleteLocalDrafts checks busy as well.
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

    private fun resetDeleteConfirm() {
        // Clearing the password on dismiss keeps it from showing up the next time the dialog
        // opens.
        deleteConfirm = false
        deletePassword = ""
        deletionUnderstood = false
    }

    @Composable
    private fun accountDeleteContent() {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()), 
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "Du löschst das Konto $name auf malich.eu und in Malich Go. Private und öffentliche Touren, Berichte, Wegpunkte, Fotos und eigene Kommentare werden entfernt. Auch Kontoentwürfe auf diesem Handy werden gelöscht. Sichere wichtige Daten vorher. Exportierte Kopien und Daten auf anderen Geräten werden nicht aus der Ferne gelöscht."
            )
            Text("Hosting-Sicherungen und technische Protokolle werden nicht sofort durch diese Funktion bereinigt. Einzelheiten findest du unter Kontolöschung im Web / Hilfe.")
            OutlinedTextField(
                value = deletePassword, 
                onValueChange = { deletePassword = it }, 
                singleLine = true, 
                label = { Text("Passwort bestätigen") }, 
                visualTransformation = PasswordVisualTransformation()
            )
            Row(verticalAlignment = Alignment.Top) {
                Checkbox(
                    checked = deletionUnderstood, 
                    onCheckedChange = { deletionUnderstood = it }
                )
                Text("Ich möchte mein Konto und die genannten Daten endgültig löschen.")
            }
        }
    }



/**
 * Enabled only with the box ticked, a non-empty password and no task running.
 */
@Composable
    private fun deleteConfirmButton() = TextButton(
        {deleteAccount()},
        enabled = deletionUnderstood && deletePassword.isNotEmpty() && !busy,
        content = {Text("Konto löschen")},
    )

    @Composable
    private fun deleteCancelButton() = TextButton(
        {deleteConfirm = false; deletePassword = ""; deletionUnderstood = false},
        content = {Text("Abbrechen")},
    )

    private fun closePhotoMenu() { photoMenu = false }

    /**
     * Same capture call as in photo mode, but photograph() has already chosen the location.
     */
    @Composable
    private fun cameraButton() = TextButton(
        {closePhotoMenu(); runCatching { camera.launch(FileProvider.getUriForFile(this, "$packageName.photos", cameraFile)) }.onFailure { message = "Keine Kamera-App verfügbar." }},
        content = {Text("Kamera")},
    )

    /**
     * Any image type may be picked; processPhoto decodes it or fails with a message.
     */
    @Composable
    private fun galleryButton() = TextButton(
        {closePhotoMenu(); gallery.launch("image/*")},
        content = {Text("Galerie")},
    )

    /**
     * Builds the login WebView, limited to https pages of one host: navigation elsewhere is
     * blocked and every other request gets an empty response. File and content access are off,
     * mixed content is refused, and third-party cookies are not accepted.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun createWeb(): WebView = WebView(this).also { view ->
        web = view
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        view.settings.allowFileAccess = false
        view.settings.allowContentAccess = false
        view.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, false)
        view.webViewClient = object : WebViewClient() {
            // Returning true stops loading of a URL that fails the host check; matching URLs load
            // normally.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = !trusted(request.url.toString())
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // cancel() aborts the load instead of proceeding past the certificate error.
                handler.cancel()
                message = "Die sichere Verbindung zu tours.example konnte nicht bestätigt werden."
            }
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                if (!trusted(request.url.toString())) WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0))) else null
        }
        view.loadUrl("https://tours.example/meine-touren/")
    }

    /**
     * Requires https, the exact host, and no port (-1) or 443; a URL that cannot be parsed returns
     * false.
     */
    private fun trusted(value: String) = runCatching {
        val uri = Uri.parse(value)
        uri.scheme == "https" && uri.host == "tours.example" && uri.port in listOf(-1, 443)
    }.getOrDefault(false)

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved as two doubles; RoutePoint's third field is not kept and comes back as null.
        pendingCoordinate?.let { outState.putDouble("photoLat", it.latitude); outState.putDouble("photoLng", it.longitude) }
        outState.putString("caption", caption)
        super.onSaveInstanceState(outState)
    }

    /**
     * Saves the draft and cookies whenever the activity leaves the foreground, for example when
     * the camera app opens.
     */
    override fun onPause() {
        persist()
        CookieManager.getInstance().flush()
        super.onPause()
    }

    override fun onDestroy() {
        // closed turns any later post into a no-op, removeCallbacksAndMessages drops the posts
        // already queued, and shutdownNow interrupts running work.
        closed = true
        handler.removeCallbacksAndMessages(null)
        executor.shutdownNow()
        web?.destroy()
        super.onDestroy()
    }

    /**
     * Lays out status, login, account actions, remote tours, local drafts, then the open draft's
     * editor and photos. The two early returns stop after the account links when signed out, and
     * after the draft list when no draft is open.
     */
    @Composable
    private fun AccountContent(padding: PaddingValues) {
        Column(
            modifier = Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (message.isNotEmpty()) Text(message)
            if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            if (login) {
                // The factory runs when the view enters composition; createLoginWeb also stores
                // the WebView in web.
                AndroidView(factory = { createLoginWeb(it) }, modifier = Modifier.fillMaxWidth().height(420.dp))
                Row {
                    Button(onClick = { onLoginRefresh() }, enabled = !busy) { Text("Anmeldung übernehmen") }
                    TextButton(onClick = { closeLogin() }) { Text("Schließen") }
                }
            }
            Button(onClick = { openLogin() }) { loginButtonLabel() }
            if (userId > 0) {
                Text("Angemeldet als $name")
                TextButton(onClick = { onLogout() }) { Text("Abmelden") }
            }
            Row {
                TextButton(onClick = { openPrivacyPolicy() }) { Text("Datenschutz") }
                TextButton(onClick = { openAccountDeletionPage() }) { Text("Kontolöschung im Web / Hilfe") }
            }
            if (userId <= 0) return@Column
            TextButton(onClick = { startAccountDeletion() }) { Text("Konto löschen") }
            HorizontalDivider()
            Text("Deine Touren", style = MaterialTheme.typography.titleMedium)
            TextButton(onClick = { onRefreshTap() }, enabled = !busy) { Text("Aktualisieren") }
            for (i in 0 until tours.length()) {
                val tour = tours.getJSONObject(i)
                TextButton(onClick = { openTour(tour) }, enabled = !busy) { tourTitleLabel(tour) }
            }
            HorizontalDivider()
            Text("Entwürfe auf dem Handy", style = MaterialTheme.typography.titleMedium)
            // Each draft file is read and parsed on every recomposition. If parsing fails, an
            // unreadable entry is shown, and it can still be deleted.
            localDrafts.forEach { file ->
                val local = runCatching { JSONObject(file.readText()) }.getOrNull()
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = { openDraft(local) }, modifier = Modifier.weight(1f)) { draftTitleLabel(local) }
                    TextButton(onClick = { confirmDraftDelete(file, local) }) { Text("Löschen") }
                }
            }
            if (localDrafts.isNotEmpty()) TextButton(onClick = { openDraftDeleteDialog() }) { Text("Alle Handy-Entwürfe löschen") }
            val current = draft ?: return@Column
            HorizontalDivider()
            Text("Entwurf", style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(tourTitle, { onTitleChange(it) }, Modifier.fillMaxWidth(), label = { Text("Name der Tour") }, singleLine = true)
            OutlinedTextField(description, { onDescriptionChange(it) }, Modifier.fillMaxWidth(), label = { Text("Beschreibung") })
            OutlinedTextField(report, { onReportChange(it) }, Modifier.fillMaxWidth(), label = { Text("Bericht") })
            Row {
                Button(onClick = { saveDraft() }, enabled = !busy) { Text("Privat speichern") }
                TextButton(onClick = { showPublishConfirm() }, enabled = !busy) { Text("Veröffentlichen") }
            }
            Row {
                OutlinedButton(onClick = { onShowOnMap() }) { Text("Auf Karte zeigen") }
                // Only tours known to the server (id > 0) have a web page.
                if (current.optInt("id") > 0) TextButton(onClick = { openTourPage(current) }) { Text("Tour im Web") }
            }
            HorizontalDivider()
            Text("Fotos", style = MaterialTheme.typography.titleMedium)
            // Missing waypoints count as an empty list, which hides the fallback point picker.
            val points = current.getJSONObject("data").optJSONArray("waypoints") ?: JSONArray()
            if (points.length() > 0) TextButton(onClick = { cyclePoint(points) }) { pointHint(points) }
            OutlinedTextField(caption, { onCaptionChange(it) }, Modifier.fillMaxWidth(), label = { Text("Bildunterschrift") }, singleLine = true)
            Button(onClick = { onPhotograph() }, enabled = !busy) { Text("Foto hinzufügen") }
            for (i in 0 until pending.length()) {
                val item = pending.getJSONObject(i)
                Text(item.optString("caption").ifBlank { "Foto ${i + 1}" } + if (item.optBoolean("sent")) " · hochgeladen" else " · nur auf dem Handy")
                // Only entries not yet sent offer an upload.
                if (!item.optBoolean("sent")) TextButton(onClick = { uploadPhoto(i) }, enabled = !busy) { uploadLabel(current) }
            }
            // Photos already on the server come from the tour's photos array, filled by open() or
            // upload().
            val photos = current.optJSONArray("photos") ?: JSONArray()
            for (i in 0 until photos.length()) {
                val photo = photos.getJSONObject(i)
                TextButton(onClick = { onViewPhoto(photo) }, enabled = !busy) { photoLabel(photo, i) }
            }
            // Shows the last photo fetched by viewPhoto.
            remotePhoto?.let { Image(it.asImageBitmap(), contentDescription = "Gespeichertes Foto $remotePhotoId", modifier = Modifier.fillMaxWidth()) }
        }
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun AccountNavigationTopBar() {
        TopAppBar(title = { Text("Foto unterwegs") })
    }

    @Composable
    private fun NavigationCameraButtonLabel() { Text("Foto aufnehmen") }

    @Composable
    private fun FinishButtonLabel() { Text("Fertig") }

    @Composable
    private fun PublishTitle() { Text("Tour veröffentlichen?") }

    @Composable
    private fun PublishText() { Text("Route, Bericht und hochgeladene Fotos werden auf malich.eu für alle sichtbar. Du kannst die Tour später wieder privat speichern.") }

    @Composable
    private fun DeleteConfirmTitle() { Text("Konto endgültig löschen?") }

    @Composable
    private fun PhotoMenuTitle() { Text("Foto hinzufügen") }
}
