// Stand-in for a Jellyfin media server: AuthenticateByName, the user's library paged, one item, a show's episodes
// paged, intro / outro media segments, images and static video streams. Answers are computed from the library
// it is given; every call after login needs the token it handed out. Tests and the start run only.
package stubs

import com.sun.net.httpserver.HttpExchange
import java.util.UUID

class JellyfinServer(
    private val username: String,
    private val password: String,
    private val items: List<Item>,
    /** Bytes served for every /Videos/{id}/stream request. */
    private val stream: ByteArray = ByteArray(0),
    private val pageLimit: Int = 250,
) : StubServer() {
    /** type is Movie, Series or Episode; an episode names its series in [seriesId]; segments are (type, startMs, endMs). */
    data class Item(
        val id: String, val type: String, val name: String, val genres: List<String> = emptyList(), val overview: String = "",
        val year: Int = 0, val runTimeMs: Long = 0, val seriesId: String = "", val season: Int = 0, val episode: Int = 0,
        val actors: List<String> = emptyList(), val segments: List<Triple<String, Long, Long>> = emptyList(),
    )

    val userId = UUID.nameUUIDFromBytes(username.toByteArray()).toString().replace("-", "")
    private val token = UUID.randomUUID().toString().replace("-", "")

    override fun handle(exchange: HttpExchange) {
        val path = segments(exchange)
        val q = query(exchange)
        if (path == listOf("Users", "AuthenticateByName") && exchange.requestMethod == "POST") {
            val login = gson.fromJson(body(exchange), Map::class.java)
            return if (login["Username"] == username && login["Pw"] == password)
                json(exchange, mapOf("AccessToken" to token, "User" to mapOf("Id" to userId, "Name" to username)))
            else send(exchange, 401, ByteArray(0))
        }
        /**
         * Any item id, known or not, gets the same 16 zero bytes labelled image/png, whereas
         * Jellyfin serves the item's stored image.
         */
        if (path.getOrNull(0) == "Items" && path.getOrNull(2) == "Images") return send(exchange, 200, ByteArray(16), "image/png")
        if (path.getOrNull(0) == "Videos" && path.getOrNull(2) == "stream") {
            return if (items.any { it.id == path[1] }) media(exchange, stream, "video/mp4") else send(exchange, 404, ByteArray(0))
        }
        /**
         * The token is accepted only inside the Authorization header; Jellyfin also takes it from
         * an X-Emby-Token header or an api_key query parameter.
         */
        if (!exchange.requestHeaders.getFirst("Authorization").orEmpty().contains("Token=\"$token\"")) return send(exchange, 401, ByteArray(0))
        when {
            path.size == 3 && path[0] == "Users" && path[1] == userId && path[2] == "Items" -> {
                // Without IncludeItemTypes nothing matches here, where Jellyfin returns every
                // type. Search and sort parameters are ignored.
                val types = q["IncludeItemTypes"].orEmpty().split(',')
                page(exchange, items.filter { it.type in types }, q)
            }
            path.size == 4 && path[0] == "Users" && path[1] == userId && path[2] == "Items" ->
                items.firstOrNull { it.id == path[3] }?.let { json(exchange, row(it)) } ?: send(exchange, 404, ByteArray(0))
            path.size == 3 && path[0] == "Shows" && path[2] == "Episodes" ->
                page(exchange, items.filter { it.type == "Episode" && it.seriesId == path[1] }.sortedWith(compareBy({ it.season }, { it.episode })), q)
            path.size == 2 && path[0] == "MediaSegments" -> {
                val item = items.firstOrNull { it.id == path[1] } ?: return send(exchange, 404, ByteArray(0))
                val wanted = q["includeSegmentTypes"].orEmpty().split(',')
                json(exchange, mapOf("Items" to item.segments.filter { it.first in wanted }.map { (type, start, end) ->
                    mapOf("Type" to type, "StartTicks" to start * 10_000, "EndTicks" to end * 10_000)
                }))
            }
            else -> send(exchange, 404, ByteArray(0))
        }
    }

    private fun page(exchange: HttpExchange, all: List<Item>, q: Map<String, String>) {
        val start = q["StartIndex"]?.toIntOrNull() ?: 0
        val limit = minOf(q["Limit"]?.toIntOrNull() ?: pageLimit, pageLimit)
        json(exchange, mapOf("Items" to all.drop(start).take(limit).map(::row), "TotalRecordCount" to all.size))
    }

    private fun row(item: Item) = mapOf(
        "Id" to item.id, "Type" to item.type, "Name" to item.name, "Genres" to item.genres, "Overview" to item.overview,
        "ProductionYear" to item.year.takeIf { it > 0 }, "RunTimeTicks" to item.runTimeMs * 10_000, "ImageTags" to mapOf("Primary" to "tag-${item.id}"),
        "ParentIndexNumber" to item.season.takeIf { it > 0 }, "IndexNumber" to item.episode.takeIf { it > 0 },
        "People" to item.actors.map { mapOf("Name" to it, "Type" to "Actor") }, "SeriesId" to item.seriesId.ifEmpty { null },
    )
}
