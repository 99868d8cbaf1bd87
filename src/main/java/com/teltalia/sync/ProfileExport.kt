package com.teltalia.sync

import com.teltalia.data.PersonalRow
import com.teltalia.domain.PersonalGroup
import com.teltalia.domain.PlaybackState
import com.teltalia.domain.SeriesFollow

/**
 * Field order matters: export builds this by position, so reordering parameters changes which
 * value lands in which field.
 */
data class ProfileExport(
    val id: String,
    val name: String,
    val child: Boolean,
    val states: List<PlaybackState>,
    val groups: List<PersonalGroup>,
    val hidden: List<String>,
    val avatar: String? = null,
    val themeId: String? = null,
    // Suivis de séries et saisons entamées. Optionnels pour qu'une
    // sauvegarde qui ne les contient pas se relise.
    val follows: List<SeriesFollow>? = null,
    val seasonReads: List<String>? = null,
    // Lignes personnelles du profil. Optionnelles elles aussi.
    val personal: List<PersonalRow>? = null,
)
