/*
 * Holds a status code and raw body bytes, which text decodes as UTF-8.
 */
package eu.belvinex.malichgo

data class ApiReply(val status: Int, val bytes: ByteArray) { fun text() = String(bytes, Charsets.UTF_8) }
