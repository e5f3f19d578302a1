/*
 * Keeps offline address packages as text files in one folder and searches them. add checks an
 * incoming copy in a temporary file, renames it after its region and date, then reloads packages.
 * remove deletes a file and reloads. search rereads the listed files on each call, matching with
 * normalizeAddress folding.
 */
package eu.belvinex.malichgo

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.InputStream
import java.text.Normalizer

/**
 * For example, "Café-Ü" lowercases to "café-ü" and the umlaut becomes "ue". NFKD then splits é so
 * its accent is stripped, and the hyphen turns into a space, giving "cafe ue".
 */
fun normalizeAddress(value: String): String {
    val folded = value.lowercase()
        .replace("ß", "ss")
        .replace("ä", "ae")
        .replace("ö", "oe")
        .replace("ü", "ue")
    return Normalizer.normalize(folded, Normalizer.Form.NFKD)
        .replace(Regex("\\p{M}+"), "")
        .replace(Regex("[^a-z0-9]+"), " ")
        .trim()
}

/**
 * Address packages kept under the app's files. A package is a UTF-8 text file: a first line
 * "region<TAB>date", then one address a line, "label<TAB>latitude<TAB>longitude".
 */
class OfflineAddresses(context: Context) {
    private val folder = File(context.filesDir, "addresses").apply { mkdirs() }
    var packages by mutableStateOf(load()); private set

    /**
     * A file whose first line is missing or has no tab throws inside runCatching and is skipped.
     * The count is of the nonblank lines after the header.
     */
    private fun load() = folder.listFiles().orEmpty().sortedWith(FileNameDescendingComparator()).mapNotNull { file ->
        runCatching { file.bufferedReader().use { reader ->
            val (region, date) = reader.readLine().split('\t')
            AddressPackage(file, region, date, reader.lineSequence().count { it.isNotBlank() }.toLong())
        } }.getOrNull()
    }

    /** Copies a package in; a file that is not one is refused with an IllegalArgumentException. */
    fun add(input: InputStream): AddressPackage {
        val temp = File(folder, ".neu").apply { outputStream().use { input.copyTo(it) } }
        try {
            val lines = temp.readLines().filter { it.isNotBlank() }
            val head = lines.firstOrNull()?.split('\t')
            require(head != null && head.size == 2 && head.all { it.isNotBlank() } && lines.size > 1 &&
                lines.drop(1).all { parse(it) != null }) { "Das ist kein Adresspaket." }
            // For example, region "Bad Ems" becomes "bad-ems", followed by a hyphen, the date and
            // ".txt".
            val target = File(folder, "${normalizeAddress(head[0]).replace(' ', '-')}-${head[1]}.txt")
            // After a successful rename the temporary name no longer exists, so the delete in
            // finally only removes a refused or failed copy.
            require(temp.renameTo(target)) { "Das Adresspaket konnte nicht gespeichert werden." }
            packages = load()
            return packages.first { it.file == target }
        } finally { temp.delete() }
    }

    fun remove(item: AddressPackage) {
        item.file.delete()
        packages = load()
    }

    /** Every word of the query, folded by normalizeAddress, must stand in the folded label; at most 10 hits. */
    fun search(query: String): List<AddressHit> {
        val words = normalizeAddress(query).split(' ').filter { it.isNotEmpty() }
        if (words.isEmpty()) return emptyList()
        // Words match as substrings, so "str" finds "strasse". The lazy sequence stops reading
        // further packages once 10 hits are found.
        return packages.asSequence().flatMap { item -> item.file.readLines().drop(1).asSequence().mapNotNull(::parse) }
            .filter { hit -> normalizeAddress(hit.label).let { label -> words.all { it in label } } }
            .take(10).toList()
    }

    private fun parse(line: String): AddressHit? {
        val parts = line.split('\t')
        if (parts.size != 3 || parts[0].isBlank()) return null
        val latitude = parts[1].toDoubleOrNull()?.takeIf { it in -90.0..90.0 } ?: return null
        val longitude = parts[2].toDoubleOrNull()?.takeIf { it in -180.0..180.0 } ?: return null
        return AddressHit(parts[0], latitude, longitude)
    }
}
