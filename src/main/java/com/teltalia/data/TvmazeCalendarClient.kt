package com.teltalia.data

import com.teltalia.domain.ReleaseAnnouncement
import com.teltalia.domain.parseTvmazeReleases
import java.io.IOException
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/** Reads the TVmaze web schedule of today and the next 30 days for the release calendar, one request per day. */
class TvmazeCalendarClient(
    private val base: HttpUrl = TvmazeSeriesClient.TVMAZE_BASE_URL.toHttpUrl(),
    private val client: OkHttpClient = Network.client.newBuilder().callTimeout(30, TimeUnit.SECONDS).build(),
    private val today: () -> LocalDate = LocalDate::now,
    private val minimumIntervalMillis: Long = TvmazeSeriesClient.DEFAULT_MINIMUM_INTERVAL_MS,
) {
    suspend fun fetch(): List<ReleaseAnnouncement> = withContext(Dispatchers.IO) {
        val job = currentCoroutineContext()[Job]
        val first = today()
        (0L..30L).flatMap { offset ->
            // Requests stay as far apart as the followed-seasons client keeps them.
            if (offset > 0) delay(minimumIntervalMillis)
            val url = base.newBuilder().addPathSegments("schedule/web")
                .addQueryParameter("date", first.plusDays(offset).toString()).build()
            val request = Request.Builder().url(url).header("User-Agent", "KBE-Stream/2.5.4 ReleaseCalendar").build()
            val response = try { client.newCall(request).execute() } catch (_: IOException) {
                throw CalendarFailure("TVmaze est temporairement inaccessible.")
            }
            response.use { r ->
                when {
                    r.code == 429 -> throw CalendarFailure(
                        "TVmaze limite les demandes. Réessayez plus tard.",
                        (r.header("Retry-After")?.toLongOrNull() ?: 60L).coerceIn(5, 21_600) * 1_000
                    )
                    // A day TVmaze does not know has no releases.
                    r.code == 404 -> emptyList()
                    !r.isSuccessful -> throw CalendarFailure("TVmaze indisponible (HTTP ${r.code}).")
                    else -> {
                        val source = r.body?.source() ?: throw CalendarFailure("Réponse TVmaze vide.")
                        source.request(TvmazeSeriesClient.MAX_RESPONSE_BYTES + 1)
                        if (source.buffer.size > TvmazeSeriesClient.MAX_RESPONSE_BYTES) throw CalendarFailure("Réponse TVmaze trop volumineuse.")
                        parseTvmazeReleases(source.readUtf8().reader(), checkCancelled = { job?.ensureActive() })
                    }
                }
            }
        }.distinctBy { it.id }
    }
}
