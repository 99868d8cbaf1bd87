/*
 * Defines the preference values as an immutable data class with defaults and exposes a Preferences
 * DataStore on any Context for persisting them.
 */
package com.teltalia.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Any field left out at construction takes the default shown, so Settings() alone yields a full
 * default profile; copy() changes single fields.
 */
data class Settings(
    val profile: String = "main",
    val groupQualities: Boolean = true,
    val autoplay: Boolean = true,
    val preview: Boolean = true,
    val syncHours: Int = 24,
    val accent: String = "champagne",
    val textScale: Float = 1.0f,
    val language: String = "fr",
    val audioLanguage: String = "fr",
    val subtitleLanguage: String = "",
    val newest: Boolean = true,
    val nextEpisodeLeadSeconds: Int = 0,
    val playbackSpeed: Float = 1.0f,
    val subtitleScale: Float = 1.0f,
    val downloadWifiOnly: Boolean = false,
    val videoQuotaGiB: Float = 0.0f,
    val cleanupDays: Int = 0,
    val liveBufferMinutes: Int = 30,
    val homeOrder: String = "",
    val homeHidden: String = ""
)

/**
 * The preferencesDataStore delegate is top-level so each process shares one DataStore for the
 * "kbe_settings" file; it is internal, so only this module can reach it.
 */
internal val Context.preferences: DataStore<Preferences> by preferencesDataStore(name = "kbe_settings")
