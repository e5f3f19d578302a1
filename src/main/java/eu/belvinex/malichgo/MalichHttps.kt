/*
 * Sends one HTTPS request to the fixed host and returns its status and body as an ApiReply. All
 * headers and the body are written before responseCode is read, and the reply is then buffered
 * fully in memory.
 */
package eu.belvinex.malichgo

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

class MalichHttps : MalichTransport {
    override fun request(path: String, method: String, cookie: String, nonce: String?, body: ByteArray?, contentType: String?): ApiReply {
        // Only absolute paths on the fixed host are allowed
        require(path.startsWith("/") && !path.startsWith("//"))
        val url = URL("https://tours.example$path")
        // This is checked again after parsing, so no path can point the URL at another scheme or
        // host.
        require(url.protocol == "https" && url.host == "tours.example")
        val connection = url.openConnection() as HttpURLConnection
        try {
            // A 3xx status is returned as it is rather than followed.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.requestMethod = method
            connection.setRequestProperty("Cookie", cookie)
            connection.setRequestProperty("Cache-Control", "no-store")
            nonce?.let { connection.setRequestProperty("X-WP-Nonce", it) }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", contentType ?: "application/json")
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
            }
            val code = connection.responseCode
            // errorStream may be null, and in that case the reply body is empty.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val response = stream?.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The limit is checked before each write, so a reply over 20 MiB fails with an
                    // IllegalArgumentException.
                    require(output.size() + read <= 20 * 1024 * 1024) { "Antwort zu groß" }
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            } ?: ByteArray(0)
            return ApiReply(code, response)
        } finally {
            // This runs on success and on failure alike.
            connection.disconnect()
        }
    }
}
