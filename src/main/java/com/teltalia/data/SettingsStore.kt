/*
 * Stores each profile's settings in a Preferences DataStore. Most keys are built as namespace +
 * profile + "_" + name, while the selected profile and the sync hours are shared by all profiles
 * in the namespace. The flow re-reads the selected profile's values whenever the preferences
 * change, and read fills in defaults and clamps ranges. Three methods write settings: save writes
 * the whole Settings and then calls onSave, playerPreferences writes only the player fields it is
 * given and calls onSave with a fresh read, and applyCloud copies the JSON fields that pass
 * validation and calls no callback.
 */
package com.teltalia.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey as booleanKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey as floatKey
import androidx.datastore.preferences.core.intPreferencesKey as intKey
import androidx.datastore.preferences.core.stringPreferencesKey as stringKey
import com.google.gson.JsonObject
import com.teltalia.domain.homeHidden
import com.teltalia.domain.homeOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The namespace is put in front of every key, so stores with different namespaces never share an
 * entry in the same preferences file.
 */
class SettingsStore(
    private val context: Context,
    val namespace: String = "",
    private val onSave: ((Settings) -> Unit)? = null,
) {
    // Settings of the currently selected profile.
    val flow: Flow<Settings> = context.preferences.data.map { prefs ->
        read(prefs, prefs[stringKey(namespace + PROFILE_KEY)] ?: DEFAULT_PROFILE)
    }

    // Per-profile preference key.
    private fun k(profile: String, name: String) = namespace + profile + "_" + name

    /**
     * Reads a single snapshot through first() instead of observing changes, so the result reflects
     * only the writes that finished before the call.
     */
    suspend fun forProfile(profile: String): Settings = read(context.preferences.data.first(), profile)

    /**
     * Missing keys fall back to the defaults shown, and ranged values are clamped again on read,
     * so an out-of-range stored value is still returned in range. For example, a stored speed of
     * 3.0 comes back as 2.0, and a stored lead of 45 is not in NEXT_EPISODE_LEADS, so it comes
     * back as 0.
     */
    private fun read(prefs: Preferences, profile: String): Settings =
        Settings(
            profile = profile,
            groupQualities = prefs[booleanKey(k(profile, "group"))] ?: true,
            autoplay = prefs[booleanKey(k(profile, "autoplay"))] ?: true,
            preview = prefs[booleanKey(k(profile, "preview"))] ?: true,
            syncHours = prefs[intKey(namespace + "hours")] ?: 24,
            accent = prefs[stringKey(k(profile, "accent"))] ?: "champagne",
            textScale = prefs[floatKey(k(profile, "scale"))] ?: 1f,
            language = prefs[stringKey(k(profile, "lang"))] ?: "fr",
            audioLanguage = prefs[stringKey(k(profile, "audio"))] ?: "fr",
            subtitleLanguage = prefs[stringKey(k(profile, "subs"))] ?: "",
            newest = prefs[booleanKey(k(profile, "newest"))] ?: true,
            nextEpisodeLeadSeconds = (prefs[intKey(k(profile, "next_lead"))] ?: 0)
                .takeIf { it in NEXT_EPISODE_LEADS } ?: 0,
            playbackSpeed = (prefs[floatKey(k(profile, "speed"))] ?: 1f).coerceIn(0.5f, 2f),
            subtitleScale = (prefs[floatKey(k(profile, "subtitle_scale"))] ?: 1f).coerceIn(0.75f, 2f),
            downloadWifiOnly = prefs[booleanKey(k(profile, "wifi_only"))] ?: false,
            videoQuotaGiB = (prefs[floatKey(k(profile, "video_quota"))] ?: 0f).coerceIn(0f, 2048f),
            cleanupDays = (prefs[intKey(k(profile, "cleanup_days"))] ?: 0).coerceIn(0, 365),
            liveBufferMinutes = (prefs[intKey(k(profile, "live_buffer"))] ?: 30).coerceIn(0, 30),
            homeOrder = prefs[stringKey(k(profile, "home_order"))].orEmpty(),
            homeHidden = prefs[stringKey(k(profile, "home_hidden"))].orEmpty(),
        )

    /**
     * Returns an empty string when nothing has been remembered for this profile.
     */
    suspend fun lastFeatured(profile: String): String =
        context.preferences.data.first()[stringKey(namespace + "last_featured_" + profile)] ?: ""

    /**
     * The key is built without k, so it reads as namespace + "last_featured_" + profile, and it
     * stays separate from the profile's settings keys.
     */
    suspend fun rememberFeatured(profile: String, id: String) {
        context.preferences.edit { it[stringKey(namespace + "last_featured_" + profile)] = id }
    }

    /**
     * Changing this key makes flow emit settings for the new profile on its next emission.
     */
    suspend fun selectProfile(profile: String) {
        context.preferences.edit { it[stringKey(namespace + PROFILE_KEY)] = profile }
    }

    /**
     * All fields are written in one edit transaction. onSave runs only after that edit returns,
     * and it receives the settings that were passed in, not a re-read.
     */
    suspend fun save(settings: Settings) {
        context.preferences.edit { prefs ->
            prefs[floatKey(k(settings.profile, "speed"))] = settings.playbackSpeed.coerceIn(0.5f, 2f)
            prefs[floatKey(k(settings.profile, "subtitle_scale"))] = settings.subtitleScale.coerceIn(0.75f, 2f)
            prefs[booleanKey(k(settings.profile, "wifi_only"))] = settings.downloadWifiOnly
            prefs[floatKey(k(settings.profile, "video_quota"))] = settings.videoQuotaGiB.coerceIn(0f, 2048f)
            prefs[intKey(k(settings.profile, "cleanup_days"))] = settings.cleanupDays.coerceIn(0, 365)
            prefs[intKey(k(settings.profile, "live_buffer"))] = settings.liveBufferMinutes.coerceIn(0, 30)
            // The home layout strings are normalized through homeOrder and homeHidden before
            // joining with commas, which matches what applyCloud stores.
            prefs[stringKey(k(settings.profile, "home_order"))] = homeOrder(settings.homeOrder).joinToString(",") { it.id }
            prefs[stringKey(k(settings.profile, "home_hidden"))] = homeHidden(settings.homeHidden).joinToString(",")
            prefs[booleanKey(k(settings.profile, "group"))] = settings.groupQualities
            prefs[booleanKey(k(settings.profile, "autoplay"))] = settings.autoplay
            prefs[booleanKey(k(settings.profile, "preview"))] = settings.preview
            // Sync hours has no profile in its key, so saving from any profile changes the value
            // for every profile.
            prefs[intKey(namespace + "hours")] = settings.syncHours
            prefs[stringKey(k(settings.profile, "accent"))] = settings.accent
            prefs[floatKey(k(settings.profile, "scale"))] = settings.textScale
            prefs[stringKey(k(settings.profile, "lang"))] = settings.language
            prefs[stringKey(k(settings.profile, "audio"))] = settings.audioLanguage
            prefs[stringKey(k(settings.profile, "subs"))] = settings.subtitleLanguage
            prefs[booleanKey(k(settings.profile, "newest"))] = settings.newest
            // Any lead that is not an allowed value is stored as 0. For example, 45 is stored as
            // 0.
            val lead = settings.nextEpisodeLeadSeconds.takeIf { it in NEXT_EPISODE_LEADS } ?: 0
            prefs[intKey(k(settings.profile, "next_lead"))] = lead
        }
        // onSave runs on the IO dispatcher, and nothing runs when no callback was given.
        withContext(Dispatchers.IO) { onSave?.invoke(settings) }
    }
    /**
     * Only the non-null arguments are written. Language codes are cut to 10 characters, and
     * non-finite speed or scale values are ignored instead of clamped.
     */
    suspend fun playerPreferences(
        profile: String,
        audio: String? = null,
        subs: String? = null,
        speed: Float? = null,
        scale: Float? = null,
    ) {
        context.preferences.edit { prefs ->
            audio?.let { prefs[stringKey(k(profile, "audio"))] = it.take(10) }
            subs?.let { prefs[stringKey(k(profile, "subs"))] = it.take(10) }
            speed?.takeIf { it.isFinite() }?.let {
                prefs[floatKey(k(profile, "speed"))] = it.coerceIn(0.5f, 2f)
            }
            scale?.takeIf { it.isFinite() }?.let {
                prefs[floatKey(k(profile, "subtitle_scale"))] = it.coerceIn(0.75f, 2f)
            }
        }
        // This edit changes only some fields, so onSave receives the profile's full settings
        // re-read after the edit.
        withContext(Dispatchers.IO) { onSave?.invoke(forProfile(profile)) }
    }
    /**
     * A remote field is copied only when it is present and is a JSON primitive of the expected
     * kind. Absent or mistyped fields leave the stored value unchanged. Unlike playerPreferences,
     * strings that are too long are dropped rather than cut.
     */
    suspend fun applyCloud(profile: String, value: JsonObject) {
        context.preferences.edit { prefs ->
            listOf("playbackSpeed" to "speed", "subtitleScale" to "subtitle_scale").forEach { (remote, local) ->
                value.get(remote)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asFloat?.takeIf { it.isFinite() }?.let {
                    // Speed is clamped to 0.5–2 and subtitle scale to 0.75–2, the same ranges that
                    // read and save use.
                    prefs[floatKey(k(profile, local))] = if (local == "speed") it.coerceIn(0.5f, 2f) else it.coerceIn(0.75f, 2f)
                }
            }
            listOf("groupQualities" to "group", "autoplay" to "autoplay", "preview" to "preview", "newest" to "newest").forEach { (remote, local) ->
                value.get(remote)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean?.let {
                    prefs[booleanKey(k(profile, local))] = it
                }
            }
            listOf("language" to "lang", "audioLanguage" to "audio", "subtitleLanguage" to "subs").forEach { (remote, local) ->
                value.get(remote)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString?.takeIf { it.length <= 10 }?.let {
                    prefs[stringKey(k(profile, local))] = it
                }
            }
            listOf("homeOrder" to "home_order", "homeHidden" to "home_hidden").forEach { (remote, local) ->
                value.get(remote)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString?.takeIf { it.length <= 1000 }?.let {
                    // Home strings up to 1000 characters are normalized the same way save does
                    // before they are stored.
                    prefs[stringKey(k(profile, local))] = if (remote == "homeOrder") homeOrder(it).joinToString(",") { section -> section.id } else homeHidden(it).joinToString(",")
                }
            }
            value.get("textScale")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asFloat?.takeIf { it.isFinite() }?.let {
                // Cloud text scale is clamped to 0.85–1.3. For example, 2.0 is stored as 1.3,
                // while read and save apply no range to this field.
                prefs[floatKey(k(profile, "scale"))] = it.coerceIn(0.85f, 1.3f)
            }
            // The value is stored only when it is one of the allowed leads. Any other value leaves
            // the stored lead as it was.
            value.get("nextEpisodeLeadSeconds")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asInt?.takeIf { it in NEXT_EPISODE_LEADS }?.let {
                prefs[intKey(k(profile, "next_lead"))] = it
            }
        }
    }

    private companion object {
        const val PROFILE_KEY = "profile"
        /**
         * This profile is used by flow until selectProfile has stored a choice.
         */
        const val DEFAULT_PROFILE = "main"
        /**
         * The allowed next-episode lead times in seconds. Each reader and writer keeps the stored
         * value within this list.
         */
        val NEXT_EPISODE_LEADS = listOf(0, 30, 60, 90, 120)
    }
}
