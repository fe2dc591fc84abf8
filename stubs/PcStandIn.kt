// Stand-in for the PC program that PixelVault talks to (../shared/pc-api.md): an HTTPS server on
// 127.0.0.1 and a free port with its own key and certificate, that pairs phones by one-time code,
// issues and checks client certificates, stores uploads in a temporary folder, lists and serves them.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsExchange
import com.sun.net.httpserver.HttpsParameters
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLDecoder
import java.nio.file.Files
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Principal
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.X509ExtendedKeyManager
import javax.net.ssl.X509TrustManager
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pairing runs in two steps: qr() records a one-time code, and a pair request that presents that
 * code once gets the phone's EC public key signed into a client certificate whose serial is kept
 * in issued. Apart from ping and pair, each request must carry a certificate that this key signed,
 * that is in issued and not in revoked, or it gets 403. Uploads go open, chunk, complete: a chunk
 * is appended only at the session's current offset once its hash checks, and complete moves the
 * file into files and stored only if length and whole-file hash match, otherwise it drops the
 * session.
 */
class PcStandIn(val storage: File = Files.createTempDirectory("pc").toFile()) : Closeable {
    class Upload(val id: String, val path: String, val length: Long, val sha: String, val file: File, var offset: Long = 0)
    class Stored(val id: String, val name: String, val sha: String, val file: File)

    /** Bytes the PC may hold at most; past it an upload is answered 507. */
    @Volatile var limit = Long.MAX_VALUE
    private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val codes = ConcurrentHashMap.newKeySet<String>()
    private val issued = ConcurrentHashMap.newKeySet<BigInteger>()
    private val certificate = issue(keys.public, "CN=PixelVault PC")
    val pin = sha256(certificate.encoded)
    private val revoked = ConcurrentHashMap.newKeySet<BigInteger>()
    private val uploads = ConcurrentHashMap<String, Upload>()
    val stored = CopyOnWriteArrayList<Stored>()
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val endpoint = "https://127.0.0.1:${server.address.port}"

    init {
        val keyManager = object : X509ExtendedKeyManager() {
            override fun chooseServerAlias(keyType: String?, issuers: Array<out Principal>?, socket: Socket?) = "pc"
            override fun chooseEngineServerAlias(keyType: String?, issuers: Array<out Principal>?, engine: SSLEngine?) = "pc"
            override fun getCertificateChain(alias: String?) = arrayOf(certificate)
            override fun getPrivateKey(alias: String?) = keys.private
            override fun getClientAliases(keyType: String?, issuers: Array<out Principal>?) = null
            override fun chooseClientAlias(keyType: Array<out String>?, issuers: Array<out Principal>?, socket: Socket?) = null
            override fun getServerAliases(keyType: String?, issuers: Array<out Principal>?) = arrayOf("pc")
        }
        // Any client certificate passes the handshake; the handlers decide with 403.
        val trustAll = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun getAcceptedIssuers() = arrayOf(certificate)
        }
        val ssl = SSLContext.getInstance("TLS").apply { init(arrayOf(keyManager), arrayOf(trustAll), null) }
        server.httpsConfigurator = object : HttpsConfigurator(ssl) {
            override fun configure(params: HttpsParameters) {
                params.setSSLParameters(ssl.defaultSSLParameters.apply { wantClientAuth = true })
            }
        }
        server.executor = Executors.newFixedThreadPool(4)
        server.createContext("/api/v1/") { exchange -> exchange.use { handle(it as HttpsExchange) } }
        server.start()
        File(storage, "uploads").mkdirs()
        File(storage, "files").mkdirs()
    }

    /** The QR text of the "Добавить телефон" page, with a fresh one-time code. */
    fun qr(endpoint: String = this.endpoint, locals: List<String> = listOf(this.endpoint)): String {
        val code = hex(SecureRandom().generateSeed(8))
        codes += code
        return JSONObject().put("endpoint", endpoint).put("locals", JSONArray(locals)).put("pin", pin).put("code", code).toString()
    }

    /** Revokes every client certificate issued so far. */
    fun revoke() {
        revoked += issued
    }

    override fun close() {
        server.stop(0)
    }

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02X".format(it) }
    private fun sha256(bytes: ByteArray) = hex(MessageDigest.getInstance("SHA-256").digest(bytes))
    private fun sha256(file: File) = MessageDigest.getInstance("SHA-256").let { digest ->
        file.forEachBlock { buffer, read -> digest.update(buffer, 0, read) }
        hex(digest.digest())
    }

    private fun issue(key: PublicKey, subject: String): X509Certificate {
        val issuer = X500Name("CN=PixelVault PC")
        val now = System.currentTimeMillis()
        val serial = BigInteger(64, SecureRandom())
        val builder = JcaX509v3CertificateBuilder(issuer, serial, Date(now - 60_000), Date(now + 365L * 86_400_000), X500Name(subject), key)
        issued += serial
        return JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withECDSA").build(keys.private)))
    }

    private fun trusted(exchange: HttpsExchange): Boolean {
        val cert = runCatching { exchange.sslSession.peerCertificates[0] as X509Certificate }.getOrNull() ?: return false
        return runCatching { cert.verify(keys.public) }.isSuccess && cert.serialNumber in issued && cert.serialNumber !in revoked
    }

    private fun reply(exchange: HttpExchange, code: Int, body: Any) {
        val bytes = if (body is ByteArray) body else body.toString().toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun fail(exchange: HttpExchange, code: Int, reason: String) = reply(exchange, code, JSONObject().put("error", reason))

    private fun handle(exchange: HttpsExchange) {
        val path = exchange.requestURI.path.removePrefix("/api/v1/").split('/')
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val method = exchange.requestMethod
        when {
            path == listOf("ping") -> reply(exchange, 200, JSONObject())
            path == listOf("pair") -> {
                val code = exchange.requestHeaders.getFirst("X-Pair-Proof")
                if (code == null || !codes.remove(code)) return fail(exchange, 403, "pair_code_invalid")
                val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(query["key"])))
                reply(exchange, 200, JSONObject().put("certificate", Base64.getEncoder().encodeToString(issue(key, "CN=Phone").encoded)))
            }
            !trusted(exchange) -> fail(exchange, 403, "certificate_not_accepted")
            method == "POST" && path == listOf("uploads") -> open(exchange, JSONObject(exchange.requestBody.readBytes().decodeToString()))
            method == "PUT" && path.size == 3 && path[0] == "uploads" && path[2] == "chunks" -> chunk(exchange, path[1], query["offset"]?.toLongOrNull())
            method == "POST" && path.size == 3 && path[0] == "uploads" && path[2] == "complete" -> complete(exchange, path[1])
            method == "GET" && path == listOf("files") -> reply(exchange, 200, JSONArray(stored.map {
                JSONObject().put("id", it.id).put("name", it.name).put("size", it.file.length())
            }))
            method == "GET" && path.size == 3 && path[0] == "files" && path[2] == "download" -> {
                val file = stored.firstOrNull { it.id == path[1] } ?: return fail(exchange, 404, "file_unknown")
                reply(exchange, 200, file.file.readBytes())
            }
            else -> fail(exchange, 404, "not_found")
        }
    }

    private fun open(exchange: HttpExchange, request: JSONObject) {
        val path = request.getString("path")
        val length = request.getLong("length")
        val sha = request.getString("sha256").uppercase()
        stored.firstOrNull { it.name == path && it.sha == sha }?.let {
            return reply(exchange, 200, JSONObject().put("id", it.id).put("offset", length).put("status", "complete"))
        }
        if (stored.sumOf { it.file.length() } + length > limit) return fail(exchange, 507, "storage_limit")
        val upload = synchronized(uploads) {
            uploads.values.firstOrNull { it.path == path && it.length == length && it.sha == sha }
                ?: UUID.randomUUID().toString().let { id -> Upload(id, path, length, sha, File(storage, "uploads/$id")).also { it.file.createNewFile(); uploads[id] = it } }
        }
        reply(exchange, 200, JSONObject().put("id", upload.id).put("offset", upload.offset).put("status", "open"))
    }

    private fun chunk(exchange: HttpExchange, id: String, offset: Long?) {
        val upload = uploads[id] ?: return fail(exchange, 404, "upload_unknown")
        val bytes = exchange.requestBody.readBytes()
        synchronized(upload) {
            if (offset != upload.offset) return fail(exchange, 409, "offset_mismatch")
            if (!sha256(bytes).equals(exchange.requestHeaders.getFirst("X-Chunk-Sha256"), ignoreCase = true)) return fail(exchange, 422, "chunk_checksum_mismatch")
            if (upload.offset + bytes.size > upload.length) return fail(exchange, 422, "chunk_past_length")
            upload.file.appendBytes(bytes)
            upload.offset += bytes.size
            reply(exchange, 200, JSONObject().put("offset", upload.offset))
        }
    }

    private fun complete(exchange: HttpExchange, id: String) {
        val upload = uploads[id] ?: return fail(exchange, 404, "upload_unknown")
        synchronized(upload) {
            if (upload.offset != upload.length || sha256(upload.file) != upload.sha) {
                // A wrong file cannot be completed; the phone starts over with a new session
                uploads.remove(id)
                upload.file.delete()
                return fail(exchange, 422, "file_checksum_mismatch")
            }
            uploads.remove(id)
            val file = File(storage, "files/$id")
            upload.file.renameTo(file)
            stored += Stored(id, upload.path, upload.sha, file)
            reply(exchange, 200, JSONObject())
        }
    }
}
