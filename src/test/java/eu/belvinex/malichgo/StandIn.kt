package eu.belvinex.malichgo

import android.content.Context
import android.os.Looper
import android.webkit.CookieManager
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Helpers for tests against the stand-in servers of stubs/server (started by stubs/server/start). */
object StandIn {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** Signs in on the stand-in tours site as the login web view would, and returns the cookie. */
    fun login(name: String, password: String): String {
        val connection = URL("https://tours.example/wp-login.php").openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write("log=$name&pwd=$password".toByteArray()) }
        check(connection.responseCode == 302) { "login failed" }
        return connection.getHeaderField("Set-Cookie").substringBefore(';')
    }

    /** The browser session and the identity kept on the phone, as after an earlier sign-in. */
    fun signedIn(name: String, password: String, id: Int): String {
        val cookie = login(name, password)
        CookieManager.getInstance().setCookie("https://tours.example/", cookie)
        context.getSharedPreferences("malich_identity", Context.MODE_PRIVATE).edit().putInt("id", id).putString("name", name).commit()
        return cookie
    }

    /**
     * Steps the main looper and the Compose clock by hand (tests set mainClock.autoAdvance = false):
     * with the clock advancing itself, an indeterminate progress bar keeps Compose from ever being idle.
     */
    fun ComposeTestRule.settle() = repeat(3) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        // Compose's own apply loop runs on the main looper of the first test only.
        Snapshot.sendApplyNotifications()
        mainClock.advanceTimeByFrame()
    }

    /** Waits for a text while work runs in the background. */
    fun ComposeTestRule.waitForText(text: String, timeout: Long = 15_000) {
        val end = System.currentTimeMillis() + timeout
        while (onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()) {
            check(System.currentTimeMillis() < end) { "Text nicht erschienen: $text" }
            settle()
            Thread.sleep(10)
        }
    }
}
