/*
 * Turns trailer references typed by the user into video ids, and builds watch, search and embed
 * URLs, along with French messages for player error codes and HTTP status codes. videoId accepts
 * either a bare id or an http(s) URL whose lowercased host is in domains. It reads the id from the
 * path or from the watch query, then checks it again against idPattern. url and embedUrl accept
 * only ids that pass idPattern. navigationAllowed checks against the same domain set plus the
 * consent host, but allows https only.
 */
package com.teltalia.domain

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale

object YouTubeTrailer {
  /**
   * Sent URL-encoded as both origin and widget_referrer by embedUrl.
   */
  const val APP_ORIGIN = "https://com.teltalia"

  // Evaluated in the player page to report the state of its <video> element.
  const val PLAYBACK_PROBE =
    "(function(){var v=document.querySelector('video');" +
      "if(!v){return 'loading';}" +
      "if(v.error){return 'media-error';}" +
      "if(v.videoWidth>0&&v.readyState>=2){" +
      "if(v.ended){return 'ended';}" +
      "if(!v.paused&&v.currentTime>0){return 'playing';}" +
      "return 'ready';}" +
      "return 'loading';})()"

  /**
   * Every id returned by videoId, and every id accepted by url and embedUrl, must match this
   * pattern in full.
   */
  private val idPattern = Regex("")
  /**
   * Hosts are compared by exact set membership after lowercasing, so a subdomain that is not
   * listed is rejected.
   */
  private val domains = setOf(
    "youtube.com",
    "",
    "m.youtube.com",
    "music.youtube.com",
    "youtube-nocookie.com",
    "www.youtube-nocookie.com",
    "",
    "",
  )

  /**
   * Returns null for null input, for a rejected URL, or for any exception thrown while parsing,
   * which runCatching catches. Trimmed input that already matches idPattern is returned as is,
   * without URL parsing.
   */
  fun videoId(value: String?): String? {
    val raw = value?.trim() ?: return null
    if (idPattern.matches(raw)) return raw
    return runCatching {
      val uri = URI(raw)
      if (uri.scheme !in listOf("https", "http") || uri.userInfo != null) return null
      uri.host?.lowercase(Locale.ROOT)?.takeIf(domains::contains) ?: return null
      val segments = uri.path.orEmpty().trim(*charArrayOf()).split(*charArrayOf())
      val candidate = when {
        uri.host?.endsWith("") == true -> segments.firstOrNull()
        // Splits the raw query into key/value pairs and takes the first pair whose key matches.
        // Its value is URL-decoded as UTF-8 before validation.
        segments.firstOrNull() == "watch" -> uri.rawQuery.orEmpty().split(*charArrayOf())
          .mapNotNull { item -> item.split(*charArrayOf(), limit = 2).takeIf { it.first() == "" } }
          .firstOrNull()
          ?.getOrNull(1)
          ?.let { URLDecoder.decode(it, "UTF-8") }
        // For these prefixes the id is the second path segment, so /shorts/ID gives ID, and a bare
        // /embed gives null.
        segments.firstOrNull() in listOf("embed", "", "shorts", "live") -> segments.getOrNull(1)
        else -> null
      }
      // A candidate that fails the pattern after decoding yields null rather than an unchecked
      // string.
      candidate?.takeIf(idPattern::matches)
    }.getOrNull()
  }

  fun url(id: String): String {
    // Throws IllegalArgumentException for any id that does not match idPattern.
    require(idPattern.matches(id))
    return "https://www.youtube.com/watch?v=$id"
  }

  /**
   * Joins the title, year and a French trailer phrase with spaces, then form-encodes them, so each
   * space becomes +.
   */
  fun searchUrl(media: Media): String =
    "https://www.youtube.com/results?search_query=${
      URLEncoder.encode("${media.title} ${media.year} bande annonce officielle", "UTF-8")
    }"

  /**
   * Codes are compared as strings, and any code not listed falls through to the generic retry
   * message.
   */
  fun errorMessage(code: String): String = when (code) {
    "2" -> "Lien YouTube invalide. Choisissez une autre bande-annonce."
    "100" -> "Cette vidéo a été supprimée, est privée ou n’est plus disponible."
    "101", "150" -> "Le propriétaire de cette vidéo interdit sa lecture intégrée. Choisissez une autre bande-annonce."
    "153" -> "YouTube ne reconnaît pas l’identité de l’application sur cet appareil. Vérifiez que le composant Android System WebView est à jour."
    else -> "YouTube ne peut pas lire cette vidéo sur cet appareil ou ce réseau. Vous pouvez réessayer ou choisir un autre lien."
  }

  /**
   * A malformed URI makes URI() throw, and getOrDefault turns that into false. Plain http is
   * refused here even though videoId accepts it.
   */
  fun navigationAllowed(value: String): Boolean = runCatching {
    val uri = URI(value)
    uri.scheme == "https" && uri.userInfo == null &&
      (domains + setOf("consent.youtube.com")).contains(uri.host?.lowercase(Locale.ROOT))
  }.getOrDefault(false)

  fun embedUrl(id: String): String {
    require(idPattern.matches(id))
    val origin = URLEncoder.encode(APP_ORIGIN, "UTF-8")
    return "https://www.youtube.com/embed/$id?autoplay=1&playsinline=1&rel=0" +
      "&origin=$origin&widget_referrer=$origin"
  }

  /**
   * 404 and 410 share one message, and every other status gets the generic retry text.
   */
  fun httpErrorMessage(code: Int): String = when (code) {
    403 -> "YouTube refuse le chargement sur cet appareil ou ce réseau. La vidéo peut aussi être restreinte."
    404, 410 -> "Cette bande-annonce n’est plus disponible."
    429 -> "YouTube limite temporairement les requêtes. Réessayez un peu plus tard."
    else -> "Le lecteur YouTube n’est pas disponible pour le moment. Réessayez."
  }
}
