/*
 * Builds a fixed in-memory demo catalogue and programme guide for the source SOURCE. items returns
 * 5 movies, 1 series, its 3 episodes and 5 live channels, 14 entries in all. Each entry's ID comes
 * from stableId over the source and its remoteId, so repeated calls yield the same IDs. programmes
 * returns half-hour guide slots for the same 5 channels, matched to the live items through the
 * shared "demo.N" channel key.
 */
package com.teltalia.data

import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind
import com.teltalia.domain.Programme
import com.teltalia.domain.Source
import com.teltalia.domain.SourceKind
import com.teltalia.domain.stableId
import java.time.LocalDate
import java.time.ZoneId

/**
 * Offline catalogue of the demo source. Every playable item points at the same
 * local sample asset, while IDs remain deterministic.
 */
object DemoCatalogue {
    const val SOURCE = "kbe-demo-v1"
    val source = Source(SOURCE, "Studio KBE · Démonstration", SourceKind.DEMO)

    fun items(): List<Media> {
        // movies and artworks are parallel lists read by the same index, so they must stay the
        // same length or artworks[index] throws.
        val movies = listOf("Horizons", "Orbite silencieuse", "Atlas des lumières", "Matière", "Nocturne")
        val artworks = listOf("horizons", "orbite", "atlas", "matiere", "nocturne")
        val base = movies.mapIndexed { index, title ->
            // The "orbite" artwork is stored under the "orbit" key.
            val slug = artworks[index].takeIf { it != "orbite" } ?: "orbit"
            // added falls with the index (100, 99 … 96), so the first title counts as the most
            // recently added.
            Media(
                id = stableId(SOURCE, "movie:$index"), sourceId = SOURCE,
                remoteId = "movie:$index", kind = MediaKind.MOVIE, title = title,
                url = "asset-demo", poster = "demo:$slug",
                backdrop = "demo:$slug", category = if (index % 2 == 0) "Explorations" else "Créations",
                durationMs = 60_000L, year = "2026",
                description = "Une étude de lumière et de paysages imaginaires, créée pour KBE Stream. Catalogue fictif de démonstration : chaque titre lit le même film de test local de 60 secondes, avec son et compteur vidéo. Aucun abonnement, aucun accès réseau nécessaire.",
                cast = listOf("Collectif fictif KBE"), genres = listOf(if (index % 2 == 0) "Exploration visuelle" else "Création visuelle"),
                added = 100L - index,
            )
        }
        // The series has no url or duration of its own; the episodes below point to it through
        // parentId.
        val series = Media(
            id = stableId(SOURCE, "series:1"), sourceId = SOURCE, remoteId = "series:1",
            kind = MediaKind.SERIES, title = "Carnets d’Atlas", category = "Créations",
            description = "Série fictive de démonstration. Trois épisodes utilisent la vidéo locale pour vérifier la reprise individuelle et l’enchaînement.",
            year = "2026", poster = "demo:atlas", backdrop = "demo:atlas",
        )
        // Each episode gets season 1, its number 1 to 3, the remoteId "episode:N" and the series
        // category.
        val episodes = (1..3).map { episode ->
            Media(
                id = stableId(SOURCE, "episode:$episode"), sourceId = SOURCE,
                remoteId = "episode:$episode", kind = MediaKind.EPISODE,
                title = "Chapitre $episode · Les lumières", url = "asset-demo",
                poster = "demo:atlas", category = series.category,
                description = "Épisode de test local · 60 secondes", durationMs = 60_000L,
                parentId = series.id, season = 1, episode = episode,
            )
        }
        // tvgId "demo.N" matches the channel that programmes() gives its guide entries.
        val channels = (1..5).map { index ->
            Media(
                id = stableId(SOURCE, "live:$index"), sourceId = SOURCE, remoteId = "live:$index",
                kind = MediaKind.LIVE, title = listOf("Studio KBE", "Lumières", "Exploration", "Création", "La nuit")[index - 1],
                url = "asset-demo", poster = "demo:${listOf("horizons", "atlas", "matiere", "nocturne", "orbit")[index - 1]}",
                category = if (index < 4) "Studio en direct" else "Ambiances", tvgId = "demo.$index",
                description = "Chaîne de démonstration · vidéo locale en boucle, pas une diffusion réelle.",
            )
        }
        // The result is ordered as movies, series, episodes, then channels.
        return base + series + episodes + channels
    }

    fun programmes(): List<Programme> {
        // Local midnight in epoch milliseconds. It is also part of each programme ID, so the IDs
        // differ from one day to the next.
        val startOfDay = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val slot = 30 * 60_000L
        val categories = listOf("horizons", "atlas", "matiere", "nocturne")
        // Index -48..95 gives 144 slots per channel, 720 in all. Index -48 starts 24 hours before
        // midnight and index 95 ends 48 hours after it, covering yesterday, today and tomorrow.
        return (1..5).flatMap { channel ->
            (-48..95).map { index ->
                val start = startOfDay + index * slot
                // mod keeps the list index in 0..3 for negative slot indexes, where % would go
                // negative. For channel 1 and index -48, (-47).mod(4) is 1, which gives the title
                // "Le temps des images" and the image "demo:atlas".
                Programme(
                    id = stableId(SOURCE, "$channel:$index:$startOfDay"), sourceId = SOURCE,
                    channel = "demo.$channel", title = listOf("Horizons ouverts", "Le temps des images", "Dans l’atelier", "Voyage chromatique")[(channel + index).mod(4)],
                    start = start, end = start + slot,
                    description = "Guide fictif · démonstration locale. Les horaires ne correspondent à aucune diffusion réelle.",
                    image = "demo:${categories[(channel + index).mod(4)]}",
                )
            }
        }
    }
}
