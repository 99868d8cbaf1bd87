/*
 * Provides shared OkHttp clients and helpers that turn a base address and path into an HttpUrl,
 * run requests, and parse JSON bodies with Gson. Every helper reports HTTP failures as
 * SourceFailure with a French message. json blocks the calling thread, while jsonCancellable
 * enqueues the call and ties its lifetime to the coroutine. xmlStream prepares a raw body for
 * reading by transparently gunzipping it when a gzip header is present.
 */
package com.teltalia.data

import android.os.Build
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.teltalia.domain.SourceFailure
import java.io.IOException
import java.io.InputStream
import java.io.PushbackInputStream
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Dispatcher
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object Network {
    /** Shared client; devices below API 24 get the legacy TLS configuration. */
    val client: OkHttpClient = OkHttpClient.Builder()
        .apply { if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) LegacyTls.configure(this) }
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .callTimeout(120, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /** No overall call timeout, so long-running playback requests are not cut off. */
    val playbackClient: OkHttpClient by lazy {
        // Built from client, so it keeps the legacy TLS setup and the 15 s connect timeout; a call
        // timeout of 0 disables the overall limit, while the 25 s read timeout still fails a
        // stalled stream.
        client.newBuilder().callTimeout(0, TimeUnit.SECONDS).readTimeout(25, TimeUnit.SECONDS).build()
    }

    /** Shorter timeouts and a bounded dispatcher for artwork requests. */
    val artworkClient: OkHttpClient by lazy {
        // A separate Dispatcher caps this client at 12 concurrent enqueued calls, 6 per host, so
        // artwork traffic queues independently of the shared client's dispatcher.
        client.newBuilder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .callTimeout(15, TimeUnit.SECONDS)
            .dispatcher(Dispatcher().apply { maxRequests = 12; maxRequestsPerHost = 6 })
            .build()
    }

    fun url(base: String, path: String = "", query: Map<String, String> = emptyMap()): HttpUrl {
        val prefix = base.trim().trimEnd('/').toHttpUrlOrNull() ?: throw SourceFailure("Adresse HTTP ou HTTPS invalide.")
        return prefix.newBuilder().apply {
            if (path.isNotEmpty()) addEncodedPathSegments(path.trimStart('/'))
            query.forEach { (name, value) -> addQueryParameter(name, value) }
        }.build()
    }

    /**
     * Runs synchronously on the caller's thread; network IOExceptions propagate unchanged, and on
     * success the caller owns the open response and must close it.
     */
    fun response(request: Request, client: OkHttpClient = Network.client): Response {
        val response = client.newCall(request).execute()
        if (!response.isSuccessful) {
            val code = response.code
            // The failed response is closed here because the caller never receives it.
            response.close()
            throw SourceFailure(
                when (code) {
                    401, 403 -> "Accès refusé : vérifiez les identifiants et les droits du compte."
                    404 -> "Ressource introuvable sur ce serveur."
                    else -> "Le serveur a répondu HTTP $code."
                },
            )
        }
        return response
    }

    /**
     * use closes the response even when parsing throws; Gson syntax and IO errors both extend
     * JsonParseException and become one SourceFailure.
     */
    fun json(request: Request, client: OkHttpClient = Network.client): JsonElement = response(request, client)
        .use { response ->
            try {
                val body = response.body ?: throw SourceFailure("Réponse vide du serveur.")
                body.charStream().use(JsonParser::parseReader)
            } catch (_: JsonParseException) {
                throw SourceFailure("Réponse JSON invalide du fournisseur.")
            }
        }

    suspend fun jsonCancellable(request: Request, client: OkHttpClient = Network.client): JsonElement =
        suspendCancellableCoroutine { continuation ->
            val call = client.newCall(request)
            // Cancelling the coroutine cancels the call, which then reaches onFailure or
            // onResponse; the isActive checks stop a second resume.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, error: IOException) {
                    if (continuation.isActive) continuation.resumeWithException(error)
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        val tree = response.use {
                            if (!it.isSuccessful) throw SourceFailure("Programmes indisponibles (HTTP ${it.code}).")
                            // This return leaves onResponse through the inline use, which still
                            // closes the response; the cancelled continuation is not resumed.
                            if (!continuation.isActive) return
                            // contentLength is -1 when the size is not declared, so only bodies
                            // that announce more than 8,000,000 bytes are rejected.
                            if ((it.body?.contentLength() ?: 0L) > 8_000_000L) throw SourceFailure("Réponse de programmes trop volumineuse.")

                            val body = it.body?.charStream() ?: throw SourceFailure("Réponse vide du fournisseur.")
                            body.use(JsonParser::parseReader)
                        }
                        if (continuation.isActive) continuation.resume(tree)
                    } catch (error: Exception) {
                        // Any exception thrown inside use, including SourceFailure and parse
                        // errors, ends up here after the response is closed.
                        if (continuation.isActive) continuation.resumeWithException(error)
                    }
                }
            })
        }

    /**
     * Detects a gzip header in the first two bytes and decompresses if present;
     * otherwise returns the stream with those bytes replayed.
     */
    fun xmlStream(input: InputStream): InputStream {
        // Capacity 2 is exactly enough to push back both probe bytes.
        val source = PushbackInputStream(input, 2)
        val firstByte = source.read()
        val secondByte = source.read()
        // Bytes are unread in reverse order so the first byte is read first again; on an empty or
        // one-byte stream only the bytes actually read are pushed back.
        if (secondByte >= 0) source.unread(secondByte)
        if (firstByte >= 0) source.unread(firstByte)

        return if (firstByte == 0x1f && secondByte == 0x8b) GZIPInputStream(source) else source
    }
}
