/*
 * Turns M3U playlist text into a Playlist by reading lines in order and carrying state from one
 * line to the next. The #EXTM3U header sets the EPG URL and the catch-up defaults. #EXTINF,
 * #EXTGRP and #EXTVLCOPT lines fill in the pending title, attributes, group, duration and headers.
 * The next accepted URL line uses that pending state and then clears it. Any #EXT-X- line ends
 * parsing with an empty playlist flagged as hls.
 */
package com.teltalia.domain

import java.io.BufferedReader
import java.io.Reader
import java.net.URI
import java.net.URLDecoder

object M3uParser {
    /**
     * Matches key=value pairs whose value is double-quoted, single-quoted, or bare up to
     * whitespace or a comma.
     */
    private val attr = Regex("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s,]+))")

    /**
     * Keys are lowercased and a repeated key keeps its last value, so tvg-ID="a" tvg-id='b' gives
     * tvg-id to b.
     */
    fun attributes(text: String): Map<String, String> = attr.findAll(text).associate {
        it.groupValues[1].lowercase() to (it.groups[2]?.value ?: it.groups[3]?.value ?: it.groupValues[4])
    }

    fun parse(reader: Reader, sourceId: String, baseUrl: String = ""): Playlist {
        val medias = LinkedHashMap<String, Media>()
        var pendingInfo = emptyMap<String, String>(); var pendingName = ""; var group = ""; var duration = -1.0
        var epg = ""; var fallbackCatchup = ""; var fallbackDays = 0
        var requestHeaders = LinkedHashMap<String, String>()
        // The use block closes the reader on every exit, including the early hls return.
        val buffered = reader as? BufferedReader ?: BufferedReader(reader, 8192)
        buffered.use { rd ->
            rd.lineSequence().forEach { raw ->
            val line = raw.trim().removePrefix("\uFEFF")
            when {
                // This check is case-sensitive, unlike the others, and it drops any media already
                // parsed.
                line.startsWith("#EXT-X-") -> return Playlist(emptyList(), hls = true)
                line.startsWith("#EXTM3U", true) -> {
                    val attrs = attributes(line)
                    // x-tvg-url wins over url-tvg, and an empty string means there is no EPG.
                    epg = attrs["x-tvg-url"] ?: attrs["url-tvg"].orEmpty()
                    fallbackCatchup = attrs["catchup-source"].orEmpty()
                    fallbackDays = attrs["catchup-days"]?.toIntOrNull() ?: 0
                }
                line.startsWith("#EXTINF:", true) -> {
                    val attrs = attributes(line); pendingInfo = attrs
                    // "#EXTINF:125.5,Title" gives 125.5, while "#EXTINF:-1 tvg-id=x,Title" or text
                    // that does not parse gives -1.0.
                    duration = line.substringAfter(':').substringBefore(' ').substringBefore(',').toDoubleOrNull() ?: -1.0
                    // The first comma outside quoted attribute values separates the attributes from the title
                    var quoted = false; var quote = ' '; var comma = -1
                    // Only the quote character that opened a value can close it, so an apostrophe
                    // inside double quotes leaves the state unchanged.
                    line.forEachIndexed { index, c -> if ((c == '"' || c == '\'') && (!quoted || c == quote)) { quoted = !quoted; quote = c }; if (c == ',' && !quoted && comma < 0) comma = index }
                    pendingName = if (comma >= 0) line.substring(comma + 1).trim() else attrs["tvg-name"].orEmpty()
                    // Headers reset here, so #EXTVLCOPT lines placed before #EXTINF are lost.
                    group = attrs["group-title"].orEmpty(); requestHeaders = LinkedHashMap()
                }
                line.startsWith("#EXTGRP:", true) -> group = line.substringAfter(':').trim()
                line.startsWith("#EXTVLCOPT:", true) -> {
                    val key = line.substringAfter(':').substringBefore('=').lowercase()
                    val value = line.substringAfter('=', "")
                    if (key == "http-user-agent") requestHeaders["User-Agent"] = value
                    if (key == "http-referrer" || key == "http-referer") requestHeaders["Referer"] = value
                }
                line.isEmpty() || line.startsWith('#') -> Unit
                else -> {
                    // Text after the first '|' holds options separated by '&'.
                    val parts = line.split('|', limit = 2)
                    val url = resolve(baseUrl, parts[0])
                    // A URL with any other scheme is skipped and clears only the title; the other
                    // pending state carries over to the next URL.
                    if (url.startsWith("http://", true) || url.startsWith("https://", true) || url.startsWith("content://")) {
                        if (parts.size > 1) parts[1].split('&').forEach { option ->
                            val key = option.substringBefore('=')
                            // The key keeps the case used in the URL, so "referer" and "Referer"
                            // can both end up present.
                            if (key.equals("User-Agent", true) || key.equals("Referer", true)) requestHeaders[key] = option.substringAfter('=', "").let { runCatching { URLDecoder.decode(it, "UTF-8") }.getOrDefault(it) }
                        }
                        val title = pendingName.ifBlank { pendingInfo["tvg-name"] ?: "Flux ${medias.size + 1}" }
                        // A repeated URL gives the same id, so the later entry replaces the
                        // earlier one but keeps its first position.
                        val id = stableId(sourceId, url)
                        // A positive duration makes the entry a movie, so 125.5 becomes MOVIE with
                        // durationMs 125500, and -1 becomes LIVE with 0.
                        medias[id] = Media(
                            id = id, sourceId = sourceId, remoteId = id,
                            kind = if (duration > 0.0) MediaKind.MOVIE else MediaKind.LIVE,
                            title = title, url = url, poster = resolve(baseUrl, pendingInfo["tvg-logo"].orEmpty()),
                            category = group.ifBlank { "Autres" }, durationMs = (duration.coerceAtLeast(0.0) * 1000).toLong(),
                            tvgId = pendingInfo["tvg-id"].orEmpty(), adult = isAdult(title, group),
                            catchupDays = pendingInfo["catchup-days"]?.toIntOrNull() ?: fallbackDays,
                            catchupTemplate = pendingInfo["catchup-source"] ?: fallbackCatchup,
                            headers = requestHeaders.toMap()
                        )
                        pendingInfo = emptyMap(); pendingName = ""; group = ""; duration = -1.0; requestHeaders = LinkedHashMap()
                    } else { pendingName = "" }
                }
            }
            }
            }
            return Playlist(medias.values.toList(), resolve(baseUrl, epg))
    }

    /**
     * A blank path gives an empty string, and a URI error returns the path unchanged.
     */
    fun resolve(base: String, path: String): String = if (path.isBlank()) "" else
        runCatching { if (base.isBlank()) path else URI(base).resolve(path).toString() }.getOrDefault(path)
}
