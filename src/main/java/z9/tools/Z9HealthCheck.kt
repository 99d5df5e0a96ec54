/*
 * Health probe: one GET with 10-second connect and request timeouts, discarding the body and
 * throwing on any status but 200; https to a loopback host gets a TLS context that accepts any
 * server certificate.
 */
package z9.tools

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.time.Duration
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

/** Asks a health-check URL over HTTP(S) GET; anything but status 200 is a failure. */
object Z9HealthCheck {
    private val TIMEOUT: Duration = Duration.ofSeconds(10)
    private val LOOPBACK_HOSTS = setOf("localhost", "127.0.0.1", "::1", "[::1]")

    /** Throws unless the GET answers 200. */
    @JvmStatic
    fun healthCheck(url: String) {
        val uri = URI.create(url)
        val builder = HttpClient.newBuilder().connectTimeout(TIMEOUT)
        // The daemon checks its own HTTPS server on localhost, whose certificate is self-signed
        // (KeystoreUtil); only for such a loopback address is that certificate accepted unverified.
        if (uri.scheme.equals("https", ignoreCase = true) && uri.host in LOOPBACK_HOSTS) {
            builder.sslContext(trustAnySslContext())
        }
        val request = HttpRequest.newBuilder(uri).timeout(TIMEOUT).GET().build()
        val response = builder.build().send(request, HttpResponse.BodyHandlers.discarding())
        // Only exactly 200 passes: a 204, or a redirect such as 302, throws too, since the default
        // client does not follow redirects.
        if (response.statusCode() != 200) {
            throw IllegalStateException("Health check $url answered ${response.statusCode()}")
        }
    }

    private fun trustAnySslContext(): SSLContext {
        // Its check methods return without inspecting the chain, so every certificate passes; a
        // new context is built per call and given only to the loopback client.
        val trustAny = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
        }
        return SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(trustAny), SecureRandom()) }
    }
}
