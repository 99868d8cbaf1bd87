/*
 * Holds the app's fixed catalogue of ten colour themes and picks one by id. Each entry pairs an
 * id, a display name and a short French description with a nine-colour ThemePalette and a
 * VisualStyle. The gallery and glacier entries also pass a trailing true. resolve first tries an
 * exact id match and only then falls back to lagoon or cinema based on the older accent string, so
 * a stored id that matches always wins over the legacy accent.
 */
package com.teltalia.ui

import androidx.compose.ui.graphics.Color

/**
 * Lookups are linear scans over all, so a duplicate id would make firstOrNull return the earlier
 * entry. Example: resolve(null) matches nothing and, with the default "champagne", falls through
 * to cinema. resolve("retro", "turquoise") yields lagoon, and any accent other than exactly
 * "turquoise" yields cinema.
 */
object AppThemes {
    /**
     * The fallback in resolve uses first, which throws when no entry matches, so the lagoon and
     * cinema ids must stay in this list.
     */
    val all: List<AppTheme> = listOf(
        AppTheme(
            "cinema", "Cinéma", "Noir profond · champagne · lignes sobres",
            ThemePalette(Color(0xFF090D12), Color(0xFF121B25), Color(0xFF1B2733), Color(0xFFF1F0EA), Color(0xFF94A5B6), Color(0xFF283744), Color(0xFFDBC18E), Color(0xFF62D9C7), Color(0xFF090D12)),
            VisualStyle()
        ),
        AppTheme(
            "lagoon", "Lagon", "Bleu pétrole · turquoise · cartes douces",
            ThemePalette(Color(0xFF06191D), Color(0xFF0D2C34), Color(0xFF17434A), Color(0xFFEEFCFA), Color(0xFF9BBCBF), Color(0xFF2C535B), Color(0xFF57E3CA), Color(0xFF8ACFEB), Color(0xFF052326)),
            VisualStyle(18, 140, 18, 23)
        ),
        AppTheme(
            "aurora", "Aurore", "Violet nocturne · verre fumé · lumière rose",
            ThemePalette(Color(0xFF110D24), Color(0xFF261C3D), Color(0xFF382752), Color(0xFFF5EEFF), Color(0xFFB5A6CB), Color(0xFF514264), Color(0xFFCAAAFF), Color(0xFFFFA7CE), Color(0xFF231333)),
            VisualStyle(22, 136, 16, 23, true)
        ),
        AppTheme(
            "gallery", "Galerie", "Ivoire · cuivre · style clair et épuré",
            ThemePalette(Color(0xFFF5F2EC), Color.White, Color(0xFFECE5DB), Color(0xFF25262B), Color(0xFF626974), Color(0xFFD6CFC4), Color(0xFF875527), Color(0xFF14796B), Color.White),
            VisualStyle(4, 140, 20, 24), true
        ),
        AppTheme(
            "forest", "Émeraude", "Forêt · citron vert · courbes généreuses",
            ThemePalette(Color(0xFF091710), Color(0xFF152C21), Color(0xFF263F2D), Color(0xFFF0F5EB), Color(0xFFA7B9A5), Color(0xFF385341), Color(0xFFB9E384), Color(0xFF7CCCB7), Color(0xFF10220F)),
            VisualStyle(26, 144, 20, 24)
        ),
        AppTheme(
            "midnight", "Minuit", "Bleu électrique · noir encre · lignes nettes",
            ThemePalette(Color(0xFF070C19), Color(0xFF101C30), Color(0xFF1C2C46), Color(0xFFEEF3FF), Color(0xFFA0B0CE), Color(0xFF304361), Color(0xFF8BAEFF), Color(0xFF67DFE9), Color(0xFF0B1630)),
            VisualStyle(8, 136, 14, 23, false)
        ),
        AppTheme(
            "sunset", "Soleil", "Terracotta · pêche · courbes solaires",
            ThemePalette(Color(0xFF1C100F), Color(0xFF321D1A), Color(0xFF4A2D24), Color(0xFFFFF1E7), Color(0xFFD1B1A5), Color(0xFF68463C), Color(0xFFFFC29B), Color(0xFFEBAEA9), Color(0xFF32150A)),
            VisualStyle(20, 144, 18, 24, false)
        ),
        AppTheme(
            "velvet", "Velours", "Prune · or rosé · verre fumé",
            ThemePalette(Color(0xFF180D20), Color(0xFF2D1A35), Color(0xFF43284B), Color(0xFFFFF0FB), Color(0xFFCBB0D0), Color(0xFF624569), Color(0xFFE9B6D4), Color(0xFFE6CD91), Color(0xFF351630)),
            VisualStyle(28, 140, 20, 24, true)
        ),
        AppTheme(
            "glacier", "Glacier", "Brume claire · bleu cobalt · espace lumineux",
            ThemePalette(Color(0xFFEEF5FA), Color(0xFFFFFFFF), Color(0xFFDDEAF4), Color(0xFF172A40), Color(0xFF4C647C), Color(0xFFB6CBDB), Color(0xFF244FAA), Color(0xFF17656C), Color(0xFFFFFFFF)),
            VisualStyle(12, 140, 20, 24, false), true
        ),

        AppTheme(
            "titanium", "Titane", "Graphite · argent · design compact",
            ThemePalette(Color(0xFF111418), Color(0xFF1E252E), Color(0xFF303B48), Color(0xFFF1F5FA), Color(0xFFB1BDCB), Color(0xFF4D5D70), Color(0xFFB6C8E4), Color(0xFF87CFCE), Color(0xFF172334)),
            VisualStyle(5, 132, 12, 22, false)
        )
    )

    /** Falls back to a theme chosen from the legacy accent when [id] matches no theme. */
    fun resolve(id: String?, legacyAccent: String = "champagne"): AppTheme =
        all.firstOrNull { it.id == id }
            ?: all.first { it.id == if (legacyAccent == "turquoise") "lagoon" else "cinema" }
}
