/*
 * Stand-in for the SDK maker's verification server, which can't be had: a small working server
 * on the JDK's com.sun.net.httpserver, serving the paths and JSON of the SDK's ApiService. It
 * checks the key and secret against its settings file, issues tokens and returns the sdkConfig
 * of that file, keeps uploaded images and answers their file keys, keeps submitted verifications
 * and failed artifacts and answers them by id. Everything lives in memory for the server's life.
 */
package stubs.server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class StubVerificationServer(private val settings: JsonObject) : AutoCloseable {
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val tokens = ConcurrentHashMap<String, Long>()
    /** Uploaded images by file key: the verification's referenceId, the tag and the bytes. */
    val uploads = ConcurrentHashMap<String, Triple<String, String, ByteArray>>()
    val verifications = ConcurrentHashMap<String, JsonObject>()
    val failedArtifacts = ConcurrentHashMap<String, JsonObject>()

    val baseUrl get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/sdk/auth") { handle(it) { authenticate(it) } }
        server.createContext("/sdk/upload") { handle(it) { authorized(it); upload(it) } }
        server.createContext("/sdk/verifications") { handle(it) { authorized(it); verifications(it) } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun authenticate(exchange: HttpExchange): Pair<Int, Any> {
        val request = gson.fromJson(exchange.requestBody.reader(), JsonObject::class.java)
        if (request?.get("sdkKey")?.asString != settings["sdkKey"].asString ||
            request.get("sdkSecret")?.asString != settings["sdkSecret"].asString
        ) return 401 to envelope("Invalid SDK Key or Secret Key", null)
        val token = UUID.randomUUID().toString()
        val expiresAt = System.currentTimeMillis() / 1000 + settings["tokenLifetimeSeconds"].asLong
        tokens[token] = expiresAt
        val data = JsonObject().apply {
            addProperty("token", token)
            addProperty("expiresAt", expiresAt)
            add("sdkConfig", settings["sdkConfig"])
        }
        return 200 to envelope("SDK initialized successfully", data)
    }

    private fun upload(exchange: HttpExchange): Pair<Int, Any> {
        val parts = multipart(exchange)
        val file = parts["file"] ?: return 400 to envelope("No file uploaded", null)
        val fileKey = UUID.randomUUID().toString()
        val tag = parts["tag"]?.decodeToString() ?: ""
        uploads[fileKey] = Triple(parts["referenceId"]?.decodeToString() ?: "", tag, file)
        return 200 to envelope("File uploaded", JsonObject().apply {
            addProperty("fileKey", fileKey)
            addProperty("tag", tag)
        })
    }

    private fun verifications(exchange: HttpExchange): Pair<Int, Any> {
        val id = exchange.requestURI.path.removePrefix("/sdk/verifications").trim('/')
        return when {
            exchange.requestMethod == "GET" ->
                verifications[id]?.let { 200 to envelope("Verification found", it) } ?: (404 to envelope("Verification not found", null))
            exchange.requestMethod != "POST" -> 405 to envelope("Method not allowed", null)
            else -> {
                val body = gson.fromJson(exchange.requestBody.reader(), JsonObject::class.java)
                    ?: return 400 to envelope("No verification sent", null)
                val newId = UUID.randomUUID().toString()
                if (id == "failed-artifacts") {
                    failedArtifacts[newId] = body
                    200 to envelope("Failed artifacts received", JsonObject().apply { addProperty("id", newId) })
                } else {
                    verifications[newId] = body
                    200 to envelope("Verification submitted successfully", JsonObject().apply { addProperty("id", newId) })
                }
            }
        }
    }

    private fun authorized(exchange: HttpExchange) {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val expiresAt = tokens[token]
        if (expiresAt == null || expiresAt < System.currentTimeMillis() / 1000) throw Refused(401, "Invalid or expired token")
    }

    private class Refused(val code: Int, message: String) : Exception(message)

    private fun envelope(message: String, data: Any?) = mapOf("message" to message, "data" to data)

    private fun handle(exchange: HttpExchange, answer: (HttpExchange) -> Pair<Int, Any>) {
        val (code, body) = try {
            answer(exchange)
        } catch (e: Refused) {
            e.code to envelope(e.message ?: "", null)
        }
        val bytes = gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** The parts of a multipart/form-data body, by field name. */
    private fun multipart(exchange: HttpExchange): Map<String, ByteArray> {
        val boundary = exchange.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
            ?.trim('"')?.takeIf { it.isNotEmpty() } ?: return emptyMap()
        val body = exchange.requestBody.readBytes()
        val delimiter = "--$boundary".toByteArray()
        val parts = mutableMapOf<String, ByteArray>()
        var start = indexOf(body, delimiter, 0)
        while (start >= 0) {
            val next = indexOf(body, delimiter, start + delimiter.size)
            if (next < 0) break
            val part = body.copyOfRange(start + delimiter.size + 2, next - 2)
            val headerEnd = indexOf(part, "\r\n\r\n".toByteArray(), 0)
            if (headerEnd >= 0) {
                val name = Regex("name=\"([^\"]*)\"").find(part.copyOfRange(0, headerEnd).decodeToString())?.groupValues?.get(1)
                if (name != null) parts[name] = part.copyOfRange(headerEnd + 4, part.size)
            }
            start = next
        }
        return parts
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pattern.size) {
            for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }

    companion object {
        /** Starts a server with the settings file of stubs/server. */
        fun start(settings: File = File("stubs/server/settings.json")) =
            StubVerificationServer(Gson().fromJson(settings.readText(), JsonObject::class.java))
    }
}
