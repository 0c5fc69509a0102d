/*
 * Sends one HTTPS POST per call and returns the status code, the Retry-After header and a body of
 * at most 4096 bytes. The TLS socket factory and hostname verifier are both built from the same
 * pin list. If the exchange fails with an IOException, their pin flags decide whether it becomes a
 * KeyFileException.
 */
package app.activation

import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection

class PinnedPostClient(
    val host: String,
    val port: Int,
    val pins: List<String>
) {
    @Throws(IOException::class)
    fun post(path: String, body: ByteArray): HttpResponse {
        // Fresh checkers per call, so pin flags from an earlier call cannot affect this call's
        // error mapping.
        val trustManager = PinnedTrustManager(pins)
        val hostnameVerifier = PinnedHostnameVerifier(pins)
        val connection = URL("https", host, port, path).openConnection() as HttpsURLConnection
        connection.sslSocketFactory = TlsSocketFactory(trustManager)
        connection.hostnameVerifier = hostnameVerifier
        // A 3xx comes back to the caller as is instead of being followed.
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Connection", "close")
        return try {
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { it.write(body) }
            val code = connection.responseCode
            // Codes of 400 and above are read from errorStream, which can be null; that case
            // yields an empty body.
            val stream = if (code >= 400) connection.errorStream else connection.inputStream
            val response = stream?.use {
                // Read up to 4096 bytes; the extra byte of room detects an oversized body.
                val buffer = ByteArray(4097)
                var offset = 0
                while (offset < buffer.size) {
                    val read = it.read(buffer, offset, buffer.size - offset)
                    if (read < 0) break
                    offset += read
                }
                // A 5000-byte body fills all 4097 slots, so offset is 4097 and this throws; a body
                // of exactly 4096 bytes ends on read -1 and passes.
                if (offset > 4096) throw NetworkFailure("size")
                buffer.copyOf(offset)
            } ?: ByteArray(0)
            HttpResponse(code, connection.getHeaderField("Retry-After"), response)
        } catch (e: TlsException) {
            throw e
        } catch (e: NetworkFailure) {
            throw e
        } catch (e: IOException) {
            if (trustManager.pinFailed || hostnameVerifier.pinMismatch) throw KeyFileException("pin")
            throw e
        } finally {
            connection.disconnect()
        }
    }
}
