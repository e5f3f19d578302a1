package eu.belvinex.malichgo

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView
import androidx.activity.ComponentActivity
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class AccountActivity : ComponentActivity() {
    private val api = MalichApi()
    private var webView: WebView? = null

    private fun processPhoto(uri: Uri, text: String, position: RoutePoint) {
        task(
            {
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                contentResolver.openInputStream(uri)?.use { input ->
                    BitmapFactory.decodeStream(input, null, bounds)
                }
                // A bounds-only decode that cannot parse the image leaves the size non-positive.
                require(bounds.outWidth > 0 && bounds.outHeight > 0) { "Das Foto konnte nicht gelesen werden." }

                // Reuse the measured options and double the sample size until the longer side fits 2000 px.
                bounds.inJustDecodeBounds = false
                // Starting from 0, inSampleSize moves to 2, 4, 8 and so on. A 4000×3000 photo
                // stops at 2, because 4000 / 2 = 2000 is no longer above 2000.
                while (maxOf(bounds.outWidth, bounds.outHeight) / maxOf(1, bounds.inSampleSize) > 2_000) {
                    bounds.inSampleSize = maxOf(1, bounds.inSampleSize) * 2
                }
                val bitmap = contentResolver.openInputStream(uri)?.use { input ->
                    BitmapFactory.decodeStream(input, null, bounds)
                } ?: throw IllegalStateException("Foto nicht verfügbar")

                // EXIF is read from a third stream because the earlier ones were consumed. Any
                // read error falls back to normal orientation.
                val orientation = runCatching {
                    contentResolver.openInputStream(uri)?.use {
                        ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                    }
                }.getOrNull() ?: ExifInterface.ORIENTATION_NORMAL
                val matrix = Matrix()
                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
                    ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
                    ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
                }
                val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                val maxSize = 1_600
                // The scale is capped at 1.0, so images are never enlarged. For example, 2000×1500
                // gives 0.8, which makes 1600×1200.
                val scale = minOf(1.0, maxSize / maxOf(rotated.width, rotated.height).toDouble())
                val resized = Bitmap.createScaledBitmap(
                    rotated,
                    maxOf(1, (rotated.width * scale).toInt()),
                    maxOf(1, (rotated.height * scale).toInt()),
                    true,
                )
                // The same dashless UUID names the JPEG and forms the waypoint id photo_<uuid>,
                // which links the two.
                val uuid = UUID.randomUUID().toString().replace("-", "")
                val file = File(directory, "$uuid.jpg")
                FileOutputStream(file).use { resized.compress(Bitmap.CompressFormat.JPEG, 85, it) }
                // The limit is 2 MiB, 2,097,152 bytes. Failing it ends the task before anything is
                // added to pending.
                require(file.length() <= 2_097_152) { "Das verarbeitete Bild ist zu groß." }
                // createBitmap and createScaledBitmap can hand back their source unchanged, so
                // only distinct bitmaps are recycled.
                if (resized !== rotated) resized.recycle()
                if (rotated !== bitmap) rotated.recycle()
                bitmap.recycle()

                val point = JSONObject()
                    .put("id", "photo_$uuid")
                    .put("lat", position.latitude)
                    .put("lng", position.longitude)
                    .put("name", "Foto unterwegs")
                JSONObject()
                    .put("file", file.name)
                    .put("caption", text.take(200))
                    .put("sent", false)
                    .put("point", point)
            },
            { raw ->
                val item = raw as JSONObject
                pending = JSONArray(pending.toString()).put(item)
                draft?.getJSONObject("data")?.getJSONArray("waypoints")?.put(item.getJSONObject("point"))
                caption = ""
                persist()
                message = "Foto auf dem Handy gespeichert. Es wurde noch nicht hochgeladen."
            },
        )
    }

    private fun upload(index: Int) {
        persist()
        // A null draft returns before any work starts. Parsing from the string gives the
        // background task its own copy.
        val original = JSONObject(draft?.toString() ?: return)
        val entry = JSONObject(pending.getJSONObject(index).toString())
        task(
            {
                requireAccount()
                val id = original.optInt("id")
                require(id > 0) { "Speichere zuerst die Route auf tourenbuch.example." }
                var current = api.tour(id)
                val point = entry.getJSONObject("point")
                // The base may have been taken before or after this photo's waypoint was added.
                val withoutPoint = JSONObject(current.toString())
                val all = withoutPoint.getJSONObject("data").getJSONArray("waypoints")
                withoutPoint.getJSONObject("data").put(
                    "waypoints",
                    JSONArray().apply {
                        for (i in 0 until all.length()) {
                            if (all.getJSONObject(i).optString("id") != point.getString("id")) put(all.getJSONObject(i))
                        }
                    },
                )
                // The draft's _base must match the server tour with or without this photo's
                // waypoint. Otherwise the task fails and the local photo stays pending.
                check(
                    original.optString("_base") == fingerprint(current) ||
                        original.optString("_base") == fingerprint(withoutPoint),
                ) {
                    "Die Tour wurde inzwischen verändert. Bitte vor dem Foto-Upload erneut öffnen. Dein Foto bleibt im Handy-Entwurf erhalten."
                }
                val uploadedPhotos = current.getJSONArray("photos")
                // A photo already attached to this waypoint skips the upload. A retry after the
                // upload succeeded therefore does not send the picture a second time.
                val uploaded = (0 until uploadedPhotos.length()).any {
                    uploadedPhotos.getJSONObject(it).optString("waypoint") == point.getString("id")
                }
                if (!uploaded) {
                    val remote = current.getJSONObject("data").getJSONArray("waypoints")
                    val remoteHasPoint = (0 until remote.length()).any {
                        remote.getJSONObject(it).getString("id") == point.getString("id")
                    }
                    // The waypoint is saved into the tour before the photo is uploaded against its
                    // id.
                    if (!remoteHasPoint) {
                        remote.put(point)
                        api.save(current)
                    }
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
                pending.getJSONObject(index).put("sent", true)
                original.put("photos", updated.getJSONArray("photos"))
                    .put("_base", fingerprint(updated))
                original.getJSONObject("data").put("waypoints", updated.getJSONObject("data").getJSONArray("waypoints"))
                original.put("_pending", pending)
                select(original)
                message = "Foto gespeichert${if (updated.optString("visibility") == "public") " und öffentlich geteilt" else " – weiterhin privat"}."
            },
        )
    }

    private fun showOnMap() {
        persist()
        val current = draft ?: return
        // The draft reaches the caller through this file, together with RESULT_OK.
        File(filesDir, "account-import.json").writeText(current.toString())
        setResult(RESULT_OK)
        finish()
    }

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

    private fun logout() {
        persist()
        // The flush runs in the callback, so it only happens after the cookies are removed.
        CookieManager.getInstance().removeAllCookies { CookieManager.getInstance().flush() }
        userId = 0
        name = ""
        tours = JSONArray()
        draft = null
        pending = JSONArray()
        getSharedPreferences("malich_identity", MODE_PRIVATE).edit().clear().apply()
        message = "Auf diesem Handy abgemeldet. Deine Touren auf tourenbuch.example bleiben erhalten."
    }

    private fun deleteAccount() {
        val id = userId
        // The password is captured and the form fields are cleared before the request runs.
        val password = deletePassword
        deletePassword = ""
        deleteConfirm = false
        deletionUnderstood = false
        task(
            {
                requireAccount()
                api.deleteAccount(password)
                val directory = File(noBackupFilesDir, "account-$id")
                val cleaned =
                    runCatching {
                        // The folder must resolve to a direct child of noBackupFilesDir before
                        // anything is deleted. A failed check or any exception yields false.
                        check(directory.canonicalFile.parentFile == noBackupFilesDir.canonicalFile)
                        var complete = true
                        // The deletion is called before && complete, so every later file is still
                        // tried after an earlier one fails.
                        if (directory.exists()) complete = directory.deleteRecursively() && complete
                        listOf("account-incoming.json", "account-import.json", "navigation.json").forEach { file ->
                            val target = File(filesDir, file)
                            if (target.exists()) complete = target.delete() && complete
                        }
                        if (cameraFile.exists()) complete = cameraFile.delete() && complete
                        complete
                    }.getOrDefault(false)
                cleaned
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
                webView?.clearCache(true)
                webView?.destroy()
                webView = null
                WebStorage.getInstance().deleteAllData()
                CookieManager.getInstance().removeAllCookies { CookieManager.getInstance().flush() }
                setResult(RESULT_OK, Intent().putExtra("account_deleted", true))
                message =
                    if (cleaned == true) {
                        "Dein gemeinsames Konto, seine Touren, Berichte und Fotos wurden gelöscht. Die lokalen Kontoentwürfe wurden entfernt."
                    } else {
                        "Dein Konto wurde auf tourenbuch.example gelöscht. Lokale Entwürfe konnten nicht vollständig entfernt werden. Bitte lösche die App-Daten in den Android-Einstellungen."
                    }
            },
        )
    }

}
