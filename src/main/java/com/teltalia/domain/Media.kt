package com.teltalia.domain

/**
 * Equality and hashing cover every property, so two values with the same id differ once any
 * marker, timestamp or metadata field changes. Empty strings and zeros mark absent values, and
 * zero timestamps mean never checked. Null lists and identifiers mean unknown, which is distinct
 * from an empty list.
 */
data class Media(
    val id: String,
    val sourceId: String,
    val remoteId: String,
    val kind: MediaKind,
    val title: String,
    val url: String = "",
    val poster: String = "",
    val backdrop: String = "",
    val category: String = "Autres",
    val description: String = "",
    val year: String = "",
    val rating: String = "",
    val durationMs: Long = 0,
    val tvgId: String = "",
    val parentId: String = "",
    val season: Int = 0,
    val episode: Int = 0,
    val extension: String = "mp4",
    val added: Long = 0,
    val adult: Boolean = false,
    val catchupDays: Int = 0,
    val catchupTemplate: String = "",
    val headers: Map<String, String> = emptyMap(),
    val trailer: String = "",
    // Positions (ms) des crédits et du générique de début : 0 = aucune.
    val creditsStartMs: Long = 0,
    val introStartMs: Long = 0,
    val introEndMs: Long = 0,
    // Date (ms) à laquelle les marqueurs ont été recherchés : 0 = jamais.
    val markersCheckedAt: Long = 0,
    // Date (ms) à laquelle l'index des épisodes a été récupéré en entier : 0 = jamais.
    val episodeIndexCompleteAt: Long = 0,
    // Métadonnées enrichies : la distribution, les genres et les réalisateurs.
    val cast: List<String>? = null,
    val genres: List<String>? = null,
    val directors: List<String>? = null,
    // Date (ms) de la recherche des métadonnées : 0 = jamais.
    val metadataCheckedAt: Long = 0,
    // Clé du titre, titre d'origine et identifiants externes (IMDb, TVDB) : null = inconnus.
    val frenchKey: String? = null,
    val originalTitle: String? = null,
    val imdbId: String? = null,
    val tvdbId: String? = null,
    // Nom du titre tel que la source le présente : null = inconnu.
    val qualityTitle: String? = null
)
