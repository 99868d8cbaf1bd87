/*
 * Streams an XMLTV document through one SAX handler, turning programme elements into Programme
 * values and collecting display names per channel id. The handler callbacks share the local
 * variables of parse: startElement resets the text buffer and opens a channel or programme,
 * characters fills the buffer, and endElement stores it as a title, description or name, emitting
 * programmes as they close. parseGuide turns aliases off and captures the name map through
 * onChannels, which fires only after the whole stream parses.
 */
package com.teltalia.domain

import java.io.InputStream
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xml.sax.ext.DefaultHandler2

object XmlTvParser {
    /**
     * Lit les programmes et les alias dans le MÊME parcours.
     */
    fun parseGuide(input: InputStream, sourceId: String, now: Long = System.currentTimeMillis()): XmlTvGuide {
        var channels: Map<String, List<String>> = emptyMap()
        // The callback runs before parse returns, so channels is set before the guide is built; if
        // parsing throws, the exception propagates and no guide is made.
        val programmes = parse(input, sourceId, now, includeAliases = false) { channels = it }
        return XmlTvGuide(programmes, channels)
    }

    fun timestamp(value: String): Long {
        val raw = value.trim()
        val parts = raw.split(Regex("\\s+"))
        // Short stamps are zero-padded and long ones cut to 14 digits, so a stamp ending at the
        // hour gets zero minutes and seconds.
        val stamp = parts[0].padEnd(14, '0').take(14)
        val local = LocalDateTime.parse(stamp, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
        // A missing or unparsable offset yields null, and the local time is then read in the
        // system default zone.
        val zone = parts.getOrNull(1)?.let { raw -> runCatching { ZoneOffset.of(raw) }.getOrNull() }
        return zone?.let { local.toInstant(it).toEpochMilli() }
            ?: local.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    }

    fun parse(
        input: InputStream,
        sourceId: String,
        now: Long = System.currentTimeMillis(),
        includeAliases: Boolean = true,
        onChannels: ((Map<String, List<String>>) -> Unit)? = null,
    ): List<Programme> {
        val names = mutableMapOf<String, MutableList<String>>()
        val output = mutableListOf<Programme>()
        var channelId = ""
        var channel = ""
        var start = 0L
        var stop = 0L
        var title = ""
        var desc = ""
        var logo: String? = null
        var inProgramme = false
        val text = StringBuilder()

        val factory = SAXParserFactory.newInstance()
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        // A parser that lacks this feature makes the call fail, which is ignored here; startDTD
        // below still rejects any DOCTYPE.
        runCatching { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
        class Handler : DefaultHandler2() {
            override fun startDTD(name: String?, publicId: String?, systemId: String?) {
                throw SAXException("DOCTYPE interdit dans XMLTV")
            }
            override fun startElement(uri: String?, localName: String?, qName: String, attrs: Attributes) {
                // Clearing at every start tag means an element's text is only what follows the
                // last start tag inside it.
                text.setLength(0)
                if (qName == "channel") {
                    channelId = attrs.getValue("id").orEmpty()
                    names[channelId] = mutableListOf()
                }
                if (qName == "programme") {
                    channel = attrs.getValue("channel").orEmpty()
                    // A missing or malformed time becomes 0, which the window check below rejects.
                    start = runCatching { timestamp(attrs.getValue("start")) }.getOrDefault(0)
                    stop = runCatching { timestamp(attrs.getValue("stop")) }.getOrDefault(0)
                    title = ""; desc = ""; logo = null; inProgramme = true
                }
                if (inProgramme && qName == "icon" && logo == null) logo = programmeImageUrl(attrs.getValue("src"))
            }
            override fun characters(ch: CharArray, start: Int, length: Int) {
                // Caps buffered text near 100,000 characters; a chunk is still appended whole
                // while the buffer is under the cap.
                if (text.length < 100_000) text.append(ch, start, length)
            }
            override fun endElement(uri: String?, localName: String?, qName: String) {
                if (!inProgramme && qName == "display-name" && channelId.isNotEmpty()) names[channelId]?.add(text.toString().trim())
                if (inProgramme && qName == "title" && title.isEmpty()) title = text.toString().trim()
                if (inProgramme && qName == "desc" && desc.isEmpty()) desc = text.toString().trim()
                if (qName == "channel") channelId = ""
                if (qName == "programme") {
                    // Keeps programmes whose valid span overlaps 14 days either side of now, where
                    // 14*24*60*60*1000 is 1,209,600,000 ms.
                    if (start > 0 && stop > start && stop > now - 14*24*60*60*1000L && start < now + 14*24*60*60*1000L) {
                        output += Programme(stableId(sourceId, "$channel:$start"), sourceId, channel, title.ifBlank { "Programme" }, start, stop, desc, image = logo)
                    }
                    if (start > 0 && stop > start && stop > now - 14*24*60*60*1000L && start < now + 14*24*60*60*1000L) {
                        // Only names gathered so far are used, so channel elements placed after
                        // this programme add no aliases for it.
                        val aliases = if (includeAliases) names[channel]?.distinct().orEmpty() else emptyList()
                        aliases.forEach { alias -> output += Programme(stableId(sourceId, "$alias:$start"), sourceId, alias, title.ifBlank { "Programme" }, start, stop, desc, image = logo) }
                    }
                    inProgramme = false
                }
            }
        }
        val handler = Handler()
        val reader = factory.newSAXParser().xmlReader
        reader.contentHandler = handler
        reader.entityResolver = handler
        // This registration is what routes startDTD calls to the handler.
        reader.setProperty("http://xml.org/sax/properties/lexical-handler", handler)
        reader.parse(InputSource(input))
        onChannels?.invoke(names.mapValues { it.value.toList() })
        return output
    }
}
