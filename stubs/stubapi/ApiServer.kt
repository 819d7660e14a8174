// Stands in for the app's REST API (a server that can't be reached here): a JDK HttpServer answering every
// endpoint path under /api/, generated PNG images under /images/, the store listing page and the PayPal sandbox page.
package stubapi

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import javax.imageio.ImageIO

class ApiServer(dataFile: File = File("stubs/stubapi/data.json")) {
    private val gson = Gson()
    private val store = Store(gson.fromJson(dataFile.readText(), JsonObject::class.java))
    private var port = 0
    val baseUrl: String get() = "http://127.0.0.1:$port/api/"

    /** Starts on the given port (0 = any free port) and returns the bound port. Requests are handled one at a time. */
    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { handle(it) }
        s.start()
        this.port = s.address.port
        store.root = "http://127.0.0.1:${this.port}"
        return this.port
    }

    /** The latest activation, guest or reset code mailed to this email (the server also prints it). */
    fun lastCode(email: String): String? = store.lastCode[email.trim().lowercase()]

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val reply = try {
            when {
                path.startsWith("/api/") -> {
                    val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                    val body = if (text.isBlank()) JsonObject() else gson.fromJson(text, JsonObject::class.java)
                    store.api(ex.requestMethod, path.removePrefix("/api/").trimEnd('/'), query, body, ex.requestHeaders.getFirst("Authorization"))
                }
                path.startsWith("/images/") && path.endsWith(".png") -> Reply(200, png(path), "image/png")
                path == "/store/details" -> store.storePage(query["id"])
                path.startsWith("/paypal/") -> store.paypalPage(path, query)
                else -> Reply(404, mapOf("message" to "Not found."))
            }
        } catch (e: JsonParseException) {
            Reply(400, mapOf("message" to "The request body is not valid JSON."))
        } catch (e: Exception) {
            e.printStackTrace()
            Reply(500, mapOf("message" to "Server error: $e"))
        }
        val bytes = when (val b = reply.body) {
            is ByteArray -> b
            is String -> b.toByteArray()
            else -> gson.toJson(b).toByteArray()
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** A small picture whose colour follows the path: a tile for logos, a wide banner under /images/covers/. */
    private fun png(path: String): ByteArray {
        val (w, h) = if (path.startsWith("/images/covers/")) 360 to 160 else 96 to 96
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color(Color.HSBtoRGB((path.hashCode() and 0xffff) / 65535f, 0.55f, 0.75f))
        g.fillRect(0, 0, w, h)
        g.color = Color(255, 255, 255, 120)
        g.fillOval(w / 2 - h / 3, h / 6, h * 2 / 3, h * 2 / 3)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}

/** Runs the server alone: args are [port, default 8080] [data file, default stubs/stubapi/data.json]. */
fun main(args: Array<String>) {
    val server = ApiServer(File(args.getOrNull(1) ?: "stubs/stubapi/data.json"))
    val port = server.start(args.getOrNull(0)?.toInt() ?: 8080)
    println("stub API at ${server.baseUrl}; store page at http://127.0.0.1:$port/store/details?id=<package>")
}
