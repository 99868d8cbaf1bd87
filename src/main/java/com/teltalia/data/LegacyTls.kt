/*
 * Builds one X509TrustManager that trusts the platform's default CAs plus the PEM certificates in
 * LegacyTrustRoots, and installs it into OkHttp builders. The manager is built lazily once, while
 * configure makes a new TLS context on each call.
 */
package com.teltalia.data

import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

/** On garde le magasin de confiance système et on y ajoute les racines
 *  publiques de LegacyTrustRoots. */
object LegacyTls {
    internal val manager: X509TrustManager by lazy {
        val defaults = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory use the platform's default trust store.
        defaults.init(null as KeyStore?)
        // single() throws unless exactly one X509TrustManager is present.
        val system = defaults.trustManagers.filterIsInstance<X509TrustManager>().single()
        val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null) }
        // The platform CAs are copied into the new empty store, since trusting that store alone
        // would otherwise drop them.
        system.acceptedIssuers.forEachIndexed { index, ca -> store.setCertificateEntry("platform-$index", ca) }
        val extra = CertificateFactory.getInstance("X.509")
            .generateCertificates(LegacyTrustRoots.pem.toByteArray(Charsets.US_ASCII).inputStream())
        // The distinct alias prefix keeps these entries from overwriting the copied platform ones.
        extra.forEachIndexed { index, ca -> store.setCertificateEntry("legacy-public-$index", ca) }
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(store) }
            .trustManagers.filterIsInstance<X509TrustManager>().single()
    }

    fun configure(builder: OkHttpClient.Builder) {
        val context = SSLContext.getInstance("TLS")
        context.init(null, arrayOf(manager), null)
        // OkHttp takes the same manager alongside the socket factory for its certificate checks.
        builder.sslSocketFactory(context.socketFactory, manager)
    }
}
