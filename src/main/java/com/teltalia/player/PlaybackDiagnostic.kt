/*
 * Builds a French plain-text playback report from a JSON object of measures, one line per field
 * joined with newlines, and stamps it with the given version and the current instant.
 */
package com.teltalia.player

import java.time.Instant
import org.json.JSONObject

/**
 * A missing or non-numeric key reads as 0.0. NaN or infinity gives 0, and other values are clamped
 * to 0..1e12 and then truncated, so -5 gives 0 and 3.7 gives 3.
 */
private fun JSONObject.diagnosticReportNumber(key: String): Long {
  val value = optDouble(key, 0.0)
  return if (value.isFinite()) value.coerceIn(0.0, 1_000_000_000_000.0).toLong() else 0L
}

/**
 * Builds a plain-text playback diagnostic from the given measures; the codec
 * is kept only when it passes the allow-list pattern.
 */
fun diagnosticReport(input: JSONObject, version: String): String {
  // Strings longer than 120 characters are rejected before the pattern is tried, and any rejection
  // shows Indisponible.
  val codec = input.optString("codec", "")
    .takeIf { it.length <= 120 && it.matches(Regex("")) }
    ?: "Indisponible"
  return listOf(
    "KBE Stream — diagnostic de lecture",
    "Version : $version",
    "Date : ${Instant.now()}",
    "Résolution : ${input.diagnosticReportNumber("width")}${input.diagnosticReportNumber("height")}",
    "Codec : $codec",
    "Débit reçu estimé : ${input.diagnosticReportNumber("bitrate")} bit/s",
    "Réserve de lecture : ${input.diagnosticReportNumber("bufferAheadMs")}",
    "Interruptions : ${input.diagnosticReportNumber("interruptions")}",
    "Décalage du direct : ${input.diagnosticReportNumber("delayMs")}",
    "Aucune adresse de source, aucun identifiant ni titre privé ne sont inclus.",
  ).joinToString("\n")
}
