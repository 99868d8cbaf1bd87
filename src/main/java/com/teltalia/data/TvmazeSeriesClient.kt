/*
 * Talks to the TVmaze REST API over OkHttp and turns its JSON into show and season records for the
 * SeriesCalendarApi contract. Every endpoint call goes through get, which holds a mutex so only
 * one request runs at a time. It also waits out the minimum spacing since the previous request and
 * fails fast while a back-off window is open. request bridges OkHttp's callback into a suspending
 * call and maps HTTP outcomes to JSON or CalendarFailure. lookup tries external ids and then an
 * automatic title guess, while resolveCast narrows candidates by intersecting several actors'
 * credits.
 */
package com.teltalia.data

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.teltalia.domain.Media
import com.teltalia.domain.TvmazeSeason
import com.teltalia.domain.TvmazeShow
import com.teltalia.domain.automaticTvmazeTitle
import com.teltalia.domain.normalize
import com.teltalia.domain.parseTvmazeSeasons
import com.teltalia.domain.parseTvmazeShows
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class TvmazeSeriesClient(
    private val base: HttpUrl = TVMAZE_BASE_URL.toHttpUrl(),
    private val client: OkHttpClient = Network.client.newBuilder()
        .callTimeout(15, TimeUnit.SECONDS).build(),
    private val minimumIntervalMillis: Long = DEFAULT_MINIMUM_INTERVAL_MS
) : SeriesCalendarApi {

    /**
     * Guards lastRequest and retryAt, which are read and written only inside get.
     */
    private val requests = Mutex()
    /**
     * Epoch millis when the last request started; 0 lets the first call go without delay.
     */
    private var lastRequest = 0L
    /**
     * Epoch millis before which get throws without calling the server.
     */
    private var retryAt = 0L

    // Serializes requests, spaces them out and honours the server's back-off window.
    private suspend fun get(url: HttpUrl): JsonElement = requests.withLock {
        val now = System.currentTimeMillis()
        if (now < retryAt)
            throw CalendarFailure("TVmaze limite les demandes. Réessayez plus tard.", retryAt - now)
        // With a 600 ms interval and the previous request 250 ms ago, this waits 350 ms; at 900 ms
        // ago the negative value is coerced to 0.
        delay((minimumIntervalMillis - (now - lastRequest)).coerceAtLeast(0))
        lastRequest = System.currentTimeMillis()
        try { request(url) } catch (e: CalendarFailure) {
            // Any CalendarFailure opens the window, using whatever retryAfterMillis the failure
            // carries.
            retryAt = System.currentTimeMillis() + e.retryAfterMillis
            throw e
        }
    }

    private suspend fun request(url: HttpUrl): JsonElement = suspendCancellableCoroutine { continuation ->
        val call = client.newCall(
            Request.Builder().url(url).header("User-Agent", "KBE-Stream/2.5.4 FollowedSeasons").build()
        )
        // Cancelling the coroutine cancels the call, and the isActive checks in the callbacks stop
        // a second resume.
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (continuation.isActive) continuation.resumeWithException(
                    CalendarFailure("TVmaze est temporairement inaccessible.")
                )
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val json = response.use { r ->
                        when {
                            // Retry-After is read as seconds and clamped to 5..21600 before
                            // conversion to millis. For example, "3" gives 5000, and a missing or
                            // non-numeric header gives 60000.
                            r.code == 429 -> CalendarFailure(
                                "TVmaze limite les demandes. Réessayez plus tard.",
                                (r.header("Retry-After")?.toLongOrNull() ?: 60L).coerceIn(5, 21_600) * 1_000
                            ).let { throw it }
                            // A 404 becomes JsonNull, so lookupShow reports an unknown id as null
                            // rather than an error.
                            r.code == 404 -> JsonNull.INSTANCE
                            !r.isSuccessful -> throw CalendarFailure("TVmaze indisponible (HTTP ${r.code}).")
                            else -> {
                                val body = r.body ?: throw CalendarFailure("Réponse TVmaze vide.")
                                val source = body.source()
                                // Buffer one byte past the limit to detect oversized bodies.
                                source.request(MAX_RESPONSE_BYTES + 1)
                                // request asks for one byte past the limit, so a buffer larger
                                // than the limit means the body is oversized. A shorter body
                                // simply ends early.
                                if (source.buffer.size > MAX_RESPONSE_BYTES)
                                    throw CalendarFailure("Réponse TVmaze trop volumineuse.")
                                JsonParser.parseString(source.readUtf8())
                            }
                        }
                    }
                    if (continuation.isActive) continuation.resume(json)
                } catch (e: Exception) {
                    // Parser errors and other exceptions become a generic CalendarFailure, while
                    // CalendarFailures thrown above pass through unchanged.
                    if (continuation.isActive) continuation.resumeWithException(
                        e as? CalendarFailure ?: CalendarFailure("Réponse TVmaze invalide.")
                    )
                }
            }
        })
    }

    override suspend fun lookup(media: Media): TvmazeShow? {
        for ((type, value) in listOf(
            "imdb" to media.imdbId.orEmpty(), "thetvdb" to media.tvdbId.orEmpty()
        )) {
            // IMDb ids must be "tt" plus 5 to 12 digits and TVDB ids digits only. IMDb is tried
            // first, and the first hit is returned.
            if (value.isBlank() || !value.matches(if (type == "imdb") IMDB_ID else NUMERIC_ID)) continue
            lookupShow(base.newBuilder().addPathSegments("lookup/shows")
                .addQueryParameter(type, value).build())?.let { return it }
        }
        val expected = automaticTvmazeTitle(media) ?: return null
        return lookupShow(base.newBuilder().addPathSegments("shows/${expected.id}").build())
            ?.takeIf {
                // The guessed show is kept only if its id, premiere-year prefix and normalized
                // title all agree with the guess.
                it.id == expected.id && it.premiered.startsWith(expected.year) &&
                    normalize(it.title) == normalize(expected.original)
            }
    }

    // Intersects the shows of up to three actors that premiered in the media's year.
    override suspend fun resolveCast(media: Media): TvmazeShow? {
        // Takes the year from a four-digit media.year, or else from a bracketed 19xx/20xx in the
        // title. For example, "Show (2019)" gives 2019.
        val year = media.year.take(4).takeIf { it.length == 4 && it.all(Char::isDigit) }
            ?: Regex("""[\[(]((?:19|20)\d{2})[\])]""").find(media.title)?.groupValues?.get(1)
            ?: return null
        val actors = media.cast.orEmpty().take(3)
        if (actors.size < 2) return null
        var shared: Map<Int, TvmazeShow>? = null
        var used = 0
        actors.forEach { actor ->
            val people = get(
                base.newBuilder().addPathSegments("search/people")
                    .addQueryParameter("q", actor).build()
            ).asJsonArray
            // The actor is skipped, and not counted, unless exactly one search result has the same
            // normalized name.
            val person = people.filter(JsonElement::isJsonObject).mapNotNull { item ->
                item.asJsonObject["person"]?.takeIf(JsonElement::isJsonObject)?.asJsonObject
            }.singleOrNull { normalize(it["name"]?.asString.orEmpty()) == normalize(actor) }
                ?: return@forEach
            val id = person["id"]?.asInt?.takeIf { it > 0 } ?: return@forEach
            val credits = get(
                base.newBuilder().addPathSegments("people/$id/castcredits")
                    .addQueryParameter("embed", "show").build()
            ).asJsonArray.filter(JsonElement::isJsonObject).mapNotNull { credit ->
                credit.asJsonObject["_embedded"]?.takeIf(JsonElement::isJsonObject)
                    ?.asJsonObject?.get("show")
            }.map { JsonObject().apply { add("show", it) } }
            val candidates = credits.flatMap { parseTvmazeShows(JsonArray().apply { add(it) }) }
                .filter { it.premiered.startsWith(year) }.associateBy(TvmazeShow::id)
            // The first counted actor seeds the set, and each later actor keeps only the show ids
            // also in its own credits.
            val common = shared?.filterKeys(candidates::containsKey) ?: candidates
            shared = common
            used++
            if (used >= 2 && common.size == 1) return common.values.single()
            if (used >= 2 && common.isEmpty()) return null
        }
        // Reached when fewer than two actors resolved or more than one show still remains.
        return null
    }

    private suspend fun lookupShow(url: HttpUrl): TvmazeShow? {
        val element = get(url)
        // Wraps the object as a single search result so the same parser applies.
        return if (element.isJsonObject) parseTvmazeShows(JsonArray().apply { add(JsonObject().apply {
            add("show", element)
        }) }).firstOrNull()
        else null
    }

    override suspend fun search(title: String): List<TvmazeShow> =
        parseTvmazeShows(get(base.newBuilder().addPathSegments("search/shows")
            .addQueryParameter("q", title.take(200)).build()).asJsonArray)

    override suspend fun seasons(showId: Int): List<TvmazeSeason> {
        // A non-positive id throws IllegalArgumentException before any request is made.
        require(showId > 0)
        return parseTvmazeSeasons(get(
            base.newBuilder().addPathSegments("shows/$showId/seasons").build()
        ).asJsonArray)
    }

    internal companion object {
        // Tests and the local start run point this at a stand-in with -Dkbe.tvmaze.url.
        val TVMAZE_BASE_URL: String get() = System.getProperty("kbe.tvmaze.url") ?: "https://api.tvmaze.com/"
        const val DEFAULT_MINIMUM_INTERVAL_MS = 600L
        const val MAX_RESPONSE_BYTES = 2_000_000L
        val IMDB_ID = Regex("tt[0-9]{5,12}")
        val NUMERIC_ID = Regex("[0-9]+")
    }
}
