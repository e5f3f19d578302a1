/*
 * Launches the main activity under Robolectric with native graphics and checks the map style and
 * the planner button. It then opens the account screen from the intent the click started and
 * writes a PNG of each screen to the screenshots folder.
 */
package eu.belvinex.malichgo

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The start: the map with the planner, then "Mein Konto"; writes a screenshot of each screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun startShowsMapWithPlannerAndOpensAccount() {
        compose.waitForIdle()
        assertEquals(MAP_STYLE, compose.activity.map?.styleUri)
        compose.onNodeWithText("Route berechnen").assertExists()
        screenshot(compose.activity, "map.png")
        compose.onNodeWithText("Mein Konto").performScrollTo().performClick()
        // Robolectric records the started intent instead of launching it, so the account activity
        // is built here from that captured intent.
        val intent = shadowOf(compose.activity).nextStartedActivityForResult?.intent
        assertNotNull(intent)
        assertEquals(AccountActivity::class.java.name, intent!!.component?.className)
        val account = Robolectric.buildActivity(AccountActivity::class.java, intent).setup().get()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        screenshot(account, "account.png")
    }

    private fun screenshot(activity: Activity, name: String) {
        val view = activity.window.decorView
        // The decor view must already be laid out, because createBitmap throws for a zero width or
        // height. NATIVE graphics mode makes draw produce real pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The malichgo.screenshots system property picks the folder, which is created if absent,
        // and existing files of the same name are overwritten.
        val folder = File(System.getProperty("malichgo.screenshots") ?: "target/screenshots").apply { mkdirs() }
        File(folder, name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
