// Stand-in for the TVmaze API: show lookup by IMDb / TheTVDB id, show by id, show search, seasons, people search,
// cast credits and the episode schedule. Answers are computed from the shows it is given. Tests and start run only.
package stubs

import com.sun.net.httpserver.HttpExchange
import java.text.Normalizer

class TvmazeServer(private val shows: List<Show>) : StubServer() {
    data class Season(val number: Int, val premiereDate: String)
    /** An episode airing on [airdate] (yyyy-MM-dd) at [airtime] (HH:mm, UTC). */
    data class Airing(val id: Int, val season: Int, val number: Int, val airdate: String, val airtime: String = "20:00")
    data class Show(
        val id: Int, val name: String, val premiered: String, val type: String = "Scripted", val genres: List<String> = emptyList(),
        val imdb: String = "", val thetvdb: Int = 0, val language: String = "French", val seasons: List<Season> = emptyList(),
        val cast: List<String> = emptyList(), val airings: List<Airing> = emptyList(),
    )

    /** While set, every request is refused with 429 and this Retry-After (seconds), as TVmaze's rate limit does. */
    var retryAfter: Int? = null

    private val people: List<String> get() = shows.flatMap { it.cast }.distinct()

    override fun handle(exchange: HttpExchange) {
        retryAfter?.let { exchange.responseHeaders.add("Retry-After", it.toString()); return send(exchange, 429, ByteArray(0)) }
        val path = segments(exchange)
        val q = query(exchange)
        val answer: Any? = when {
            // Answers a lookup with the show itself, where TVmaze answers it with a redirect to
            // the show's own URL.
            path == listOf("lookup", "shows") -> shows.firstOrNull {
                q["imdb"] != null && it.imdb == q["imdb"] || q["thetvdb"] != null && it.thetvdb.toString() == q["thetvdb"]
            }?.let(::show)
            path.size == 2 && path[0] == "shows" -> shows.firstOrNull { it.id.toString() == path[1] }?.let(::show)
            path.size == 3 && path[0] == "shows" && path[2] == "seasons" -> shows.firstOrNull { it.id.toString() == path[1] }?.let { s ->
                s.seasons.map { mapOf("id" to s.id * 100 + it.number, "number" to it.number, "premiereDate" to it.premiereDate, "summary" to "") }
            }
            // Matching is by case- and accent-folded substring, with a fixed score of 1, where
            // TVmaze scores each fuzzy match.
            path == listOf("search", "shows") -> shows.filter { fold(it.name).contains(fold(q["q"].orEmpty())) }.map { mapOf("score" to 1, "show" to show(it)) }
            path == listOf("search", "people") -> people.filter { fold(it).contains(fold(q["q"].orEmpty())) }
                .map { mapOf("person" to mapOf("id" to people.indexOf(it) + 1, "name" to it)) }
            path.size == 3 && path[0] == "people" && path[2] == "castcredits" -> people.getOrNull((path[1].toIntOrNull() ?: 0) - 1)?.let { person ->
                shows.filter { person in it.cast }.map { mapOf("_embedded" to mapOf("show" to show(it))) }
            }
            // With no date given, every airing of every show is returned, where TVmaze gives the
            // current day's schedule.
            path.firstOrNull() == "schedule" -> shows.flatMap { s ->
                s.airings.filter { q["date"] == null || it.airdate == q["date"] }.map {
                    mapOf("id" to it.id, "season" to it.season, "number" to it.number, "airdate" to it.airdate, "airtime" to it.airtime,
                        "airstamp" to "${it.airdate}T${it.airtime}:00+00:00", "summary" to "", "url" to "https://www.tvmaze.com/episodes/${it.id}",
                        "_embedded" to mapOf("show" to show(s)))
                }
            }
            else -> null
        }
        if (answer == null) send(exchange, 404, ByteArray(0)) else json(exchange, answer)
    }

    private fun show(s: Show) = mapOf(
        "id" to s.id, "name" to s.name, "premiered" to s.premiered, "type" to s.type, "genres" to s.genres, "language" to s.language,
        "weight" to 50, "url" to "https://www.tvmaze.com/shows/${s.id}", "summary" to "", "externals" to mapOf("imdb" to s.imdb, "thetvdb" to s.thetvdb),
    )

    private fun fold(text: String) = Normalizer.normalize(text, Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").lowercase()
}
