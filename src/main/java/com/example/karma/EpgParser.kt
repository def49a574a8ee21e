package com.example.karma

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.StringReader
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * One XMLTV programme. startTime and endTime are epoch milliseconds.
 */
data class EpgProgram(
    val title: String,
    val description: String,
    val startTime: Long,
    val endTime: Long
)

/**
 * Reads XMLTV text into programmes grouped by channel id, each list in start order. Times such as
 * start="20261217200000 +0200" carry their own offset.
 */
class EpgParser {

    companion object {
        private const val NEXT_COUNT = 5
    }

    fun parse(xml: String): Map<String, List<EpgProgram>> {
        val format = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
        fun time(value: String?): Long? = try {
            value?.let { format.parse(it.trim())?.time }
        } catch (e: ParseException) {
            null
        }

        val byChannel = HashMap<String, MutableList<EpgProgram>>()
        val parser = Xml.newPullParser()
        parser.setInput(StringReader(xml))
        var channel: String? = null
        var start: Long? = null
        var stop: Long? = null
        var title = ""
        var description = ""
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                when (parser.name) {
                    "programme" -> {
                        channel = parser.getAttributeValue(null, "channel")
                        start = time(parser.getAttributeValue(null, "start"))
                        stop = time(parser.getAttributeValue(null, "stop"))
                        title = ""
                        description = ""
                    }
                    "title" -> title = parser.nextText()
                    "desc" -> description = parser.nextText()
                }
            } else if (event == XmlPullParser.END_TAG && parser.name == "programme") {
                // A programme without a channel or a readable start and stop is skipped.
                if (channel != null && start != null && stop != null) {
                    byChannel.getOrPut(channel) { mutableListOf() }.add(EpgProgram(title, description, start, stop))
                }
                channel = null
            }
            event = parser.next()
        }
        return byChannel.mapValues { (_, list) -> list.sortedBy { it.startTime } }
    }

    /** The programme running now (start ≤ now < stop), or null. */
    fun getCurrentProgram(programs: List<EpgProgram>): EpgProgram? {
        val now = System.currentTimeMillis()
        return programs.firstOrNull { it.startTime <= now && now < it.endTime }
    }

    /** The programmes starting after now, in start order, at most NEXT_COUNT of them. */
    fun getNextPrograms(programs: List<EpgProgram>): List<EpgProgram> {
        val now = System.currentTimeMillis()
        return programs.filter { it.startTime > now }.take(NEXT_COUNT)
    }
}
