/*
 * It has one request method, so any lambda with this signature can implement it.
 */
package eu.belvinex.malichgo

fun interface MalichTransport {
    fun request(path: String, method: String, cookie: String, nonce: String?, body: ByteArray?, contentType: String?): ApiReply
}
