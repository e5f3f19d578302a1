/*
 * Deletes one stored draft file, or all of them when no name is given, then removes photos no
 * longer referenced. When a deleted draft's id matches the _localId in draft.json, the current
 * draft and its .bak and .new files go too. Every removal passes through a check that the file
 * resolves directly inside the directory.
 */
package eu.belvinex.malichgo

import java.io.File
import org.json.JSONObject

class LocalDraftStore(private val directory: File) {
    private val draftPattern = Regex("""draft-[A-Za-z0-9-]+\.json""")
    fun delete(fileName: String? = null) {
        require(fileName == null || draftPattern.matches(fileName))
        val root = directory.canonicalFile
        val targets = directory.listFiles().orEmpty().filter { draftPattern.matches(it.name) && (fileName == null || it.name == fileName) }
        val targetIds = targets.map { it.name.removePrefix("draft-").removeSuffix(".json") }.toSet()
        val currentFile = File(directory, "draft.json")
        // An unreadable or missing draft.json yields null, which is never in the id set; e.g.
        // deleting draft-abc.json matches a _localId of "abc".
        val currentDeleted = runCatching { JSONObject(currentFile.readText()).optString("_localId") }.getOrNull() in targetIds
        targets.forEach { removeDraftFile(root, it) }
        if (fileName == null || currentDeleted)
            listOf(File("draft.json"), File("draft.json.bak"), File("draft.json.new"))
                .forEach { removeDraftFile(root, File(directory, it.path)) }
        val stored = directory.listFiles().orEmpty().filter { draftPattern.matches(it.name) || it.name == "draft.json" }
        val referenced = buildSet {
            stored.forEach { file ->
                // An unreadable draft may still reference photos, so no photo is cleaned up then.
                val json = runCatching { JSONObject(file.readText()) }.getOrNull() ?: return
                val pending = json.optJSONArray("_pending") ?: return@forEach
                for (i in 0 until pending.length()) add(pending.optJSONObject(i)?.optString("file").orEmpty())
            }
        }
        directory.listFiles().orEmpty()
            .filter { Regex("""[a-f0-9]{32}\.jpg""").matches(it.name) && it.name !in referenced }
            .forEach { removeDraftFile(root, it) }
    }
    /**
     * Comparing canonical parents rejects names or links resolving outside the directory; an
     * absent file is ignored, and a failed delete throws.
     */
    private fun removeDraftFile(root: File, file: File) {
        if (file.canonicalFile.parentFile != root) throw IllegalArgumentException("Ungültiger Entwurfspfad")
        if (file.exists() && !file.delete()) throw IllegalStateException("Ein lokaler Entwurf konnte nicht gelöscht werden.")
    }
}
