/*
 * Downloads one direct video file over HTTP into a local file and resumes interrupted transfers
 * with byte ranges. Each pass of download sends a request for `bytes=offset-` and follows
 * redirects by hand. It then checks the status, the content type and the Content-Range, and hands
 * the body to transfer. transfer enforces the expected length and the free space, and reports
 * throttled progress. State shared across passes covers the known total, the resume validator, the
 * retry count and the fragment count. Each Call is passed to activeCall before it runs so the
 * caller can cancel it, and null is passed once it ends.
 */
package com.teltalia.recording

import com.teltalia.domain.SourceFailure
import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * True when the total is unknown (zero or less). Otherwise the remaining bytes must fit in the
 * available space, minus one full extra copy of total when reserveCopy is set. Example: total
 * 1000, downloaded 400 and available 1500 give 600 <= 500 with reserveCopy, which is false, and
 * 600 <= 1500 without it, which is true.
 */
fun hasVideoDownloadSpace(total: Long, downloaded: Long, available: Long, reserveCopy: Boolean) =
    total <= 0L ||
        (total - downloaded).coerceAtLeast(0L) <=
        available.coerceAtLeast(0L) - if (reserveCopy) total else 0L

/** Maps a download failure to a user-facing message. */
fun videoDownloadFailure(error: Exception, phase: VideoDownloadPhase): String = when {
    // Order matters here. A SourceFailure keeps its own message, and the VERIFY and SAVE phases
    // win over any exception type. The specific network types must come before IOException because
    // each of them is a subclass of it.
    error is SourceFailure -> error.message ?: "Le téléchargement n’a pas abouti."
    phase == VideoDownloadPhase.VERIFY ->
        "Le fichier a été reçu, mais Android ne peut pas valider sa piste vidéo. " +
            "Aucun fichier inutilisable n’a été ajouté."
    phase == VideoDownloadPhase.SAVE ->
        "La vidéo a été reçue mais sa sauvegarde sur le téléphone a échoué. " +
            "Vérifiez le stockage et réessayez."
    error is SSLException ->
        "La connexion sécurisée au serveur vidéo a été refusée. " +
            "Vérifiez l’adresse et le certificat du fournisseur."
    error is UnknownHostException ->
        "L’adresse du serveur vidéo est introuvable. Vérifiez la source et réessayez."
    error is SocketTimeoutException ->
        "Le serveur vidéo ne répond plus. Le téléchargement n’a pas abouti après plusieurs tentatives."
    error is ConnectException ->
        "Impossible de joindre le serveur vidéo. Arrêtez toute autre lecture sur cet abonnement puis réessayez."
    error is IOException ->
        "La connexion au serveur vidéo a été interrompue malgré plusieurs tentatives. " +
            "Réessayez après avoir arrêté les autres lectures."
    else -> "Impossible de préparer ce téléchargement. Fermez puis rouvrez la fiche et réessayez."
}

/**
 * progress receives (bytes received, total or -1). reserveFinalCopy is forwarded to the free-space
 * check in transfer.
 */
class DirectVideoDownload(
    client: OkHttpClient,
    private val progress: (Long, Long) -> Unit,
    private val activeCall: (Call?) -> Unit,
    private val reserveFinalCopy: Boolean = true,
) {
    /**
     * Automatic redirects are off so the download loop can cap the hops at six and refuse an
     * https-to-http downgrade. It also sends the caller's headers only to the original origin.
     */
    private val http = client.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    /**
     * Returns only once a pass ends with the file length equal to the known total, or after a full
     * pass when the total is unknown. Otherwise it throws a SourceFailure, the last IOException,
     * or a cancellation.
     */
    suspend fun download(value: String, headers: Map<String, String>, file: File) {
        val original = value.toHttpUrlOrNull() ?: throw SourceFailure("Ce lien ne permet pas le téléchargement.")
        // total stays -1 until a response reveals it. validator pairs a header name with its
        // value. errors is never reset, so it caps retries over the whole download. complete
        // counts passes that ended short of total.
        var total = -1L
        var validator: Pair<String, String>? = null
        var errors = 0
        var complete = 0
        while (true) {
            currentCoroutineContext().ensureActive()
            // Bytes already on disk cannot be tied to the current resource without a validator, so
            // the file is truncated and the pass restarts at offset 0.
            if (validator == null && file.length() > 0) FileOutputStream(file).close()
            val offset = file.length()
            // Every pass starts again from the original URL, with its own redirect count.
            var current = original
            var redirects = 0
            try {
                while (true) {
                    currentCoroutineContext().ensureActive()
                    val path = current.encodedPath.lowercase()
                    // This runs for each hop, so a redirect to a playlist or manifest path is
                    // refused too.
                    if (path.endsWith(".m3u8") || path.endsWith(".mpd")) {
                        throw SourceFailure("Cette vidéo est fournie en streaming. Un fichier MP4 ou MKV direct est nécessaire.")
                    }
                    val request = Request.Builder()
                        .url(current)
                        .header("User-Agent", "TeltaLia/1.0")
                    // The caller's headers go only to the same scheme, host and port as the
                    // original URL. Cross-origin redirect targets get only the fixed headers.
                    if (sameOrigin(original, current)) headers.forEach { (name, header) -> request.header(name, header) }
                    // Range is sent even at offset 0, so both 206 and 200 replies must be handled.
                    // Identity encoding keeps body bytes equal to file bytes. Any If-Range from
                    // the caller is dropped, and one is added back only when resuming with a known
                    // validator. If the resource has changed, the server may then send a full 200
                    // body.
                    request.header("Range", "bytes=$offset-")
                        .header("Accept-Encoding", "identity")
                        .removeHeader("If-Range")
                    if (offset > 0) validator?.let { request.header("If-Range", it.second) }
                    val call = http.newCall(request.build())
                    // The call is published before it blocks so the caller can cancel it. The
                    // following ensureActive catches a cancellation that arrives between the two.
                    activeCall(call)
                    currentCoroutineContext().ensureActive()
                    val response = call.execute()
                    // Yields true after a redirect, so the inner loop requests the new URL. Yields
                    // false after a body has been written.
                    val redirected = response.use {
                        val status = response.code
                        if (status in setOf(301, 302, 303, 307, 308)) {
                            val location = response.header("Location")
                            // Counts per pass, so the seventh redirect in one pass fails.
                            redirects++
                            if (redirects > 6) throw SourceFailure("Le serveur a envoyé trop de redirections.")
                            // resolve handles relative Location values. A missing or unresolvable
                            // Location is a failure.
                            val next = location?.let(current::resolve) ?: throw SourceFailure("Redirection de téléchargement invalide.")
                            if (current.isHttps && !next.isHttps) throw SourceFailure("Le téléchargement redirige vers une connexion non chiffrée.")
                            current = next
                            return@use true
                        }
                        // RetryableResponse is an IOException, so it lands in the retry catch
                        // below. Once retries run out, it is reported with its status code.
                        if (status in setOf(429, 500, 502, 503, 504)) throw RetryableResponse(status)
                        if (status != 200 && status != 206) {
                            throw SourceFailure(
                                when (status) {
                                    401, 403 -> "Le fournisseur refuse le téléchargement (HTTP $status). Arrêtez toute autre lecture sur cet abonnement puis réessayez."
                                    404 -> "Cette vidéo n’est plus disponible sur la source (HTTP 404)."
                                    else -> "Le serveur refuse le téléchargement (HTTP $status)."
                                },
                            )
                        }
                        val type = response.header("Content-Type").orEmpty().lowercase()
                        // Rejects playlists, manifests, text and JSON. A missing Content-Type
                        // gives an empty string and is accepted.
                        if ("mpegurl" in type || "dash" in type || type.startsWith("text/") || "json" in type) {
                            throw SourceFailure("Cette source ne propose pas de fichier vidéo direct.")
                        }
                        val body = response.body ?: throw SourceFailure("La source a renvoyé une réponse vide.")
                        val previousValidator = validator
                        // Weak ETags are skipped because If-Range needs a strong validator. In
                        // that case Last-Modified is used if present.
                        val nextValidator = response.header("ETag")
                            ?.takeUnless { it.startsWith("W/") }
                            ?.let { "ETag" to it }
                            ?: response.header("Last-Modified")?.let { "Last-Modified" to it }
                        val start: Long
                        val end: Long
                        if (status == 206) {
                            // The Triple holds (first byte, last byte inclusive, full size).
                            // Example: offset 1000 and "bytes 1000-4999/10000" need a body of 4000
                            // bytes and give end 5000 and total 10000. The file then ends at 5000,
                            // and the next pass asks for bytes=5000-.
                            val range = parseRange(response.header("Content-Range"))
                            if (range.first != offset) throw SourceFailure("Le serveur a renvoyé une plage vidéo incohérente. Aucun fichier incomplet n’a été conservé.")
                            val length = body.contentLength()
                            // With identity encoding the body must cover exactly the validated range.
                            if (length >= 0 && length != range.second - range.first + 1) {
                                throw SourceFailure("Le serveur a renvoyé une plage vidéo incohérente. Aucun fichier incomplet n’a été conservé.")
                            }
                            // On a resume, a different full size, or a different value for the
                            // previously stored validator header, means the resource has changed.
                            // A missing header is tolerated.
                            if (offset > 0) {
                                if (total >= 0 && total != range.third) {
                                    throw SourceFailure("La vidéo a changé sur le serveur. Relancez le téléchargement.")
                                }
                                if (previousValidator != null) {
                                    val received = response.header(previousValidator.first)
                                    if (received != null && received != previousValidator.second) {
                                        throw SourceFailure("La vidéo a changé sur le serveur. Relancez le téléchargement.")
                                    }
                                }
                            }
                            total = range.third
                            start = offset
                            end = range.second + 1
                        } else {
                            // A 200 reply always holds the whole resource from byte 0, so transfer
                            // overwrites the file. end and total become -1 when the length is
                            // unknown.
                            if (response.header("Content-Range") != null) {
                                throw SourceFailure("La réponse du serveur est incohérente (HTTP 200).")
                            }
                            start = 0L
                            end = body.contentLength()
                            total = end
                        }
                        // Stored before the transfer, so a pass that fails midway can still resume
                        // next time. If the server stops sending a validator, the next pass
                        // truncates the file.
                        validator = nextValidator
                        transfer(body.byteStream(), file, start, end, total)
                        // Without a validator a partial file cannot be resumed safely.
                        if (total >= 0 && file.length() < total && validator == null) {
                            throw SourceFailure(
                                "La source ne permet pas de reconstituer le fichier complet en toute sécurité.",
                            )
                        }
                        false
                    }
                    // Cleared right after the response closes, before the next hop or pass.
                    activeCall(null)
                    if (redirected) continue
                    // A clean pass that stops short of total means the server sent a bounded
                    // range. The loop then opens a new pass, and the 10,000-pass cap stops servers
                    // that return endless small fragments.
                    if (total >= 0 && file.length() != total) {
                        complete++
                        if (complete > 10_000) {
                            throw SourceFailure("Le serveur fournit trop de fragments vidéo.")
                        }
                        // Request the remaining bytes with a fresh range.
                        break
                    }
                    return
                }
            } catch (cause: IOException) {
                // A cancelled coroutine surfaces as cancellation here rather than being retried.
                currentCoroutineContext().ensureActive()
                // At most three retries over the whole download, with delays of 500, 1000 and 1500
                // ms. SSL errors fail at once. An EOFException from transfer also lands here and
                // resumes from the current file length.
                if (++errors > 3 || cause is SSLException) {
                    if (cause is RetryableResponse) throw SourceFailure("Le fournisseur est temporairement indisponible (HTTP ${cause.status}). Réessayez plus tard.")
                    throw cause
                }
                delay(errors * 500L)
            } finally {
                // Runs on every exit from the pass, including exceptions, so the caller never
                // holds a finished call.
                activeCall(null)
            }
        }
    }

    /**
     * Writes one response body into file, starting at byte start. end is the exclusive upper
     * bound, or -1 when unknown. Before any write, it checks the free space of the file, or of its
     * parent directory if the file does not exist yet.
     */
    private suspend fun transfer(input: InputStream, file: File, start: Long, end: Long, total: Long) {
        val space = (if (file.exists()) file else file.absoluteFile.parentFile ?: file).usableSpace
        if (!hasVideoDownloadSpace(total, start, space, reserveFinalCopy)) {
            throw SourceFailure("Espace insuffisant pour enregistrer cette vidéo.")
        }
        // 8 × DEFAULT_BUFFER_SIZE, which is 64 KiB in the Kotlin standard library.
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 8)
        var received = start
        var reported = 0L
        // Progress is sent once at the start, at most once every PROGRESS_INTERVAL_NS while bytes
        // flow, and once more only after a complete pass.
        fun emitProgress() {
            progress(received, total)
        }
        emitProgress()
        val output = try {
            // Append when resuming from a non-zero offset, otherwise start a new file.
            FileOutputStream(file, start > 0L).buffered()
        } catch (cause: IOException) {
            throw SourceFailure("Impossible de créer le fichier vidéo sur le téléphone.", cause)
        }
        try {
            while (true) {
                currentCoroutineContext().ensureActive()
                val read = input.read(buffer)
                if (read < 0) break
                // end - received is the number of bytes still allowed. With end -1 there is no
                // bound.
                if (end >= 0 && read > end - received) throw SourceFailure("Le serveur a envoyé plus de données que prévu.")
                try {
                    output.write(buffer, 0, read)
                } catch (cause: IOException) {
                    throw SourceFailure("Impossible d’écrire la vidéo sur le téléphone. Vérifiez le stockage.", cause)
                }
                received += read
                val now = System.nanoTime()
                if (now - reported >= PROGRESS_INTERVAL_NS) {
                    emitProgress()
                    reported = now
                }
            }
        } finally {
            try {
                // A close failure here replaces any exception already leaving the loop.
                output.close()
            } catch (cause: IOException) {
                throw SourceFailure("Impossible de finaliser le fichier vidéo sur le téléphone.", cause)
            }
        }
        // An empty pass or a short known-length pass throws EOFException. That is an IOException,
        // so download retries and resumes.
        if (received == 0L || (end >= 0 && received != end)) throw EOFException()
        emitProgress()
    }

    /**
     * The path is ignored; only scheme, host and port decide whether the caller's headers are
     * sent.
     */
    private fun sameOrigin(left: HttpUrl, right: HttpUrl) =
        left.scheme == right.scheme && left.host == right.host && left.port == right.port

    /**
     * Accepts only the exact form "bytes a-b/c" with 0 <= a <= b < c. A "*" size, or digits too
     * large for Long that make toLongOrNull give null, end in SourceFailure.
     */
    private fun parseRange(value: String?): Triple<Long, Long, Long> {
        val match = Regex("""bytes (\d+)-(\d+)/(\d+)""")
            .matchEntire(value.orEmpty().trim())
        val groups = match?.groupValues?.drop(1)?.map { it.toLongOrNull() }
        val start = groups?.getOrNull(0)
        val end = groups?.getOrNull(1)
        val total = groups?.getOrNull(2)
        return if (start != null && end != null && total != null && start in 0..end && end < total) {
            Triple(start, end, total)
        } else {
            throw SourceFailure("Le serveur a renvoyé une plage vidéo invalide.")
        }
    }

    /**
     * Carries a retryable HTTP status through the IOException retry path.
     */
    private class RetryableResponse(val status: Int) : IOException()

    private companion object {
        /**
         * 300 ms in nanoseconds, used as the minimum gap between progress callbacks.
         */
        const val PROGRESS_INTERVAL_NS = 300_000_000L
    }
}
