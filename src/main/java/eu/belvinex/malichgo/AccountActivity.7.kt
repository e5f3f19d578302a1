package eu.belvinex.malichgo

import android.annotation.SuppressLint
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.core.content.FileProvider
import java.io.ByteArrayInputStream
import java.util.concurrent.Executors

class AccountActivity : ComponentActivity() {
    private val executor = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var camera: ActivityResultLauncher<Uri>
    private lateinit var gallery: ActivityResultLauncher<String>
    private var pendingCoordinate: RoutePoint? = null

    private var closed = false
    private var web: WebView? = null

@Composable
    private fun deleteButton() = TextButton(
        {deleteAccount()},
        enabled = deletionUnderstood && deletePassword.isNotEmpty() && !busy,
        content = {Text("Konto löschen")},
    )

    @Composable
    private fun resetButton() = TextButton(
        {deleteConfirm = false; deletePassword = ""; deletionUnderstood = false},
        content = {Text("Abbrechen")},
    )

    private fun closePhotoMenu() { photoMenu = false }

    @Composable
    private fun cameraButton() = TextButton(
        {closePhotoMenu(); runCatching { camera.launch(FileProvider.getUriForFile(this, "$packageName.photos", cameraFile)) }.onFailure { message = "Keine Kamera-App verfügbar." }},
        content = {Text("Kamera")},
    )

    @Composable
    private fun galleryButton() = TextButton(
        {closePhotoMenu(); gallery.launch("image/*")},
        content = {Text("Galerie")},
    )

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
            // Returning true cancels the navigation, so links that fail the check never open in
            // this view.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = !trusted(request.url.toString())
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // Cancelling aborts the load on any certificate error instead of proceeding.
                handler.cancel()
                message = "Die sichere Verbindung zu tourenportal.example konnte nicht bestätigt werden."
            }
            // Requests that fail the check get an empty text/plain body instead of being fetched;
            // null lets the WebView load the rest normally.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                if (!trusted(request.url.toString())) WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0))) else null
        }
        view.loadUrl("https://tourenportal.example/meine-touren/")
    }

    /**
     * Only https, this exact host and the default or 443 port pass; port -1 means the URL names no
     * port. A parse failure counts as false.
     */
    private fun trusted(value: String) = runCatching {
        val uri = Uri.parse(value)
        uri.scheme == "https" && uri.host == "tourenportal.example" && uri.port in listOf(-1, 443)
    }.getOrDefault(false)

    override fun onSaveInstanceState(outState: Bundle) {
        // Both keys are written only when a coordinate is pending, so a missing key means none.
        pendingCoordinate?.let { outState.putDouble("photoLat", it.latitude); outState.putDouble("photoLng", it.longitude) }
        outState.putString("caption", caption)
        super.onSaveInstanceState(outState)
    }

    override fun onPause() {
        persist()
        // Flushing writes cookies to storage, so the session survives if the process is killed
        // while paused.
        CookieManager.getInstance().flush()
        super.onPause()
    }

    override fun onDestroy() {
        // Pending handler posts are dropped and shutdownNow interrupts running executor work
        // before the WebView is destroyed.
        closed = true
        handler.removeCallbacksAndMessages(null)
        executor.shutdownNow()
        web?.destroy()
        super.onDestroy()
    }
}
