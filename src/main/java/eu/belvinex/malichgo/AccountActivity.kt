package eu.belvinex.malichgo

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eu.belvinex.malichgo.ui.theme.MalichgoTheme
import java.io.File
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class AccountActivity : ComponentActivity() {
    private val api = MalichApi()
    private val executor = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    private var closed = false
    private var pendingCoordinate: RoutePoint? = null
    private var web: WebView? = null

    private var userId by mutableIntStateOf(0)
    private var name by mutableStateOf("")
    private var busy by mutableStateOf(false)
    private var message by mutableStateOf("")
    private var tours by mutableStateOf(JSONArray())
    private var draft by mutableStateOf<JSONObject?>(null)
    private var tourTitle by mutableStateOf("")
    private var report by mutableStateOf("")
    private var description by mutableStateOf("")
    private var caption by mutableStateOf("")
    private var pending by mutableStateOf(JSONArray())
    private var localDrafts by mutableStateOf<List<File>>(emptyList())
    private var draftDeleteDialog by mutableStateOf(false)
    private var draftDeleteTarget by mutableStateOf<String?>(null)
    private var draftDeleteTitle by mutableStateOf("")
    private var login by mutableStateOf(false)
    private var publishConfirm by mutableStateOf(false)
    private var deleteConfirm by mutableStateOf(false)
    private var deletePassword by mutableStateOf("")
    private var deletionUnderstood by mutableStateOf(false)
    private var photoMenu by mutableStateOf(false)
    private var pointIndex by mutableIntStateOf(0)
    private var remotePhoto by mutableStateOf<Bitmap?>(null)
    private var remotePhotoId by mutableIntStateOf(0)

    private val navigationPhoto: Boolean get() = intent.getBooleanExtra("navigation_photo", false)
    private val camera = registerForActivityResult(ActivityResultContracts.TakePicture()) {
        // The camera always writes to the same cache file, so each new capture overwrites the last
        // one.
        if (it) processPhoto(Uri.fromFile(cameraFile)) else message = "Fotoaufnahme abgebrochen."
    }
    private val gallery = registerForActivityResult(ActivityResultContracts.GetContent()) {
        if (it != null) processPhoto(it)
    }
    private val cameraFile: File
        get() = File(cacheDir, "camera/unterwegs.jpg").also { it.parentFile!!.mkdirs() }

    /**
     * Drafts are kept per account, so userId must be loaded first: reading it at 0 points at
     * "account-0". The folder is created on every access.
     */
    private val directory get() = File(noBackupFilesDir, "account-$userId").apply { mkdirs() }
    private val draftFile get() = File(directory, "draft.json")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val preferences = getSharedPreferences("malich_identity", MODE_PRIVATE)
        userId = preferences.getInt("id", 0)
        name = preferences.getString("name", "") ?: ""
        // The photo coordinate survives recreation while the camera app is in front. Both values
        // are stored together, so checking photoLat is enough.
        if (savedInstanceState?.containsKey("photoLat") == true)
            pendingCoordinate = RoutePoint(savedInstanceState.getDouble("photoLat"), savedInstanceState.getDouble("photoLng"), null)
        caption = savedInstanceState?.getString("caption") ?: ""
        setContent { MalichgoTheme { AccountScreen() } }
        if (userId > 0) {
            // An unreadable draft file is ignored instead of stopping startup.
            if (draftFile.isFile) runCatching { JSONObject(draftFile.readText()) }.getOrNull()?.let(::select)
            if (intent.getBooleanExtra("new_route", false)) newRoute()
            // The camera opens only on a fresh start, never again after recreation. Posting waits
            // until onCreate has finished.
            if (navigationPhoto) { if (savedInstanceState == null) handler.post { launchNavigationCamera() } } else refresh()
        }
    }

    // Runs work on the background executor, one task at a time, and reports back on the main thread.
    private fun task(work: () -> Any, done: (Any) -> Unit = {}) {
        // A call made while busy is dropped, not queued.
        if (busy) return
        busy = true
        message = "Bitte warten …"
        executor.execute {
            try {
                val result = work()
                // Once the screen is closed, results are thrown away and done never runs.
                handler.post { if (!closed) { busy = false; done(result) } }
            } catch (exception: Exception) {
                handler.post { if (!closed) { busy = false; message = exception.message ?: "Keine Verbindung. Dein Entwurf bleibt auf dem Handy." } }
            }
        }
    }

    private fun connect(): JSONObject = api.connect(CookieManager.getInstance().getCookie("https://tours.example/").orEmpty())
    private fun requireAccount() {
        // Stops the task if the browser session belongs to a different account than the one saved
        // on this device.
        if (connect().getInt("id") != userId) throw IllegalStateException("Das Konto hat sich geändert. Bitte über Anmeldung übernehmen neu verbinden.")
    }
    private fun refresh() = task({ connect().put("tours", api.list()) }, ::onRefreshed)

}
