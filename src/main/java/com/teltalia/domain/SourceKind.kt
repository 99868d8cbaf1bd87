/*
 * Lists the four values a Source's kind field can take.
 */
package com.teltalia.domain

enum class SourceKind { DEMO, M3U, XTREAM, JELLYFIN }
