// Stand-in for the app's servers, which cannot be had here: the backend (GraphQL API, recording and
// readings uploads, firmware folder) and the Auth0 sign-in service, as one small HTTP server on this
// machine at the port of BuildConfig.API_SERVER_URL (http, and https for the sign-in service). It keeps
// its users, tokens and files in memory.
package standin

import com.alletro.zive.BuildConfig
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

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
    private var secure: HttpsServer? = null
    private val pool = Executors.newCachedThreadPool()
    private val handlers = linkedMapOf<String, HttpHandler>()

    /** Lets the port answer https too, with the given TLS context (the sign-in service needs it). */
    @Synchronized
    fun serveTls(context: SSLContext) {
        start()
        secure = HttpsServer.create(InetSocketAddress("localhost", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(context)
            executor = pool
            handlers.forEach { (path, handler) -> createContext(path, handler) }
            start()
        }
    }

    /** The port takes plain and TLS connections: each is handed on to an inner http or https server
     *  with the same paths, a TLS one by its first byte (22, a handshake record). */
    @Synchronized
    fun start() {
        if (server != null) return
        val front = ServerSocket(port, 50, InetAddress.getByName("localhost"))
        server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply { executor = pool; start() }
        thread(isDaemon = true) { while (true) front.accept().let { client -> pool.execute { forward(client) } } }
    }

    private fun forward(client: Socket) {
        val first = client.getInputStream().read()
        if (first < 0) return client.close()
        val inner = Socket("localhost", (if (first == 22) secure ?: return client.close() else server!!).address.port)
        inner.getOutputStream().write(first)
        pool.execute { runCatching { client.getInputStream().copyTo(inner.getOutputStream()) }; inner.close(); client.close() }
        runCatching { inner.getInputStream().copyTo(client.getOutputStream()) }
        inner.close(); client.close()
    }

    /** Adds the handler for a path prefix (each part of the stand-in adds its own). */
    @Synchronized
    fun route(path: String, handler: (HttpExchange) -> Unit) {
        start()
        handlers[path] = HttpHandler { exchange ->
            try {
                handler(exchange)
            } catch (e: Exception) {
                e.printStackTrace()
                reply(exchange, 500, e.toString(), "text/plain")
            }
        }
        for (server in listOfNotNull(server, secure)) {
            try { server.removeContext(path) } catch (e: IllegalArgumentException) { }
            server.createContext(path, handlers[path])
        }
    }
}
