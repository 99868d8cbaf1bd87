package com.teltalia.domain

val PROFILE_THEME_IDS = setOf(
    "cinema",
    "lagoon",
    "aurora",
    "gallery",
    "forest",
    "midnight",
    "sunset",
    "velvet",
    "glacier",
    "titanium"
)

/**
 * A null theme is valid, so a profile may have no theme.
 */
fun validProfileTheme(id: String?): Boolean = id == null || id in PROFILE_THEME_IDS

/**
 * Returns the active non-demo sources, or the active demo sources when no
 * active non-demo source exists.
 */
fun preferredActiveSources(sources: List<Source>): List<Source> {
    val active = sources.filter { it.active }
    val remote = active.filter { it.kind != SourceKind.DEMO }
    // The result is empty when no source is active.
    return remote.ifEmpty { active.filter { it.kind == SourceKind.DEMO } }
}
