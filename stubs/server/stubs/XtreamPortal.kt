// Stand-in for an IPTV provider's Xtream Codes portal: player_api.php (account, categories, streams, series and
// film info, short EPG and archive table), xmltv.php and the live / movie / series / timeshift stream paths.
// Everything it answers is computed from the catalogue it is given. Tests and the start run only.
package stubs

import com.sun.net.httpserver.HttpExchange
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64

class XtreamPortal(
    private val username: String,
    /** The provider may change it (a revoked session). */
    var password: String,
    private val channels: List<Channel> = emptyList(),
    private val films: List<Film> = emptyList(),
    private val series: List<Series> = emptyList(),
    private val programmes: List<Programme> = emptyList(),
    /** Bytes served for every stream path (a short MPEG-TS or MP4 file). */
    private val stream: ByteArray = ByteArray(0),
    private val expiresAt: Long = 0,
    private val maxConnections: Int = 1,
    var activeConnections: Int = 0,
) : StubServer() {
    data class Channel(val id: Int, val name: String, val category: String, val epgId: String = "", val archiveDays: Int = 0)
    data class Film(val id: Int, val name: String, val category: String, val plot: String = "", val cast: String = "", val year: String = "", val extension: String = "mp4")
    data class Series(val id: Int, val name: String, val category: String, val plot: String = "", val seasons: Map<Int, List<String>> = emptyMap())
    data class Programme(val channelId: Int, val title: String, val start: Long, val end: Long, val description: String = "")

    /** Episode ids are derived from the series id, season and position. */
    fun episodeId(seriesId: Int, season: Int, index: Int) = seriesId * 10_000 + season * 100 + index + 1

    override fun handle(exchange: HttpExchange) {
        val path = segments(exchange)
        val q = query(exchange)
        when {
            path == listOf("player_api.php") -> api(exchange, q)
            path == listOf("xmltv.php") ->
                if (authorised(q)) send(exchange, 200, xmltv().toByteArray(), "application/xml") else send(exchange, 401, ByteArray(0))
            // Every stream path gets the same bytes, whatever its stream id, extension or kind,
            // where a provider's portal sends the stream of that id.
            path.size >= 4 && path[0] in setOf("live", "movie", "series", "timeshift") ->
                if (path[1] == username && path[2] == password) media(exchange, stream, "video/mp2t") else send(exchange, 403, ByteArray(0))
            else -> send(exchange, 404, ByteArray(0))
        }
    }

    private fun authorised(q: Map<String, String>) = q["username"] == username && q["password"] == password

    private fun api(exchange: HttpExchange, q: Map<String, String>) {
        val account = mapOf(
            "user_info" to mapOf(
                "auth" to if (authorised(q)) 1 else 0, "status" to "Active", "exp_date" to expiresAt.takeIf { it > 0 }?.toString(),
                "active_cons" to activeConnections.toString(), "max_connections" to maxConnections.toString(),
            ),
        )
        if (!authorised(q)) return json(exchange, account)
        val answer: Any? = when (q["action"]) {
            null, "" -> account
            "get_live_categories" -> categories(channels.map { it.category })
            "get_vod_categories" -> categories(films.map { it.category })
            "get_series_categories" -> categories(series.map { it.category })
            "get_live_streams" -> channels.map {
                mapOf("stream_id" to it.id, "name" to it.name, "stream_icon" to "", "category_id" to categoryId(channels.map { c -> c.category }, it.category),
                    "epg_channel_id" to it.epgId, "added" to "0", "is_adult" to "0", "tv_archive" to if (it.archiveDays > 0) 1 else 0,
                    "tv_archive_duration" to it.archiveDays)
            }
            "get_vod_streams" -> films.map {
                mapOf("stream_id" to it.id, "name" to it.name, "stream_icon" to "", "category_id" to categoryId(films.map { f -> f.category }, it.category),
                    "container_extension" to it.extension, "plot" to it.plot, "cast" to it.cast, "year" to it.year, "is_adult" to "0")
            }
            "get_series" -> series.map {
                mapOf("series_id" to it.id, "name" to it.name, "cover" to "", "category_id" to categoryId(series.map { s -> s.category }, it.category), "plot" to it.plot)
            }
            "get_vod_info" -> films.firstOrNull { it.id.toString() == q["vod_id"] }?.let {
                // duration_secs is fixed at 60 for every film here, and for every episode below,
                // where a provider reports each title's own length.
                mapOf("info" to mapOf("plot" to it.plot, "cast" to it.cast, "releasedate" to it.year, "duration_secs" to 60), "movie_data" to mapOf("stream_id" to it.id))
            } ?: emptyList<Any>()
            "get_series_info" -> series.firstOrNull { it.id.toString() == q["series_id"] }?.let { show ->
                mapOf("info" to mapOf("plot" to show.plot, "name" to show.name), "episodes" to show.seasons.mapKeys { it.key.toString() }.mapValues { (season, titles) ->
                    titles.mapIndexed { index, title ->
                        mapOf("id" to episodeId(show.id, season.toInt(), index).toString(), "title" to title, "container_extension" to "mp4",
                            "season" to season.toInt(), "episode_num" to index + 1, "info" to mapOf("plot" to "", "duration_secs" to 60))
                    }
                })
            } ?: emptyList<Any>()
            "get_short_epg", "get_simple_data_table" -> {
                val now = System.currentTimeMillis()
                val channel = channels.firstOrNull { it.id.toString() == q["stream_id"] }
                val rows = programmes.filter { it.channelId == channel?.id }
                    .filter { q["action"] == "get_simple_data_table" || it.end > now }
                    .sortedBy { it.start }.take(q["limit"]?.toIntOrNull() ?: 4)
                mapOf("epg_listings" to rows.map {
                    mapOf("start_timestamp" to (it.start / 1000).toString(), "stop_timestamp" to (it.end / 1000).toString(),
                        "title" to encode(it.title), "description" to encode(it.description),
                        "has_archive" to if (it.end < now && channel!!.archiveDays > 0 && it.start > now - channel.archiveDays * 86_400_000L) 1 else 0,
                        "now_playing" to if (now in it.start until it.end) 1 else 0)
                })
            }
            else -> emptyList<Any>()
        }
        json(exchange, answer)
    }

    private fun categories(names: List<String>) = names.distinct().map { mapOf("category_id" to categoryId(names, it), "category_name" to it) }
    private fun categoryId(names: List<String>, name: String) = (names.distinct().indexOf(name) + 1).toString()
    private fun encode(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())

    private fun xmltv(): String {
        val time = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z").withZone(ZoneOffset.UTC)
        fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        return buildString {
            append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n")
            channels.forEach { append("<channel id=\"${escape(it.epgId)}\"><display-name>${escape(it.name)}</display-name></channel>\n") }
            programmes.forEach { p ->
                val channel = channels.firstOrNull { it.id == p.channelId } ?: return@forEach
                append("<programme start=\"${time.format(Instant.ofEpochMilli(p.start))}\" stop=\"${time.format(Instant.ofEpochMilli(p.end))}\" channel=\"${escape(channel.epgId)}\">")
                append("<title>${escape(p.title)}</title><desc>${escape(p.description)}</desc></programme>\n")
            }
            append("</tv>\n")
        }
    }
}
