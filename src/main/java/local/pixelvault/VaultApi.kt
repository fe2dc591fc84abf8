/*
 * Builds an OkHttp client for a vault server that pins the server certificate and, when one is
 * configured, presents an EC client certificate whose private key is read from the Android
 * keystore. A VaultApi is built once from Config, and selectEndpoint then probes the local
 * candidates before the configured endpoint, storing the first that answers in the mutable
 * endpoint. get, post, chunk, files and download all build their URLs from that endpoint and go
 * through response, which turns any non-success status into ApiFailure. Calls made before
 * selectEndpoint use config.endpoint.
 */
package local.pixelvault

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.Socket
import java.security.KeyStore
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.X509ExtendedKeyManager
import javax.net.ssl.X509TrustManager
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class VaultApi(val config: Config) {
    /**
     * Assigned once in init, after the SSL context exists, and used by every request.
     */
    private val client: OkHttpClient
    // Trusts only a server whose leaf certificate matches the configured SHA-256 pin.
    private val trust = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) { throw CertificateException("unsupported") }
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            val leaf = chain?.firstOrNull()
            // A null or empty chain, or a leaf whose sha256 differs from config.pin, is rejected
            // before validity is checked. Intermediate certificates are never examined.
            if (leaf == null || sha256(leaf.encoded) != config.pin) throw CertificateException("server_pin_mismatch")
            leaf.checkValidity()
        }
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    init {
        // Client certificate authentication is used only when a certificate is configured.
        val keys = if (config.certificate.isEmpty()) null else arrayOf<KeyManager>(object : X509ExtendedKeyManager() {
            // Loaded with a null parameter; getPrivateKey reads the key from it by config.alias
            // with a null password.
            private val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            // config.certificate must be Base64 of an X.509 certificate, and a decode or parse
            // failure throws while VaultApi is being constructed.
            private val cert = CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(Base64.getDecoder().decode(config.certificate))) as X509Certificate
            // Only the EC key type yields config.alias, and other key types get null, so no client
            // certificate is offered for them.
            override fun getClientAliases(keyType: String?, issuers: Array<out Principal>?) = if (keyType == "EC") arrayOf(config.alias) else null
            override fun chooseClientAlias(keyType: Array<out String>?, issuers: Array<out Principal>?, socket: Socket?) = if (keyType?.contains("EC") == true) config.alias else null
            override fun chooseEngineClientAlias(keyType: Array<out String>?, issuers: Array<out Principal>?, engine: SSLEngine?) = if (keyType?.contains("EC") == true) config.alias else null
            override fun getCertificateChain(alias: String?) = if (alias == config.alias) arrayOf(cert) else null
            override fun getPrivateKey(alias: String?) = if (alias == config.alias) ks.getKey(alias, null) as PrivateKey else null
            override fun getServerAliases(keyType: String?, issuers: Array<out Principal>?) = null
            override fun chooseServerAlias(keyType: String?, issuers: Array<out Principal>?, socket: Socket?) = null
        })
        // With null key managers the handshake sends no client certificate, and the pinning trust
        // manager is the only trust manager used.
        val ssl = SSLContext.getInstance("TLS").apply { init(keys, arrayOf(trust), null) }
        // Hostname checking is replaced by the same pin comparison on the first peer certificate,
        // and any exception there counts as a mismatch. Because redirects are off, a 3xx status
        // reaches response and is thrown as a failure.
        client = OkHttpClient.Builder()
            .sslSocketFactory(ssl.socketFactory, trust)
            .hostnameVerifier { _, session ->
                runCatching { sha256(session.peerCertificates[0].encoded) == config.pin }.getOrDefault(false)
            }
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(90, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
    }

    /**
     * Shared by all request methods and overwritten by selectEndpoint.
     */
    var endpoint = config.endpoint

    fun selectEndpoint() {
        // Candidates are tried in order, so locals [A, B] gives A, then B, then config.endpoint.
        // Only an IOException moves on to the next candidate.
        for (candidate in (config.locals + config.endpoint)) {
            try {
                endpoint = candidate
                get("/api/v1/ping")
                return
            } catch (e: IOException) {
                // unreachable, try the next candidate
            }
        }
        // When no candidate answers, the field falls back to config.endpoint, not the last
        // candidate tried.
        endpoint = config.endpoint
    }

    /**
     * Success means a 2xx status. The caller owns the returned Response and closes it, as every
     * method here does with use.
     */
    private fun response(request: Request): Response {
        val response = client.newCall(request).execute()
        if (response.isSuccessful) return response
        val code = response.code
        // The body's JSON "error" field becomes the message, and a missing field, empty body or
        // non-JSON body gives network_error.
        val message = runCatching { JSONObject(response.body?.string() ?: "{}").optString("error", "network_error") }.getOrDefault("network_error")
        response.close()
        throw ApiFailure(code, message)
    }

    fun get(path: String, proof: String? = null): String {
        // path is appended to endpoint as is, so it needs a leading slash. The proof header is
        // sent only when proof is non-null.
        val request = Request.Builder().url(endpoint + path).apply { proof?.let { header("X-Pair-Proof", it) } }.build()
        return response(request).use { it.body?.string() ?: "{}" }
    }

    fun post(path: String, value: JSONObject = JSONObject()): JSONObject {
        val request = Request.Builder().url(endpoint + path).post(value.toString().toRequestBody("application/json".toMediaType())).build()
        return response(request).use { JSONObject(it.body?.string() ?: "{}") }
    }

    fun chunk(id: String, offset: Long, bytes: ByteArray): JSONObject {
        // offset goes in the query string, and X-Chunk-Sha256 carries the sha256 of exactly these
        // bytes.
        val request = Request.Builder().url("$endpoint/api/v1/uploads/$id/chunks?offset=$offset")
            .header("X-Chunk-Sha256", sha256(bytes))
            .put(bytes.toRequestBody("application/octet-stream".toMediaType())).build()
        return response(request).use { JSONObject(it.body?.string() ?: "{}") }
    }

    /**
     * The response must be a JSON array, or JSONArray throws.
     */
    fun files(): JSONArray = JSONArray(get("/api/v1/files"))

    fun download(id: String, output: OutputStream) {
        val request = Request.Builder().url("$endpoint/api/v1/files/$id/download").build()
        response(request).use { result ->
            val body = result.body ?: throw IOException("empty_body")
            // Copies with a 131072-byte buffer and leaves output open for the caller to close.
            body.byteStream().use { input -> input.copyTo(output, 128 * 1024) }
        }
    }
}
