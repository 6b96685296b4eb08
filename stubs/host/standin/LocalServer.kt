// Stand-in for the app's servers, which cannot be had here: the backend (GraphQL API, recording and
// readings uploads, firmware folder) and the Auth0 sign-in service, as one small HTTP server on this
// machine at the port of BuildConfig.API_SERVER_URL. It keeps its users, tokens and files in memory.
package standin

import com.alletro.zive.BuildConfig
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

object LocalServer {
    val port = URI(BuildConfig.API_SERVER_URL).port
    val address = "http://localhost:$port"

    class User(val email: String) {
        var name: String? = null
        var surname: String? = null
        var sex: String? = null
        var dateOfBirth: String? = null
        var weight: Int? = null
        var height: Int? = null
    }

    /** Users by email, and the email each access token was issued to. */
    val users = ConcurrentHashMap<String, User>()
    val accessTokens = ConcurrentHashMap<String, String>()

    /** The user whose token the request carries ("Bearer <token>"), or null. */
    fun userOf(exchange: HttpExchange): User? {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: return null
        return accessTokens[token]?.let { users[it] }
    }

    fun reply(exchange: HttpExchange, status: Int, body: String, contentType: String = "application/json") {
        val bytes = body.toByteArray()
        exchange.responseHeaders.set("Content-Type", contentType)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private var server: HttpServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        server = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
            executor = Executors.newCachedThreadPool()
            start()
        }
    }

    /** Adds the handler for a path prefix (each part of the stand-in adds its own). */
    @Synchronized
    fun route(path: String, handler: (HttpExchange) -> Unit) {
        start()
        try { server!!.removeContext(path) } catch (e: IllegalArgumentException) { }
        server!!.createContext(path) { exchange ->
            try {
                handler(exchange)
            } catch (e: Exception) {
                e.printStackTrace()
                reply(exchange, 500, e.toString(), "text/plain")
            }
        }
    }
}
