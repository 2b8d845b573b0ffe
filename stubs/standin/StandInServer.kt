// Stand-in for the two services outside the app, on 127.0.0.1: the account service (OAuth
// sign-in: authorize redirect, token endpoint, the URL set the app reads) and the feed server
// (the feed JSON and the builds' files, from a data folder). Not the real services.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Starts the stand-in: arguments are the port (8090) and the data folder (stubs/data). */
fun main(args: Array<String>) {
    val server = StandInServer(args.getOrNull(0)?.toInt() ?: 8090, File(args.getOrNull(1) ?: "stubs/data"))
    server.start()
    println("Stand-in services at ${server.url}")
}

class StandInServer(port: Int, private val dataDir: File) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    /** The refresh tokens given out, each with the login it signs in. */
    private val refreshTokens = ConcurrentHashMap<String, String>()

    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/toolbox/oauth-urls") { exchange ->
            exchange.respond(200, buildJsonObject {
                put("authUrl", "$url/oauth2/auth")
                put("tokenUrl", "$url/oauth2/token")
                put("redirectUri", "jetbrains://toolbox/jba/auth")
                put("manualRedirectUri", "$url/oauth2/manual")
            }.toString())
        }
        // The code is the login to sign in (login_hint, or "user"); the redirect carries it back.
        server.createContext("/oauth2/auth") { exchange ->
            val query = parse(exchange.requestURI.rawQuery)
            val redirect = query["redirect_uri"]
            if (redirect == null) return@createContext exchange.respond(400, """{"error":"invalid_request"}""")
            exchange.responseHeaders.add("Location", "$redirect?code=${query["login_hint"] ?: "user"}&state=${query["state"]}")
            exchange.respond(302, "")
        }
        server.createContext("/oauth2/token") { exchange ->
            val form = parse(exchange.requestBody.readBytes().decodeToString())
            val login = when (form["grant_type"]) {
                "authorization_code" -> form["code"]
                "refresh_token" -> refreshTokens[form["refresh_token"]]
                else -> null
            }
            if (login == null) exchange.respond(400, """{"error":"invalid_grant"}""") else exchange.respond(200, tokens(login))
        }
        server.createContext("/") { exchange ->
            val file = dataDir.resolve(exchange.requestURI.path.trimStart('/')).canonicalFile
            if (file.isFile && file.startsWith(dataDir.canonicalFile)) exchange.respond(200, file.readBytes())
            else exchange.respond(404, "Not found")
        }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    /** New tokens for [login]: the id token's claims are made from it. */
    private fun tokens(login: String): String {
        val refreshToken = "$login.${UUID.randomUUID()}"
        refreshTokens[refreshToken] = login
        val claims = buildJsonObject {
            put("sub", login)
            put("name", login.replaceFirstChar { it.uppercase() })
            put("email", "$login@example.com")
            put("linked_emails", JsonArray(listOf(JsonPrimitive("$login@example.org"))))
            put("user_id", "uid-$login")
        }
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val idToken = encoder.encodeToString("""{"alg":"none"}""".toByteArray()) + "." +
            encoder.encodeToString(claims.toString().toByteArray()) + "."
        return buildJsonObject {
            put("access_token", UUID.randomUUID().toString())
            put("refresh_token", refreshToken)
            put("id_token", idToken)
            put("expires_in", 120)
            put("refresh_expires_in", 86400)
        }.toString()
    }

    private fun parse(query: String?): Map<String, String> = query.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }

    private fun HttpExchange.respond(status: Int, body: String) = respond(status, body.toByteArray())

    private fun HttpExchange.respond(status: Int, body: ByteArray) {
        sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        responseBody.use { it.write(body) }
    }
}
