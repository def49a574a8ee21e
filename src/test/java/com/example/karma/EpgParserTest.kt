/*
 * Tests EpgParser.parse on an XMLTV sample and the current and next selection on hand-built
 * programmes. The sample lists programmes out of order, uses two UTC offsets, has an entity and
 * one unreadable start, so grouping, sorting, offsets and skipping are each checked.
 */
package com.example.karma

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class EpgParserTest {

    private val parser = EpgParser()

    @Test
    fun groupsByChannelInStartOrderWithOffsets() {
        // The channel element and its display-name add nothing; only programme elements produce
        // entries.
        val epg = parser.parse("""
            <?xml version="1.0" encoding="UTF-8"?>
            <!DOCTYPE tv SYSTEM "xmltv.dtd">
            <tv>
              <channel id="pro.ro"><display-name>Pro</display-name></channel>
              <programme start="20261217210000 +0200" stop="20261217220000 +0200" channel="pro.ro">
                <title lang="ro">Late</title><desc>Second</desc>
              </programme>
              <programme start="20261217200000 +0200" stop="20261217210000 +0200" channel="pro.ro">
                <title>Early</title>
              </programme>
              <programme start="20261217180000 +0000" stop="20261217190000 +0000" channel="news">
                <title>News &amp; weather</title><desc>Daily</desc>
              </programme>
              <programme start="bad" stop="20261217190000 +0000" channel="news"><title>Skipped</title></programme>
            </tv>
        """.trimIndent())

        // The programme with start "bad" is dropped, but the news channel keeps its other
        // programme.
        assertEquals(setOf("pro.ro", "news"), epg.keys)
        assertEquals(listOf("Early", "Late"), epg.getValue("pro.ro").map { it.title })
        // Early has no desc, and the fields reset at each programme, so it gets an empty
        // description rather than the earlier "Second".
        assertEquals(listOf("", "Second"), epg.getValue("pro.ro").map { it.description })
        // 20:00 at +0200 is 18:00 UTC, the start of the news programme.
        val utc = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        assertEquals("2026-12-17 18:00", utc.format(Date(epg.getValue("pro.ro")[0].startTime)))
        // Both start at 18:00 UTC, though written with different offsets.
        assertEquals(epg.getValue("pro.ro")[0].startTime, epg.getValue("news")[0].startTime)
        // Stop minus start: one hour, 3,600,000 ms.
        assertEquals(3_600_000L, epg.getValue("news")[0].let { it.endTime - it.startTime })
        // The &amp; entity arrives decoded in the title.
        assertEquals(listOf("News & weather"), epg.getValue("news").map { it.title })
    }

    @Test
    fun currentIsTheRunningProgrammeAndNextOnesFollowIt() {
        // Programmes are placed whole hours from the real clock, so the time the test takes cannot
        // move one across now.
        val now = System.currentTimeMillis()
        val hour = 3_600_000L
        val past = EpgProgram("Past", "", now - 2 * hour, now - hour)
        val current = EpgProgram("Now", "", now - hour, now + hour)
        val next1 = EpgProgram("Next", "", now + hour, now + 2 * hour)
        val next2 = EpgProgram("Later", "", now + 2 * hour, now + 3 * hour)
        val programs = listOf(past, current, next1, next2)

        // Past has ended; Now spans the current time.
        assertEquals(current, parser.getCurrentProgram(programs))
        // Only programmes starting after now: Now started earlier and is left out; two results
        // stay under the limit of five.
        assertEquals(listOf(next1, next2), parser.getNextPrograms(programs))
        // No programme spans now, so the result is null.
        assertNull(parser.getCurrentProgram(listOf(past, next1)))
    }
}
