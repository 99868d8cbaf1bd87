/*
 * Reads an Xtream-style provider through its player_api.php endpoint and turns the JSON replies
 * into the app's Media and Programme objects. Almost every call goes through api, which adds the
 * account credentials to the query, so authenticate, catalogue, detail, metadata and epg differ
 * mainly in the action they request and how they parse the reply. catalogue authenticates before
 * listing live, movie and series rows, and series only get their playable episodes later through
 * detail. Playback and replay addresses are built locally as path URLs that carry the URL-encoded
 * username and password, so they need no request.
 */
package com.teltalia.data

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind
import com.teltalia.domain.Programme
import com.teltalia.domain.Source
import com.teltalia.domain.SourceFailure
import com.teltalia.domain.isAdult
import com.teltalia.domain.programmeImageUrl
import com.teltalia.domain.stableId
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.net.URLEncoder
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.TimeUnit

/**
 * The injected client is the base for every request, and calls that need tighter limits derive a
 * variant with newBuilder, which in OkHttp keeps the shared connection pool and dispatcher.
 */
class XtreamClient(private val client: OkHttpClient = Network.client) {
    /**
     * An empty action leaves the parameter out, which authenticate and connectionAvailable use to
     * get the account summary. Entries in more are merged last, so they would replace a credential
     * or action key of the same name. requestClient lets a caller use its own timeouts.
     */
    private fun api(s: Source, action: String = "", more: Map<String, String> = emptyMap(), requestClient: OkHttpClient = client): JsonElement {
        val q = mutableMapOf("username" to s.config.username, "password" to s.config.password)
        if (action.isNotEmpty()) q["action"] = action
        q += more
        return Network.json(Request.Builder().url(Network.url(s.config.url, "player_api.php", q)).build(), requestClient)
    }
    fun connectionAvailable(s: Source): Boolean = try {
        val fast = client.newBuilder().callTimeout(6, TimeUnit.SECONDS).build()
        // A 6-second total call limit keeps this probe short. Only IOException is caught, so a
        // SourceFailure or any other exception still reaches the caller.
        api(s, requestClient = fast).recordingAccessAvailable()
    } catch (_: IOException) {
        // A connection failure counts as available.
        true
    }
    // Free while active_cons stays below max_connections; missing counts leave the account free.
    private fun JsonElement.recordingAccessAvailable(): Boolean {
        // A reply that is not an object, such as an array or a primitive, is treated as free.
        // Example: max_connections 2 with active_cons 1 gives true, active_cons 2 gives false, and
        // max_connections 0 gives true whatever the active count.
        val user = if (isJsonObject) asJsonObject.obj("user_info") else return true
        val max = user.num("max_connections")
        return max <= 0 || user.num("active_cons") < max
    }
    /**
     * Returns nothing on success and throws a SourceFailure that names the first check that fails:
     * reply shape, auth flag, account status, then expiry. A blank status passes. exp_date is in
     * seconds, so it is multiplied by 1000 before being compared with the clock in milliseconds,
     * and a value of 0 or less means no expiry.
     */
    fun authenticate(s: Source) {
        val root = api(s)
        if (!root.isJsonObject) throw SourceFailure("Réponse de connexion Xtream invalide.")
        val user = root.asJsonObject.obj("user_info")
        if (user.str("auth") != "1") throw SourceFailure("Identifiants Xtream refusés.")
        if (user.str("status").isNotBlank() && !user.str("status").equals("Active", ignoreCase = true)) throw SourceFailure("Compte fournisseur inactif ou expiré.")
        val exp = user.num("exp_date"); if (exp > 0 && exp * 1000 < System.currentTimeMillis()) throw SourceFailure("L’abonnement fournisseur a expiré.")
    }
    private fun rowsFor(s: Source, action: String): List<JsonObject> {
        val element = api(s, action)
        if (!element.isJsonArray) {
            // An object whose user_info.auth is "0" means the credentials were rejected in the
            // middle of a session, which gets its own message instead of the generic "not a list"
            // error.
            if (element.isJsonObject && element.asJsonObject.obj("user_info").str("auth") == "0")
                throw SourceFailure("La session fournisseur a expiré.")
            throw SourceFailure("Le fournisseur ne renvoie pas une liste pour $action.")
        }
        return element.objects()
    }
    fun catalogue(s: Source, progress: (String) -> Unit = {}): List<Media> {
        authenticate(s); val result = ArrayList<Media>(); val warnings = ArrayList<String>()
        // The kinds are handled in this order, so a failure on live streams aborts everything
        // before movies or series are fetched.
        listOf(
            Triple(MediaKind.LIVE, "get_live_categories", "get_live_streams"),
            Triple(MediaKind.MOVIE, "get_vod_categories", "get_vod_streams"),
            Triple(MediaKind.SERIES, "get_series_categories", "get_series")
        ).forEach { (kind, cats, items) ->
            progress("Chargement : ${kind.name.lowercase()}")
            // Any failure while loading categories leaves an empty map, so the items still load
            // but fall into "Autres".
            val categories = runCatching { rowsFor(s, cats).associate { it.str("category_id") to it.str("category_name") } }.getOrDefault(emptyMap())
            val rows = try { rowsFor(s, items) } catch (error: SourceFailure) {
                // Live streams are required. A failed movie or series list only records the kind's
                // name in warnings and skips that kind.
                if (kind == MediaKind.LIVE) throw error
                warnings.add(kind.name)
                return@forEach
            }
            rows.forEach { row ->
                val remote = row.str(if (kind == MediaKind.SERIES) "series_id" else "stream_id")
                // Rows without an id are dropped, because the id feeds both stableId and the
                // stream URL.
                if (remote.isBlank()) return@forEach
                val name = row.str("name", "Sans titre")
                val category = categories[row.str("category_id")] ?: "Autres"
                // Live streams default to "ts" and others to "mp4", but a container_extension that
                // is present and blank becomes "mp4" even for live.
                val ext = row.str("container_extension", if (kind == MediaKind.LIVE) "ts" else "mp4").ifBlank { "mp4" }
                // Series get no URL here because their episodes are only listed by detail. The
                // year falls back to the first four characters of releaseDate, added falls back to
                // last_modified when it is 0 or less, and catchupDays is filled only when
                // tv_archive is exactly 1.
                result += Media(
                    id = stableId(s.id, "${kind.name}:$remote"), sourceId = s.id, remoteId = remote, kind = kind,
                    title = name, url = if (kind == MediaKind.SERIES) "" else streamUrl(s, if (kind == MediaKind.LIVE) "live" else "movie", remote, ext),
                    poster = row.str(if (kind == MediaKind.SERIES) "cover" else "stream_icon"), category = category,
                    description = row.str("plot"), cast = metadataNames(row["cast"]), genres = metadataNames(row["genre"]), directors = metadataNames(row["director"]), trailer = row.str("youtube_trailer"),
                    year = row.str("year", row.str("releaseDate").take(4)), rating = row.str("rating"), added = row.num("added").takeIf { it > 0 } ?: row.num("last_modified"), tvgId = row.str("epg_channel_id"),
                    extension = ext, adult = row.str("is_adult") == "1" || isAdult(name, category), catchupDays = if (row.num("tv_archive") == 1L) row.num("tv_archive_duration").toInt() else 0
                )
            }
        }
        // An account that authenticates but yields no rows at all is reported as a failure instead
        // of an empty catalogue.
        if (result.isEmpty()) throw SourceFailure("Le compte est reconnu, mais aucun contenu n’a été fourni.")
        return result
    }
    /**
     * The first element returned is always the parent, enriched for series and movies and
     * unchanged for other kinds. For a series the episodes follow it.
     */
    fun detail(s: Source, m: Media): List<Media> {
        if (m.kind == MediaKind.SERIES) {
            val root = api(s, "get_series_info", mapOf("series_id" to m.remoteId)); if (!root.isJsonObject) throw SourceFailure("Fiche série invalide.")
            val data = root.asJsonObject; val updated = enrich(m, data.obj("info"))
            val episodesNode = data["episodes"]
            // Because && binds tighter than ||, this rejects a missing node or one that is neither
            // an object nor an array.
            if (episodesNode == null || !episodesNode.isJsonObject && !episodesNode.isJsonArray)
                throw SourceFailure("La liste des épisodes est indisponible. Réessayez plus tard.")
            val episodes = ArrayList<Media>()
            val rows = when {
                // An object is keyed by season, with a list of episodes under each key. A bare
                // array has no season keys, so every episode is labelled season "1".
                episodesNode.isJsonObject -> episodesNode.asJsonObject.entrySet().flatMap { (season, node) ->
                    node.objects().map { season to it }
                }
                episodesNode.isJsonArray -> episodesNode.asJsonArray.objects().map { "1" to it }
                else -> emptyList()
            }
            val nextEpisodeBySeason = linkedMapOf<Int, Int>()
            rows.forEach { (seasonKey, ep) ->
                val remote = ep.str("id"); if (remote.isEmpty()) return@forEach; val info = ep.obj("info")
                val ext = ep.str("container_extension", "mp4")
                // The episode's own positive season number wins, then a numeric season key, then
                // 1.
                val season = ep.num("season").toInt().takeIf { it > 0 } ?: seasonKey.toIntOrNull() ?: 1
                // A per-season counter that gives an episode's position among the rows with ids.
                // Example: three unnumbered rows in season 2 get episodes 1, 2 and 3. The counter
                // also advances for numbered rows.
                val fallbackEpisode = (nextEpisodeBySeason[season] ?: 0) + 1
                nextEpisodeBySeason[season] = fallbackEpisode
                // Poster, cast, genres and directors fall back to the series' values when the
                // episode has none, and adult is always taken from the series.
                episodes += Media(
                    stableId(s.id, "EPISODE:$remote"), s.id, remote, MediaKind.EPISODE, ep.str("title", "Épisode ${ep.num("episode_num")}"), streamUrl(s, "series", remote, ext),
                    poster = info.str("movie_image", m.poster), category = m.category, description = info.str("plot"), durationMs = info.num("duration_secs") * 1000, parentId = m.id,
                    season = season, episode = ep.num("episode_num").toInt().takeIf { it > 0 } ?: ep.num("episode").toInt().takeIf { it > 0 } ?: fallbackEpisode, extension = ext, adult = updated.adult,
                    cast = metadataNames(info["cast"]) ?: updated.cast, genres = metadataNames(info["genre"]) ?: updated.genres, directors = metadataNames(info["director"]) ?: updated.directors
                )
            }
            return listOf(updated) + episodes
        }
        if (m.kind == MediaKind.MOVIE) {
            val root = api(s, "get_vod_info", mapOf("vod_id" to m.remoteId)); if (!root.isJsonObject) throw SourceFailure("Fiche film invalide.")
            return listOf(enrich(m, root.asJsonObject.obj("info"))); }
        return listOf(m)
    }
    /**
     * Each field prefers the provider's value and otherwise keeps the current one, with chained
     * keys such as plot, then description, then the old description. A release date such as
     * "2019-05-01" becomes "2019". The IMDb id is extracted with the tt-plus-5-to-12-digits
     * pattern and becomes null when nothing matches.
     */
    private fun enrich(m: Media, info: JsonObject) = m.copy(
        description = info.str("plot", info.str("description", m.description)), poster = info.str("movie_image", info.str("cover", m.poster)),
        backdrop = (info.arr("backdrop_path").firstOrNull()?.takeIf { it.isJsonPrimitive }?.asString ?: m.backdrop),
        year = info.str("releasedate", info.str("releaseDate", m.year)).take(4), rating = info.str("rating", m.rating), durationMs = (info.num("duration_secs") * 1000).takeIf { it > 0 } ?: m.durationMs,
        trailer = info.str("youtube_trailer", m.trailer), cast = metadataNames(info["cast"]) ?: m.cast,
        genres = metadataNames(info["genre"]) ?: m.genres, directors = metadataNames(info["director"]) ?: m.directors,
        metadataCheckedAt = System.currentTimeMillis(), originalTitle = info.str("original_name", info.str("original_title", m.originalTitle.orEmpty())),
        imdbId = Regex("""tt[0-9]{5,12}""").find(info.str("imdb_id", info.str("imdb", m.imdbId.orEmpty())))?.value,
        tvdbId = info.str("tvdb_id", m.tvdbId.orEmpty())
    )
    /**
     * Like detail but without episodes and with a 15-second call limit. Kinds other than movie and
     * series return immediately with no network call.
     */
    fun metadata(s: Source, m: Media): Media {
        if (m.kind != MediaKind.MOVIE && m.kind != MediaKind.SERIES) return m
        val series = m.kind == MediaKind.SERIES
        val root = api(s, if (series) "get_series_info" else "get_vod_info",
            mapOf(if (series) "series_id" to m.remoteId else "vod_id" to m.remoteId),
            client.newBuilder().callTimeout(15, TimeUnit.SECONDS).build())
        if (!root.isJsonObject) throw SourceFailure("Métadonnées fournisseur invalides.")
        return enrich(m, root.asJsonObject.obj("info"))
    }
    fun epg(s: Source, m: Media, archive: Boolean = false): List<Programme> {
        // The archive flag switches from the short EPG to the full data table, with up to 100
        // listings under fast connect, read and call timeouts.
        val root = api(s, if (archive) "get_simple_data_table" else "get_short_epg", mapOf("stream_id" to m.remoteId, "limit" to "100"),
            client.newBuilder().connectTimeout(4, TimeUnit.SECONDS).readTimeout(6, TimeUnit.SECONDS).callTimeout(8, TimeUnit.SECONDS).build())
        return parseEpg(s, m, root)
    }
    suspend fun epgCancellable(s: Source, m: Media, archive: Boolean = false): List<Programme> {
        // Repeats the query api would build, so that Network.jsonCancellable can be used from a
        // coroutine. Keep the parameters in step with epg.
        val request = Request.Builder().url(Network.url(s.config.url, "player_api.php", mapOf("username" to s.config.username, "password" to s.config.password,
            "action" to if (archive) "get_simple_data_table" else "get_short_epg", "stream_id" to m.remoteId, "limit" to "100"))).build()
        val fast = client.newBuilder().connectTimeout(4, TimeUnit.SECONDS).readTimeout(6, TimeUnit.SECONDS).callTimeout(8, TimeUnit.SECONDS).build()
        return parseEpg(s, m, Network.jsonCancellable(request, fast))
    }
    private fun parseEpg(s: Source, m: Media, root: JsonElement): List<Programme> {
        if (!root.isJsonObject) return emptyList()
        return root.asJsonObject.arr("epg_listings").objects().mapNotNull { row ->
            val start = row.num("start_timestamp") * 1000
            // Timestamps are in seconds. stop_timestamp is preferred, then end_timestamp. Example:
            // start 100 with both ends at 0 gives an end of 0, so the row is dropped.
            val end = (row.num("stop_timestamp").takeIf { it > 0 } ?: row.num("end_timestamp")) * 1000
            if (start <= 0 || end <= start) return@mapNotNull null
            // The id combines the stream id and the start time, so two listings starting at the
            // same millisecond share an id. The channel is the tvg id, or the stream id when that
            // is blank.
            Programme(stableId(s.id, "${m.remoteId}:$start"), s.id, m.tvgId.ifBlank { m.remoteId }, row.str("title").decodeBase64Text(), start,
                end, row.str("description").decodeBase64Text(), row.str("has_archive").let { it == "1" || it.equals("true", true) },
                if (row.str("now_playing").let { it == "1" || it.equals("true", true) }) System.currentTimeMillis() else 0,
                listOf("image", "icon", "cover", "programme_image", "epg_image").firstNotNullOfOrNull { key ->
                    programmeImageUrl(row.str(key), s.config.url)
                })
        }
    }
    /**
     * Titles may or may not be Base64. Text that fails to decode is returned unchanged, as is any
     * result that contains the replacement character (invalid UTF-8). Example: "SGVsbG8=" becomes
     * "Hello".
     */
    private fun String.decodeBase64Text() = runCatching {
        val decoded = String(Base64.getDecoder().decode(this), Charsets.UTF_8)
        if (decoded.contains('\uFFFD')) this else decoded
    }.getOrDefault(this)
    fun replay(s: Source, m: Media, p: Programme): String {
        // The duration is floored to whole minutes with a minimum of 1. Example: 5,400,000 ms
        // gives 90, and a 30-second programme gives 1.
        val minutes = ((p.end - p.start) / 60000).coerceAtLeast(1)
        // The start time is formatted in UTC as year-month-day, a colon, then hour-minute
        // separated by a dash.
        val stamp = Instant.ofEpochMilli(p.start).atZone(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm"))
        return Network.url(s.config.url, "timeshift/${s.config.username.enc()}/${s.config.password.enc()}/$minutes/$stamp/${m.remoteId}.${m.extension}").toString()
    }
    /**
     * Rebuilds the same address that detail stores for an episode, from its remote id and
     * extension.
     */
    fun episodeUrl(source: Source, episode: Media): String = streamUrl(source, "series", episode.remoteId, episode.extension)
    private fun streamUrl(s: Source, type: String, id: String, ext: String) = Network.url(s.config.url, "$type/${s.config.username.enc()}/${s.config.password.enc()}/$id.$ext").toString()
    /**
     * URLEncoder encodes for forms and turns spaces into "+", which is swapped for %20 so the
     * credentials are valid inside a path. A literal "+" was already encoded as %2B, so the swap
     * does not touch it.
     */
    private fun String.enc() = URLEncoder.encode(this, "UTF-8").replace("+", "%20")
}
