/*
 * Talks to a Jellyfin server over HTTP and turns its JSON items into Media records. authenticate
 * exchanges the username and password for a token and user id and returns them in a copied Source
 * config. Every later call depends on those two values, because request puts the token in the
 * header and the paths use the user id. catalogue pages through all movies and series, detail
 * refreshes one title and pages through a series' episodes, metadata refreshes one item, and
 * playbackMarkers reads intro and outro segments. The private media converter builds every Media,
 * optionally filling gaps from a parent title.
 */
package com.teltalia.data

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind
import com.teltalia.domain.Source
import com.teltalia.domain.SourceFailure
import com.teltalia.domain.YouTubeTrailer
import com.teltalia.domain.isAdult
import com.teltalia.domain.mergeDiscovery
import com.teltalia.domain.stableId
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class JellyfinClient(private val client: OkHttpClient = Network.client) {

    /**
     * Base Authorization value; authenticate sends it without a token, while request and headers
     * append the Token part.
     */
    private val auth =
        "MediaBrowser Client=\"KBE Stream\", Device=\"Android\", DeviceId=\"kbe-local-v1\", Version=\"1.0.0\""

    /**
     * Returns a copy of the source with token and userId set and does not change the input; throws
     * SourceFailure if the reply is not an object or either value is blank.
     */
    fun authenticate(s: Source): Source {
        val body = Gson().toJson(mapOf("Username" to s.config.username, "Pw" to s.config.password))
        val r = Network.json(
            Request.Builder().url(Network.url(s.config.url, "Users/AuthenticateByName"))
                .header("Authorization", auth).post(body.toRequestBody("application/json".toMediaType())).build(),
            client
        )
        if (!r.isJsonObject) throw SourceFailure("Réponse Jellyfin invalide.")
        val token = r.asJsonObject.str("AccessToken")
        val userId = r.asJsonObject.obj("User").str("Id")
        if (token.isBlank() || userId.isBlank()) throw SourceFailure("Jellyfin : authentification refusée.")
        return s.copy(config = s.config.copy(token = token, userId = userId))
    }

    private fun request(s: Source, path: String, q: Map<String, String> = emptyMap()) =
        Request.Builder().url(Network.url(s.config.url, path, q)).header("Authorization", auth + ", Token=\"${s.config.token}\"").build()

    /**
     * Pages 250 items at a time and calls progress before each request with the count so far; 600
     * items take three requests (250, 250, 100), while exactly 500 needs a third request that
     * returns zero items before the loop ends.
     */
    fun catalogue(s: Source, progress: (String) -> Unit = {}): List<Media> {
        val out = mutableListOf<Media>()
        var start = 0
        do {
            progress("Jellyfin : $start éléments")
            val r = Network.json(request(s, "Users/${s.config.userId}/Items", mapOf("Recursive" to "true", "IncludeItemTypes" to "Movie,Series", "Fields" to "OriginalTitle,ProviderIds,Overview,Genres,People,RemoteTrailers,MediaSources,RunTimeTicks,ProductionYear,CommunityRating", "StartIndex" to start.toString(), "Limit" to "250")), client)
            if (!r.isJsonObject) throw SourceFailure("Catalogue Jellyfin invalide.")
            val page = r.asJsonObject.arr("Items").objects()
            out.addAll(page.map { media(s, it) })
            start += page.size
        } while (page.size == 250 && start < 100_000)
        return out
    }

    /**
     * The first element is always the refreshed title; episodes get it as fallback, so they take
     * its id as parentId and reuse its poster, cast and directors when their own are empty.
     */
    fun detail(s: Source, m: Media): List<Media> {
        val title = metadata(s, m)
        if (m.kind != MediaKind.SERIES) return listOf(title)
        val out = mutableListOf(title)
        var start = 0
        var complete = false
        // If the 20 000-item cap is hit before a short page arrives, complete stays false and the
        // title is marked with -1.
        while (start < 20_000) {
            val r = Network.json(request(s, "Shows/${m.remoteId}/Episodes", mapOf("UserId" to s.config.userId, "Fields" to "Overview,People,Genres,MediaSources,RunTimeTicks", "StartIndex" to start.toString(), "Limit" to "250")), client)
            if (!r.isJsonObject || r.asJsonObject["Items"]?.isJsonArray != true) throw SourceFailure("Épisodes Jellyfin invalides.")
            val page = r.asJsonObject.arr("Items").objects()
            out.addAll(page.map { media(s, it, title) })
            start += page.size
            val total = (r.asJsonObject["TotalRecordCount"] as? JsonPrimitive)?.asInt
            // Because && binds tighter than ||, a reported total of 500 ends the loop after two
            // full pages (start 500 >= 500) without fetching an empty third page.
            if (page.size < 250 || total != null && start >= total) {
                complete = true
                break
            }
        }
        // An episode index cut off by the page limit is marked as incomplete with -1.
        out[0] = title.copy(episodeIndexCompleteAt = if (complete) title.episodeIndexCompleteAt else -1L)
        return out
    }

    fun metadata(s: Source, m: Media): Media {
        // Uses a derived client with a 15-second call timeout; the shared client keeps its own
        // settings.
        val r = Network.json(request(s, "Users/${s.config.userId}/Items/${m.remoteId}"), client.newBuilder().callTimeout(15, TimeUnit.SECONDS).build())
        if (!r.isJsonObject || r.asJsonObject.str("Id") != m.remoteId) throw SourceFailure("Fiche Jellyfin invalide.")
        val expected = when (m.kind) { MediaKind.SERIES -> "Series"; MediaKind.EPISODE -> "Episode"; else -> "Movie" }
        // The type is checked only when the server sends a non-blank Type, compared
        // case-insensitively.
        if (r.asJsonObject.str("Type").isNotBlank() && !r.asJsonObject.str("Type").equals(expected, true)) throw SourceFailure("Le serveur renvoie un autre type de contenu pour cette fiche.")
        val fresh = media(s, r.asJsonObject)
        // Keeps the local identity fields from m, stays adult if either record says so, and keeps
        // m's category when the server sends no genres, before mergeDiscovery combines the result
        // with m.
        return mergeDiscovery(fresh.copy(id = m.id, sourceId = m.sourceId, remoteId = m.remoteId, kind = m.kind, title = r.asJsonObject.str("Name", m.title), parentId = m.parentId, adult = m.adult || fresh.adult, category = if (r.asJsonObject.arr("Genres").size() > 0) fresh.category else m.category), m)
    }
    /**
     * All values are milliseconds; 0 means no marker.
     */
    data class Markers(val introStart: Long = 0, val introEnd: Long = 0, val outroStart: Long = 0)

    fun playbackMarkers(source: Source, media: Media): Markers {
        val request = request(source, "MediaSegments/${media.remoteId}", mapOf("includeSegmentTypes" to "Intro,Outro"))
        val optional = client.newBuilder().callTimeout(6, TimeUnit.SECONDS).build()
        optional.newCall(request).execute().use { response ->
            if (response.code in listOf(404, 405, 501)) return Markers()
            if (!response.isSuccessful) throw SourceFailure("Repère Jellyfin indisponible (HTTP ${response.code}).")
            val body = response.body?.charStream()?.use { JsonParser.parseReader(it) } ?: return Markers()
            if (!body.isJsonObject) return Markers()
            val items = body.asJsonObject.arr("Items").objects()
            // Segment ticks are 100 ns units; dividing by 10 000 gives milliseconds.
            fun valid(o: JsonObject): Boolean {
                // StartTicks 300 000 000 becomes 30 000 ms; a segment ending past a known duration
                // is rejected.
                val start = o.num("StartTicks") / 10_000
                val end = o.num("EndTicks") / 10_000
                return start >= 0 && end > start && (media.durationMs <= 0 || end <= media.durationMs)
            }
            // Takes the first valid segment in server order.
            fun segment(kind: String) = items.firstOrNull { it.str("Type").equals(kind, true) && valid(it) }
            val intro = segment("Intro")
            // Uses the earliest valid outro start, or 0 when there is none.
            val outroStart = items.filter { it.str("Type").equals("Outro", true) && valid(it) }.minOfOrNull { it.num("StartTicks") / 10_000 } ?: 0L
            return Markers(intro?.num("StartTicks")?.div(10_000) ?: 0L, intro?.num("EndTicks")?.div(10_000) ?: 0L, outroStart)
        }
    }

    /**
     * Null instead of 0 when no outro exists.
     */
    fun creditsStart(source: Source, episode: Media) = playbackMarkers(source, episode).outroStart.takeIf { it > 0 }

    private fun media(s: Source, o: JsonObject, fallback: Media? = null): Media {
        // Any type other than Series or Episode, including a blank one, becomes MOVIE.
        val id = o.str("Id"); val type = when (o.str("Type")) { "Series" -> MediaKind.SERIES; "Episode" -> MediaKind.EPISODE; else -> MediaKind.MOVIE }
        // Genre falls back to the first string genre, then the parent's category, then "Jellyfin".
        val genre = o.arr("Genres").firstOrNull()?.let { if (it.isJsonPrimitive) it.asString else null } ?: fallback?.category ?: "Jellyfin"
        // Series get no stream URL; other kinds get a static stream URL.
        val playable = if (type == MediaKind.SERIES) "" else Network.url(s.config.url, "Videos/$id/stream", mapOf("static" to "true")).toString()
        val picture = if (o.obj("ImageTags").str("Primary").isNotEmpty()) Network.url(s.config.url, "Items/$id/Images/Primary", mapOf("maxWidth" to "720")).toString() else fallback?.poster.orEmpty()
        val name = o.str("Name", "Sans titre")
        // The stable id mixes the source id with "KIND:remoteId", so the same remote id under two
        // kinds gives two ids; RunTimeTicks is divided by 10 000 to get milliseconds.
        return Media(stableId(s.id, "${type.name}:$id"), s.id, id, type, name, playable, picture, category = genre, description = o.str("Overview"), year = o.str("ProductionYear"), rating = o.str("CommunityRating"), durationMs = o.num("RunTimeTicks") / 10_000, parentId = fallback?.id.orEmpty(), season = o.num("ParentIndexNumber").toInt(), episode = o.num("IndexNumber").toInt(), adult = fallback?.adult ?: isAdult(name, genre),
            cast = o.arr("People").objects().filter { it.str("Type").equals("Actor", true) }.map { it.str("Name") }.filter { it.isNotBlank() }.ifEmpty { fallback?.cast.orEmpty() },
            directors = o.arr("People").objects().filter { it.str("Type").equals("Director", true) }.map { it.str("Name") }.filter { it.isNotBlank() }.ifEmpty { fallback?.directors.orEmpty() },
            genres = metadataNames(o["Genres"]) ?: fallback?.genres,
            metadataCheckedAt = System.currentTimeMillis(),
            trailer = o.arr("RemoteTrailers").objects().map { it.str("Url") }.firstOrNull { YouTubeTrailer.videoId(it) != null }.orEmpty(),
            originalTitle = o.str("OriginalTitle"), imdbId = o.obj("ProviderIds").str("Imdb"), tvdbId = o.obj("ProviderIds").str("Tvdb"))
    }

    /**
     * Returns the same token-bearing Authorization value that request uses, for callers that build
     * their own requests.
     */
    fun headers(s: Source) = mapOf("Authorization" to auth + ", Token=\"${s.config.token}\"")
}
