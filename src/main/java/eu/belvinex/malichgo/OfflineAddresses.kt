package eu.belvinex.malichgo

import java.text.Normalizer

fun normalizeAddress(value: String): String {
    // Umlauts are expanded before NFKD, which would otherwise drop their marks, so "Köln" becomes
    // "koeln" and not "koln".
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
