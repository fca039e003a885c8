// Stand-in for the app's backend, for the tests and for running the app on this machine: an HTTP
// server on the port of the app's URL setting (R.string.server_url) that keeps the user and the
// promos of data.json beside it in memory.
//   GET  /user               the user
//   POST /user/subscription  {status, orderId, purchaseToken, originalJson}: stored on the user, which it answers
//   GET  /promo?name=NAME    that promo, its image a URL on this server; an unknown name: 404 with {"message"}
//   GET  /images/FILE        a promo image from this folder
package backend

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

object Backend {
    private val dir = File("stubs/backend")
    private var server: HttpServer? = null
    private lateinit var data: JsonObject

    val user: JsonObject get() = data.getAsJsonObject("user")

    /** Starts the server unless it runs, and loads data.json anew. */
    fun start(port: Int) {
        data = JsonParser.parseString(File(dir, "data.json").readText()).asJsonObject
        if (server != null) return
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { exchange -> exchange.use { handle(it, port) } }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    @Synchronized
    private fun handle(exchange: HttpExchange, port: Int) {
        val path = exchange.requestURI.path
        when {
            path == "/user" -> send(exchange, 200, user.toString())
            path == "/user/subscription" && exchange.requestMethod == "POST" -> {
                val subscription = JsonParser.parseReader(exchange.requestBody.reader()).asJsonObject
                user.addProperty("subscribeStatus", subscription["status"].asString)
                user.add("subscription", subscription)
                send(exchange, 200, user.toString())
            }
            path == "/promo" -> {
                val name = URLDecoder.decode(exchange.requestURI.rawQuery.orEmpty().substringAfter("name="), "UTF-8")
                val promo = data.getAsJsonObject("promos").getAsJsonObject(name)?.deepCopy()
                if (promo == null)
                    error(exchange, "No promo named $name")
                else {
                    promo.addProperty("image", "http://localhost:$port/images/" + promo["image"].asString)
                    send(exchange, 200, promo.toString())
                }
            }
            path.startsWith("/images/") && File(dir, path.substringAfterLast('/')).isFile ->
                send(exchange, 200, File(dir, path.substringAfterLast('/')).readBytes())
            else -> error(exchange, "Not found: $path")
        }
    }

    private fun error(exchange: HttpExchange, message: String) =
        send(exchange, 404, JsonObject().apply { addProperty("message", message) }.toString())

    private fun send(exchange: HttpExchange, status: Int, json: String) = send(exchange, status, json.toByteArray())

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }
}

/** Runs the stand-in alone, on the port of the app's URL setting. */
fun main() {
    val url = Regex("""name="server_url"[^>]*>([^<]+)<""").find(File("src/main/res/values/strings.xml").readText())!!
    Backend.start(java.net.URI(url.groupValues[1]).port)
    println("Backend stand-in listening on " + url.groupValues[1])
}
