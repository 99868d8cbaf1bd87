/*
 * Tests the text parsers. M3uParser is covered for playlists and for telling HLS streams apart.
 * XmlTvParser is covered for its window, time offsets, display names and rejection of a DOCTYPE.
 * parseTvmazeReleases is covered for show filtering, local dates and link checks. Each parser is
 * fed in-memory text through StringReader or a byte stream, so no network or files are involved.
 */
package com.teltalia.domain

import java.io.StringReader
import java.time.Instant
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.xml.sax.SAXException

/** M3U, XMLTV and TVmaze calendar parsing. */
class ParsersTest {
    @Test fun m3uReadsAttributesGroupsHeadersAndAdoptsTheGuide() {
        val text = """
            #EXTM3U url-tvg="guide.xml" catchup-days="3"
            #EXTINF:-1 tvg-id="tf1.fr" tvg-logo="logos/tf1.png" group-title="Nationales" catchup-source="?utc={utc}",TF1, HD
            #EXTVLCOPT:http-user-agent=Box/1
            http://cdn.example/live/tf1.ts
            #EXTINF:5400 tvg-name="Film A",
            #EXTGRP:Cinéma
            films/a.mp4|Referer=http%3A%2F%2Fref.example%2F
            #EXTINF:-1,Radio
            rtmp://cdn.example/radio
        """.trimIndent()
        // The third argument is the list's own URL; relative guide, logo and media paths are
        // resolved against its directory.
        val list = M3uParser.parse(StringReader(text), "s", "http://host.example/lists/main.m3u")
        // The guide address comes from url-tvg on the #EXTM3U header line.
        assertEquals("http://host.example/lists/guide.xml", list.epgUrl)
        // The title keeps everything after the attribute list's comma, commas included. An empty
        // title falls back to tvg-name. The rtmp entry is expected to be left out.
        assertEquals(listOf("TF1, HD", "Film A"), list.items.map { it.title })
        val (live, film) = list.items
        assertEquals(MediaKind.LIVE, live.kind)
        assertEquals("tf1.fr", live.tvgId)
        assertEquals("http://host.example/lists/logos/tf1.png", live.poster)
        assertEquals("Nationales", live.category)
        // catchup-days from the header line applies to the channel.
        assertEquals(3, live.catchupDays)
        assertEquals("?utc={utc}", live.catchupTemplate)
        // An #EXTVLCOPT http-user-agent line becomes a User-Agent header.
        assertEquals(mapOf("User-Agent" to "Box/1"), live.headers)
        assertEquals(MediaKind.MOVIE, film.kind)
        // An EXTINF duration of 5400 s becomes 5 400 000 ms, and this entry is read as a movie.
        assertEquals(5_400_000L, film.durationMs)
        // With no group-title, #EXTGRP supplies the category.
        assertEquals("Cinéma", film.category)
        assertEquals("http://host.example/lists/films/a.mp4", film.url)
        // Options after "|" become headers and are percent-decoded.
        assertEquals(mapOf("Referer" to "http://ref.example/"), film.headers)
        // A header option that is not percent-encoded is kept as written, and the list still imports.
        val plain = M3uParser.parse(StringReader("#EXTM3U\n#EXTINF:-1,Info\nhttp://cdn.example/info.ts|User-Agent=Box 100%"), "s")
        assertEquals(mapOf("User-Agent" to "Box 100%"), plain.items.single().headers)
    }

    @Test fun m3uWithHlsTagsIsAStreamNotAList() {
        // An #EXT-X-VERSION tag marks the text as an HLS stream, so no items are produced.
        val list = M3uParser.parse(StringReader("#EXTM3U\n#EXT-X-VERSION:3\n#EXTINF:10,\nseg1.ts"), "s")
        assertTrue(list.hls)
        assertTrue(list.items.isEmpty())
    }

    /**
     * 12:00 UTC, so the 13:00 +0100 programme below starts exactly now.
     */
    private val now = Instant.parse("2026-03-10T12:00:00Z").toEpochMilli()
    private val guide = """
        <?xml version="1.0" encoding="UTF-8"?>
        <tv>
          <channel id="tf1.fr"><display-name>TF1</display-name><display-name>TF1 HD</display-name></channel>
          <programme start="20260310130000 +0100" stop="20260310140000 +0100" channel="tf1.fr">
            <title>Journal</title><desc>Infos</desc><icon src="https://img.example/j.png"/></programme>
          <programme start="20260224110000 +0000" stop="20260224123000 +0000" channel="tf1.fr"><title>Edge</title></programme>
          <programme start="20260224100000 +0000" stop="20260224113000 +0000" channel="tf1.fr"><title>Old</title></programme>
          <programme start="20260324120000 +0000" stop="20260324130000 +0000" channel="tf1.fr"><title>Far</title></programme>
        </tv>
    """.trimIndent()

    @Test fun xmltvKeepsFourteenDaysEitherSideAndReadsOffsetsAndNames() {
        // The window is 14 days each side of now. Edge ends at 12:30 on 24 Feb, after the 12:00
        // cutoff, and is kept. Old ends at 11:30 and drops. Far starts exactly 14 days ahead and
        // drops too.
        val parsed = XmlTvParser.parseGuide(guide.byteInputStream(), "s", now)
        assertEquals(listOf("Journal", "Edge"), parsed.programmes.map { it.title })
        val journal = parsed.programmes[0]
        assertEquals(now, journal.start)
        assertEquals(now + 3_600_000, journal.end)
        assertEquals("Infos", journal.description)
        assertEquals("https://img.example/j.png", journal.image)
        // Channel ids map to their display names in document order.
        assertEquals(mapOf("tf1.fr" to listOf("TF1", "TF1 HD")), parsed.channels)
        // The plain parse also files each programme under the channel's display names.
        val aliased = XmlTvParser.parse(guide.byteInputStream(), "s", now).filter { it.title == "Journal" }
        // parse returns Journal once under the id and once under each display name.
        assertEquals(listOf("tf1.fr", "TF1", "TF1 HD"), aliased.map { it.channel })
    }

    @Test(expected = SAXException::class)
    fun xmltvRejectsDoctype() {
        // Any DOCTYPE must make parseGuide throw SAXException.
        XmlTvParser.parseGuide("<?xml version=\"1.0\"?><!DOCTYPE tv SYSTEM \"tv.dtd\"><tv/>".byteInputStream(), "s", now)
    }

    @Test fun tvmazeCalendarKeepsScriptedDatedEpisodesInTheLocalZone() {
        fun show(id: Int, name: String, type: String, image: String = "https://static.tvmaze.com/a.jpg") =
            """{"id":$id,"name":"$name","type":"$type","weight":50,"image":{"medium":"$image"}}"""
        val json = """[
          {"id":1,"airdate":"2026-03-10","airtime":"23:30","airstamp":"2026-03-10T23:30:00+00:00","season":2,"number":3,
           "url":"https://www.tvmaze.com/episodes/1","show":${show(10, "Drame", "Scripted")}},
          {"id":2,"airdate":"2026-03-10","airtime":"","airstamp":"","_embedded":{"show":${show(11, "Docs", "Documentary", "https://evil.example/x.jpg")}},"url":"https://evil.example/"},
          {"id":3,"airdate":"2026-03-10","show":${show(12, "Jeu", "Reality")}},
          {"id":4,"airdate":"2026-03-10","show":${show(13, "XXX Night", "Scripted")}},
          {"id":1,"airdate":"2026-03-12","show":${show(10, "Drame", "Scripted")}}
        ]"""
        // In this zone, the 23:30 UTC airstamp on 10 March falls at 00:30 on 11 March.
        val out = parseTvmazeReleases(StringReader(json), ZoneId.of("Europe/Paris"))
        // Entry 3 (Reality) is dropped. Entry 4 is Scripted but is still expected to be excluded
        // by its name. The repeated episode id 1 appears once. Entry 2 is read from _embedded.
        assertEquals(listOf("tvmaze:episode:1", "tvmaze:episode:2"), out.map { it.id })
        val (drama, docs) = out
        assertEquals("2026-03-11", drama.date)
        assertEquals("Saison 2 · épisode 3", drama.episode)
        assertEquals("https://static.tvmaze.com/a.jpg", drama.image)
        assertEquals("https://www.tvmaze.com/episodes/1", drama.url)
        assertEquals("tvmaze:show:11", docs.groupId)
        // With an empty airstamp, airdate is used as is.
        assertEquals("2026-03-10", docs.date)
        assertEquals("", docs.image)
        // The image and link on a host other than tvmaze come back empty.
        assertEquals("", docs.url)
    }
}
