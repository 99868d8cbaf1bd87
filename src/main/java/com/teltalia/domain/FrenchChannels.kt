/*
 * Recognises French TV channels in live stream titles or tvg ids and gives sort ranks for them.
 * The catalogue is the one source from which byKey, ranks and the alias lookup are built. These
 * are built in declaration order when the object is first used. match(title, tvgId) rejects titles
 * that look foreign-language, then findChannel strips numbering, prefixes and quality tags until
 * an alias hits. match(Media) prefers a stored frenchKey, and order and variantOrder turn channels
 * and their quality variants into sort keys.
 */
package com.teltalia.domain

object FrenchChannels {
    const val GROUP = "builtin:french-channels"

    /**
     * The display name is always the first alias. distinct compares raw strings, so spellings that
     * only compact alike are both kept.
     */
    private fun channel(number: Int?, key: String, name: String, vararg aliases: String) =
        FrenchChannel(key, name, number, (listOf(name) + aliases).distinct())

    val catalogue = listOf(
        channel(1, "tf1", "TF1"),
        channel(2, "france2", "France 2", "F2", "FR2", "TF2"),
        channel(3, "france3", "France 3", "F3", "FR3"),
        channel(4, "france4", "France 4", "F4", "FR4"),
        channel(5, "france5", "France 5", "F5", "FR5"),
        channel(6, "m6", "M6"),
        channel(7, "arte", "Arte", "Arte France"),
        channel(8, "lcp", "LCP / Public Sénat", "LCP", "LCP AN", "LCP Assemblée Nationale", "La Chaîne Parlementaire", "Public Sénat"),
        channel(9, "w9", "W9"),
        channel(10, "tmc", "TMC"),
        channel(11, "tfx", "TFX"),
        channel(12, "gulli", "Gulli"),
        channel(13, "bfmtv", "BFMTV", "BFM TV"),
        channel(14, "cnews", "CNEWS"),
        channel(15, "lci", "LCI"),
        channel(16, "franceinfo", "Franceinfo", "France Info", "France Info TV"),
        channel(17, "cstar", "CSTAR", "C Star"),
        channel(18, "t18", "T18"),
        channel(19, "novo19", "NOVO19", "NOVO 19"),
        channel(20, "tf1seriesfilms", "TF1 Séries Films", "TF1 Séries et Films", "HD1"),
        channel(21, "lequipe", "L’Équipe", "L Equipe 21", "L Equipe TV", "Equipe 21", "La Chaîne L Equipe"),
        channel(22, "6ter", "6ter"),
        channel(23, "rmcstory", "RMC Story"),
        channel(24, "rmcdecouverte", "RMC Découverte"),
        channel(25, "rmclife", "RMC Life", "Chérie 25"),
        channel(26, "parispremiere", "Paris Première"),
        channel(null, "france24", "France 24", "France 24 Français"),
        channel(null, "tv5monde", "TV5MONDE", "TV5 Monde Europe", "TV5 Monde France Belgique Suisse"),
        channel(null, "canalplus", "Canal+", "Canal Plus"),
        channel(null, "canalcinema", "Canal+ Cinéma", "Canal Plus Cinema"),
        channel(null, "canalsport", "Canal+ Sport", "Canal Plus Sport"),
        channel(null, "canalseries", "Canal+ Séries", "Canal Plus Series"),
        channel(null, "rtl9", "RTL9"),
        channel(null, "teva", "Téva"),
        channel(null, "tvbreizh", "TV Breizh"),
        channel(null, "13rue", "13ème Rue", "13 Rue", "13eme Rue"),
        channel(null, "syfy", "Syfy"),
        channel(null, "serieclub", "Série Club"),
        channel(null, "histoire", "Histoire TV"),
        channel(null, "ushuaia", "Ushuaïa TV"),
        channel(null, "planete", "Planète+", "Planète Plus"),
        channel(null, "eurosport1", "Eurosport 1"),
        channel(null, "eurosport2", "Eurosport 2"),
        channel(null, "beinsport1", "beIN Sports 1", "Bein Sport 1"),
        channel(null, "beinsport2", "beIN Sports 2", "Bein Sport 2"),
        channel(null, "beinsport3", "beIN Sports 3", "Bein Sport 3")
    )

    private val byKey = catalogue.associateBy { it.key }
    /**
     * Position in catalogue, so tf1 ranks 0 and france2 ranks 1. orderKey gives Int.MAX_VALUE to
     * unknown keys, which puts them last.
     */
    private val ranks = catalogue.mapIndexed { index, it -> it.key to index }.toMap()

    fun orderKey(key: String): Int {
        return ranks[key] ?: Int.MAX_VALUE
    }

    /**
     * The plus sign is spelled out before stripping, so Canal+ does not compact to the same key as
     * Canal.
     */
    private fun compact(value: String): String =
        normalize(value).replace("+", " plus ").replace(Regex("[^a-z0-9]+"), "")

    /**
     * If two aliases compact to the same string, toMap keeps the later catalogue entry.
     */
    private val lookup = catalogue.flatMap { item ->
        item.aliases.map { compact(it) to item }
    }.toMap()

    /**
     * Region names are compacted, so they can be compared directly with the remainder of a
     * compacted key.
     */
    private val regions = listOf(
        "national", "ile de france", "paris ile de france", "alsace", "aquitaine", "auvergne",
        "basse normandie", "bourgogne", "bretagne", "centre", "centre val de loire",
        "champagne ardenne", "corse", "cote azur", "franche comte", "haute normandie",
        "languedoc roussillon", "limousin", "lorraine", "midi pyrenees", "nord pas de calais",
        "normandie", "nouvelle aquitaine", "pays de la loire", "picardie", "poitou charentes",
        "provence alpes", "rhone alpes", "alpes", "occitanie"
    ).map(::compact).toSet()

    /**
     * Flags whole language words, a leading language code followed by a separator such as "uk:" or
     * "en |", or a trailing code optionally followed by a quality tag, as in "... en hd".
     */
    private val foreign = Regex(
        "(?:\\b(?:english|anglais|german|allemand|arabic|arabe)\\b|^(?:uk|eng|en|de|deu|es|spa|ar)(?:[|: _-])|\\b(?:uk|eng|en|de|deu|es|spa|ar)(?:\\s+(?:hd|fhd|sd|4k))?\\s*$)"
    )

    fun match(title: String, tvgId: String = ""): FrenchChannel? {
        // A foreign-looking title rejects the item even when its tvgId would match.
        if (foreign.containsMatchIn(normalize(title))) return null
        // tvgId is tried only when the title finds nothing and the id is not blank.
        return findChannel(title) ?: if (tvgId.isBlank()) null else findChannel(tvgId)
    }

    private fun findChannel(value: String): FrenchChannel? {
        // Runs of other characters collapse to one space, so "fr | france 2 hd" becomes "fr france
        // 2 hd".
        var clean = normalize(value).replace("+", " plus ").replace(Regex("[^a-z0-9]+"), " ").trim()
        // A name that itself starts with a number, e.g. "13 rue", is matched before that number
        // could be dropped.
        lookup[compact(clean)]?.let { return it }
        clean = clean.replace(Regex("^\\d{1,3}\\s+"), "")
        // Stacked prefixes such as "fr vip " are all removed. "france" survives because each
        // prefix needs whitespace after it.
        clean = clean.replace(Regex("^(?:(?:fr|fra|french|francais|tnt|vip|premium)\\s+)+"), "")
        // Strip trailing quality/language tags until nothing more is removed
        while (true) {
            // Each pass removes one trailing tag, so "france 3 hd backup" takes two passes. No
            // space is required before a tag, so "m6hd" becomes "m6". The loop ends because every
            // continuing pass shortens the string.
            val cleaned = clean.replace(Regex("\\s*(?:fhd|uhd|hd|sd|4k|8k|1080p|720p|2160p|hevc|h265|h264|backup|secours|vf|fr)\\s*$"), "").trim()
            if (cleaned == clean) break
            clean = cleaned
        }
        val key = compact(clean)
        lookup[key]?.let { return it }
        // Regional France 3 variants map to the national channel
        for (base in listOf("france3", "fr3", "f3")) {
            if (key.startsWith(base) && key.removePrefix(base) in regions) {
                return catalogue.first { it.key == "france3" }
            }
        }
        return null
    }

    /**
     * Non-live media never match. A null or unknown frenchKey falls back to matching by title and
     * tvgId.
     */
    fun match(m: Media): FrenchChannel? =
        if (m.kind != MediaKind.LIVE) null
        else byKey[m.frenchKey] ?: match(m.title, m.tvgId)

    fun order(m: Media): Int {
        val frenchKey = m.frenchKey
        return when {
            // A set frenchKey is ranked directly, without any live check or fallback matching, and
            // an unknown key ranks last.
            frenchKey != null -> orderKey(frenchKey)
            else -> match(m)?.let { orderKey(it.key) } ?: Int.MAX_VALUE
        }
    }

    private val fullHd = Regex("(?i)(fhd|1080)")
    private val ultraHd = Regex("(?i)(uhd|4k|2160)")
    private val hd = Regex("(?i)hd|720")

    /**
     * Full HD sorts first, then HD, then UHD, then others, matched on the raw title. ultraHd must
     * be tested before hd because "uhd" contains "hd". A title with both "4k" and "fhd" gets 0.
     */
    fun variantOrder(m: Media): Int = when {
        fullHd.containsMatchIn(m.title) -> 0
        ultraHd.containsMatchIn(m.title) -> 2
        hd.containsMatchIn(m.title) -> 1
        else -> 3
    }
}
