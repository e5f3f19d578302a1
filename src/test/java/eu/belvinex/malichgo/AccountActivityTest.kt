/*
 * Drives AccountActivity under Robolectric with a Compose test rule whose clock advances only when
 * settle is called. Most tests sign in, write a route hand-over file, launch the activity with an
 * intent, click controls by their visible text and wait for status messages. They then check what
 * the activity leaves behind: draft and photo files under noBackupFilesDir, the "malich_identity"
 * preferences, started intents or the activity result. MalichApi is used beside the activity to
 * change tours the way the website would.
 */
package eu.belvinex.malichgo

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import eu.belvinex.malichgo.StandIn.context
import eu.belvinex.malichgo.StandIn.settle
import eu.belvinex.malichgo.StandIn.waitForText
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Jobs A1–A13 of AccountActivity against the stand-in tours site. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountActivityTest {
    /**
     * An empty rule is enough because Robolectric's controller, not the rule, creates the
     * activity.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private var controller: ActivityController<AccountActivity>? = null
    /**
     * A two-point route whose first point, 51.53, is what a6 expects as a photo's position.
     */
    private val route = ComputedRoute(listOf(RoutePoint(51.53, 9.93, 150.0), RoutePoint(51.54, 9.95, 160.0)), 1700, 10, 1.0, "Fahrrad")

    /**
     * Each lifecycle step runs in runCatching so a failing pause or stop still lets destroy run;
     * NavigationState is reset because a13 changes it.
     */
    @After fun close() { controller?.run { runCatching { pause() }; runCatching { stop() }; destroy() }; NavigationState.active = false; NavigationState.lastPosition = null }

    private fun launch(intent: Intent = Intent(context, AccountActivity::class.java)): AccountActivity {
        // With autoAdvance off, frames advance only through settle.
        compose.mainClock.autoAdvance = false
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(AccountActivity::class.java, intent).setup()
        compose.settle()
        return controller!!.get()
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick().also { compose.settle() }

    /** A new route handed over by the map, opened as a draft of a signed-in account. */
    private fun newDraft(name: String = "Mira", password: String = "radweg-2026", id: Int = 2, navigationPhoto: Boolean = false): AccountActivity {
        StandIn.signedIn(name, password, id)
        File(context.filesDir, "account-incoming.json").writeText(routeForWebsite(route).put("_localId", "nav-1").toString())
        val activity = launch(Intent(context, AccountActivity::class.java).putExtra("new_route", true).putExtra("navigation_photo", navigationPhoto))
        if (!navigationPhoto) compose.waitForText("Willkommen")
        return activity
    }

    /**
     * A draft named and saved privately, so the tour exists on the server for later steps.
     */
    private fun savedDraft(title: String): AccountActivity {
        val activity = newDraft()
        compose.onNodeWithText("Name der Tour").performTextInput(title); compose.settle()
        click("Privat speichern")
        compose.waitForText("privat auf malich.eu gespeichert")
        return activity
    }

    private fun photoFile(): Uri {
        val file = File(context.cacheDir, "bild.jpg")
        // A 4000×3000 JPEG, larger than the 1600 px width a6 expects after resizing.
        file.outputStream().use { Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return Uri.fromFile(file)
    }

    private fun addPhoto(activity: AccountActivity, caption: String) {
        compose.onNodeWithText("Bildunterschrift").performTextInput(caption); compose.settle()
        click("Foto hinzufügen")
        click("Galerie")
        // The gallery request is taken from the shadow and answered directly through the result
        // registry with the file's Uri.
        val request = shadowOf(activity).nextStartedActivityForResult
        activity.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, Intent().setData(photoFile()))
        compose.waitForText("Foto auf dem Handy gespeichert")
    }

    /**
     * Taking over the login fails until the cookie is set in CookieManager; afterwards id 1 is
     * stored.
     */
    @Test fun a1SignInTakesOverTheLoginAndKeepsTheIdentity() {
        val cookie = StandIn.login("Jonas", "wanderlust")
        launch()
        click("Anmelden / registrieren")
        click("Anmeldung übernehmen")
        compose.waitForText("Bitte melde dich zuerst")
        android.webkit.CookieManager.getInstance().setCookie("https://tours.example/", cookie)
        click("Anmeldung übernehmen")
        compose.waitForText("Willkommen, Jonas! Dein Konto ist verbunden.")
        assertEquals(1, context.getSharedPreferences("malich_identity", 0).getInt("id", 0))
    }

    @Test fun a2ToursAreListedAndOpenAsDraft() {
        val api = MalichApi()
        api.connect(StandIn.signedIn("Jonas", "wanderlust", 1))
        launch()
        compose.waitForText("Willkommen")
        val title = "Harzrunde ${System.nanoTime()}"
        // The tour is saved through a separate MalichApi after launch, so it appears only after
        // refreshing; nanoTime keeps the title unique.
        api.save(routeForWebsite(route).put("title", title))
        click("Aktualisieren")
        compose.waitForText("$title · privat")
        click("$title · privat")
        compose.waitForText("Tour geöffnet.")
        compose.onNode(hasSetTextAction() and hasText(title)).assertExists()
    }

    @Test fun a3EditsAreKeptOnThePhoneWithTheirCaps() {
        val activity = newDraft()
        // 200 characters are typed and 160 are stored, the title cap.
        compose.onNodeWithText("Name der Tour").performTextInput("x".repeat(200)); compose.settle()
        compose.onNodeWithText("Bericht").performTextInput("Schöner Tag"); compose.settle()
        val stored = JSONObject(File(activity.noBackupFilesDir, "account-2/draft.json").readText())
        assertEquals(160, stored.getString("title").length)
        assertEquals("Schöner Tag", stored.getString("report"))
    }

    /**
     * Saving without a name is refused; publishing needs the dialog's confirm button, which onLast
     * picks over the screen's button.
     */
    @Test fun a4SavePrivatelyThenPublishAfterConfirmation() {
        newDraft()
        click("Privat speichern")
        compose.waitForText("Bitte gib deiner Tour einen Namen.")
        compose.onNodeWithText("Name der Tour").performTextInput("Leinetal"); compose.settle()
        click("Privat speichern")
        compose.waitForText("Route und Bericht sind privat auf malich.eu gespeichert.")
        click("Veröffentlichen")
        compose.onNodeWithText("Tour veröffentlichen?").assertExists()
        compose.onAllNodesWithText("Veröffentlichen").onLast().performClick(); compose.settle()
        compose.waitForText("Route und Bericht sind jetzt öffentlich auf malich.eu.")
    }

    /**
     * The tour is changed through the API after the private save, so the next save from the phone
     * is refused.
     */
    @Test fun a4SaveRefusesWhenTheWebsiteChangedTheTour() {
        savedDraft("Werratal")
        val api = MalichApi()
        api.connect(android.webkit.CookieManager.getInstance().getCookie("https://tours.example/"))
        val tour = api.list().let { list -> (0 until list.length()).map { list.getJSONObject(it) }.last { it.getString("title") == "Werratal" } }
        api.save(tour.put("title", "Werratal (Web)"))
        compose.onNodeWithText("Bericht").performTextInput("Neu"); compose.settle()
        click("Privat speichern")
        compose.waitForText("inzwischen auf der Webseite geändert")
    }

    @Test fun a5PhoneDraftsOpenAndDeleteOneOrAll() {
        val activity = newDraft()
        compose.onNodeWithText("Name der Tour").performTextInput("Erster"); compose.settle()
        File(context.filesDir, "account-incoming.json").writeText(routeForWebsite(route).toString())
        activity.intent.putExtra("new_route", true)
        // Recreating with a new route intent starts a second draft, and the first stays listed
        // under its title.
        controller!!.recreate(); compose.settle()
        compose.waitForText("Willkommen")
        click("Erster")
        compose.waitForText("Handy-Entwurf geöffnet.")
        compose.onAllNodesWithText("Löschen").onFirst().performClick(); compose.settle()
        compose.onNodeWithText("Handy-Entwurf löschen?").assertExists()
        click("Endgültig löschen")
        compose.waitForText("Der Handy-Entwurf wurde gelöscht.")
        click("Alle Handy-Entwürfe löschen")
        click("Endgültig löschen")
        compose.waitForText("Alle Entwürfe dieses Kontos")
        // After deleting all drafts, no file beginning with "draft" is left in the account folder.
        assertTrue(File(activity.noBackupFilesDir, "account-2").listFiles()!!.none { it.name.startsWith("draft") })
    }

    @Test fun a6PhotoFromTheGalleryIsResizedAndKeptAsPending() {
        val activity = newDraft()
        addPhoto(activity, "Brücke")
        val pending = JSONObject(File(activity.noBackupFilesDir, "account-2/draft.json").readText()).getJSONArray("_pending").getJSONObject(0)
        val jpeg = android.graphics.BitmapFactory.decodeFile(File(activity.noBackupFilesDir, "account-2/" + pending.getString("file")).path)
        assertEquals(1600, jpeg.width)
        assertEquals("Brücke", pending.getString("caption"))
        // The pending entry records file, caption and point.
        assertEquals(51.53, pending.getJSONObject("point").getDouble("lat"), 1e-9)
    }

    @Test fun a7a8PendingPhotoUploadsAndTheSavedPhotoOpens() {
        val activity = savedDraft("Fotorunde")
        addPhoto(activity, "Aussicht")
        click("Foto privat auf touren.example hochladen")
        compose.waitForText("Foto gespeichert – weiterhin privat.")
        click("Aussicht")
        compose.waitForText("Gespeichertes Foto geöffnet.")
        compose.onNodeWithContentDescription("Gespeichertes Foto", substring = true).assertExists()
    }

    @Test fun a9PagesOpenInTheBrowser() {
        val activity = newDraft()
        click("Datenschutz")
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        click("Kontolöschung im Web / Hilfe")
        assertEquals("https://touren.example/konto-loeschen/", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test fun a10ShowOnMapHandsTheDraftBack() {
        val activity = newDraft()
        click("Auf Karte zeigen")
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The file written here is what MainActivity's account callback reads; its two coordinates
        // match the route.
        assertEquals(2, JSONObject(File(context.filesDir, "account-import.json").readText()).getJSONObject("data").getJSONArray("coordinates").length())
    }

    @Test fun a11LogoutForgetsTheIdentity() {
        newDraft()
        click("Abmelden")
        compose.waitForText("Auf diesem Handy abgemeldet.")
        // Logging out removes the stored id, so the default 0 comes back.
        assertEquals(0, context.getSharedPreferences("malich_identity", 0).getInt("id", 0))
    }

    @Test fun a12DeleteAccountNeedsPasswordAndCheckbox() {
        val activity = newDraft("Loeschkonto", "weg-damit", 3)
        click("Konto löschen")
        // The dialog's delete button stays disabled until password and checkbox are filled.
        compose.onAllNodesWithText("Konto löschen").onLast().assertIsNotEnabled()
        compose.onNodeWithText("Passwort bestätigen").performTextReplacement("falsch"); compose.settle()
        compose.onNode(isToggleable()).performClick(); compose.settle()
        compose.onAllNodesWithText("Konto löschen").onLast().performClick(); compose.settle()
        compose.waitForText("Das Passwort stimmt nicht.")
        click("Konto löschen")
        compose.onNodeWithText("Passwort bestätigen").performTextReplacement("weg-damit"); compose.settle()
        compose.onNode(isToggleable()).performClick(); compose.settle()
        compose.onAllNodesWithText("Konto löschen").onLast().performClick(); compose.settle()
        compose.waitForText("Dein gemeinsames Konto")
        // The result carries "account_deleted", which MainActivity handles by reloading the
        // cleared draft; the account folder is removed.
        assertTrue(shadowOf(activity).resultIntent.getBooleanExtra("account_deleted", false))
        assertTrue(!File(activity.noBackupFilesDir, "account-3").exists())
    }

    @Test fun a13NavigationPhotoOpensTheCameraAndFinishes() {
        // A last position and a fresh fix time give the photo its point, 51.535, checked at the
        // end.
        NavigationState.lastPosition = RoutePoint(51.535, 9.94, null)
        NavigationState.lastFix = SystemClock.elapsedRealtime()
        val activity = newDraft(navigationPhoto = true)
        // Idling the main looper lets the activity launch the camera request.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        // The picture is written where the activity expects the camera output, since the result
        // carries no data.
        File(activity.cacheDir, "camera/unterwegs.jpg").outputStream().use { Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        activity.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, null)
        compose.waitForText("1 Foto(s) in dieser Tour.")
        click("Fertig")
        assertTrue(activity.isFinishing)
        // The draft file is named after "_localId", so navigation photos go to their own draft.
        val draft = JSONObject(File(activity.noBackupFilesDir, "account-2/draft-nav-1.json").readText())
        assertEquals(51.535, draft.getJSONArray("_pending").getJSONObject(0).getJSONObject("point").getDouble("lat"), 1e-9)
    }
}
