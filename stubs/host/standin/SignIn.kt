// Stand-in for the Auth0 sign-in service, which cannot be had here: the endpoints the Auth0 Android
// SDK calls, on the local server (over https, the only scheme the SDK accepts, with a certificate made
// at start that the host trusts): the authorize page, the token endpoint (authorization code with
// PKCE, refresh token), ID tokens signed RS256 with a key made at start and served on the key-set
// endpoint, user info and log-out. Its users are LocalServer's. Also the browser's part for these
// pages (hook it up as Screen.browser): the page is fetched and its redirect handed back to the app.
package standin

import android.content.Intent
import android.net.Uri
import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment

object SignIn {
    /** The email the user enters on the sign-in page: a log-in succeeds for a user the server knows,
     *  a sign-up (screen_hint=signup) creates the user. */
    @Volatile var nextUser: String? = null
    /** How long a renewal with a refresh token takes to answer, as over a slow network. */
    @Volatile var renewalMillis = 0L

    val domain = "https://localhost:${LocalServer.port}/"
    private val key = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
    private const val KEY_ID = "standin-key"
    private const val LIFETIME = 36000L

    private class Grant(val email: String, val clientId: String, val redirectUri: String?, val challenge: String?, val nonce: String?, val scope: String)
    private val codes = ConcurrentHashMap<String, Grant>()
    private val refreshTokens = ConcurrentHashMap<String, Grant>()

    fun install() {
        serveTls()
        LocalServer.route("/authorize") { authorize(it) }
        LocalServer.route("/oauth/token") { token(it) }
        LocalServer.route("/userinfo") { exchange ->
            val user = LocalServer.userOf(exchange)
            if (user == null) LocalServer.reply(exchange, 401, JSONObject(mapOf("error" to "invalid_token")).toString())
            else LocalServer.reply(exchange, 200, claims(user).toString())
        }
        LocalServer.route("/.well-known/jwks.json") { exchange ->
            val public = key.public as RSAPublicKey
            val jwk = JSONObject(mapOf("kty" to "RSA", "use" to "sig", "alg" to "RS256", "kid" to KEY_ID,
                "n" to base64(public.modulus.toByteArray()), "e" to base64(public.publicExponent.toByteArray())))
            LocalServer.reply(exchange, 200, JSONObject().put("keys", JSONArray().put(jwk)).toString())
        }
        LocalServer.route("/v2/logout") { exchange ->
            val returnTo = query(exchange)["returnTo"]
            if (returnTo == null) LocalServer.reply(exchange, 200, "Signed out.", "text/plain") else redirect(exchange, returnTo)
        }
    }

    /** The browser's part: opens a page of this service and hands the address it redirects to back to
     *  the app (the app's redirect activity, found by the package manager). Other addresses are left. */
    fun open(intent: Intent) {
        val address = intent.dataString ?: return
        if (!address.startsWith(domain)) return
        val connection = URL(address).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        val location = connection.getHeaderField("Location").also { connection.disconnect() } ?: return
        val application = RuntimeEnvironment.getApplication()
        val redirect = Intent(Intent.ACTION_VIEW, Uri.parse(location)).addCategory(Intent.CATEGORY_BROWSABLE)
        val target = application.packageManager.resolveActivity(redirect, 0)?.activityInfo ?: return
        application.startActivity(redirect.setClassName(target.packageName, target.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private fun authorize(exchange: HttpExchange) {
        val request = query(exchange)
        val redirectUri = request["redirect_uri"]
        val clientId = request["client_id"]
        if (redirectUri == null || clientId == null || request["response_type"] != "code")
            return LocalServer.reply(exchange, 400, "redirect_uri, client_id and response_type=code are needed", "text/plain")
        val state = request["state"]?.let { "&state=" + encode(it) }.orEmpty()
        val email = nextUser
        if (email != null && request["screen_hint"] == "signup") LocalServer.users.putIfAbsent(email, LocalServer.User(email))
        if (email == null || !LocalServer.users.containsKey(email))
            return redirect(exchange, "$redirectUri?error=access_denied&error_description=" + encode("Wrong email or password.") + state)
        val challenge = request["code_challenge"]?.takeIf { request["code_challenge_method"] == "S256" }
        val code = randomToken()
        codes[code] = Grant(email, clientId, redirectUri, challenge, request["nonce"], request["scope"] ?: "openid")
        redirect(exchange, "$redirectUri?code=$code$state")
    }

    private fun token(exchange: HttpExchange) {
        val request = JSONObject(exchange.requestBody.readBytes().decodeToString())
        val clientId = request.optString("client_id")
        val grant = when (request.optString("grant_type")) {
            "authorization_code" -> codes.remove(request.optString("code"))?.takeIf {
                it.redirectUri == request.optString("redirect_uri") &&
                    (it.challenge == null || it.challenge == base64(sha256(request.optString("code_verifier"))))
            }
            "refresh_token" -> refreshTokens[request.optString("refresh_token")].also { Thread.sleep(renewalMillis) }
            else -> return LocalServer.reply(exchange, 400, JSONObject(mapOf("error" to "unsupported_grant_type")).toString())
        }
        val user = grant?.takeIf { it.clientId == clientId }?.let { LocalServer.users[it.email] }
            ?: return LocalServer.reply(exchange, 403, JSONObject(mapOf("error" to "invalid_grant", "error_description" to "Invalid authorization code or verifier.")).toString())
        val accessToken = randomToken()
        LocalServer.accessTokens[accessToken] = user.email
        val reply = JSONObject(mapOf("access_token" to accessToken, "token_type" to "Bearer", "expires_in" to LIFETIME, "scope" to grant.scope,
            "id_token" to idToken(user, grant.clientId, grant.nonce.takeIf { request.optString("grant_type") == "authorization_code" })))
        // A refresh token for offline access, a new one on each use (rotation).
        if (grant.scope.split(" ").contains("offline_access")) {
            refreshTokens.remove(request.optString("refresh_token"))
            reply.put("refresh_token", randomToken().also { refreshTokens[it] = grant })
        }
        LocalServer.reply(exchange, 200, reply.toString())
    }

    /** The user's profile as OpenID claims, with the app's own claims. */
    private fun claims(user: LocalServer.User) = JSONObject().apply {
        put("sub", "standin|" + user.email)
        put("email", user.email)
        put("name", listOfNotNull(user.name, user.surname).joinToString(" ").ifEmpty { user.email })
        user.name?.let { put("given_name", it) }
        user.surname?.let { put("family_name", it) }
        user.sex?.let { put("https://zive.io/sex", it) }
        user.dateOfBirth?.let { put("https://zive.io/dateOfBirth", it) }
        user.weight?.let { put("https://zive.io/weight", it) }
        user.height?.let { put("https://zive.io/height", it) }
    }

    private fun idToken(user: LocalServer.User, audience: String, nonce: String?): String {
        val now = System.currentTimeMillis() / 1000
        val payload = claims(user).put("iss", domain).put("aud", audience).put("iat", now).put("exp", now + LIFETIME)
        nonce?.let { payload.put("nonce", it) }
        val header = JSONObject(mapOf("alg" to "RS256", "typ" to "JWT", "kid" to KEY_ID))
        val content = base64(header.toString().toByteArray()) + "." + base64(payload.toString().toByteArray())
        val signature = Signature.getInstance("SHA256withRSA").apply { initSign(key.private); update(content.toByteArray()) }.sign()
        return content + "." + base64(signature)
    }

    /** Makes the service's TLS certificate (for localhost) and has the host trust it. */
    private var tls: SSLContext? = null

    @Synchronized
    private fun serveTls() {
        if (tls != null) return
        val dir = Files.createTempDirectory("signin").toFile().apply { deleteOnExit() }
        val keyFile = File(dir, "key.p12")
        val trustFile = File(dir, "trust.p12")
        val password = "standin".toCharArray()
        ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keyalg", "RSA",
            "-alias", "localhost", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "30",
            "-keystore", keyFile.path, "-storetype", "PKCS12", "-storepass", String(password)).inheritIO().start().waitFor()
        val keys = KeyStore.getInstance("PKCS12").apply { keyFile.inputStream().use { load(it, password) } }
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("localhost", keys.getCertificate("localhost"))
            trustFile.outputStream().use { store(it, password) }
        }
        System.setProperty("javax.net.ssl.trustStore", trustFile.path)
        System.setProperty("javax.net.ssl.trustStorePassword", String(password))
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        val keyManagers = KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers
        LocalServer.serveTls(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }.also { tls = it })
    }

    private fun query(exchange: HttpExchange): Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split("&")
        .filter { it.contains("=") }.associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun redirect(exchange: HttpExchange, location: String) {
        exchange.responseHeaders.set("Location", location)
        LocalServer.reply(exchange, 302, "")
    }

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")
    private fun randomToken() = base64(ByteArray(24).also { SecureRandom().nextBytes(it) })
    private fun sha256(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.US_ASCII))
    private fun base64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}
