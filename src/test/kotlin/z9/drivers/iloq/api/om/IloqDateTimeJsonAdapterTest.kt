/*
 * Checks the Date adapter of IloqJson.buildGson. Reading accepts Z, fractional seconds and
 * offsets, which are converted to UTC, and takes zone-less text as UTC; other formats give
 * JsonParseException. Writing drops milliseconds and always ends in Z.
 */
package z9.drivers.iloq.api.om

import com.google.gson.JsonParseException
import java.time.Instant
import java.util.Date
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.Test

class IloqDateTimeJsonAdapterTest {
    /**
     * Wraps one Date field so the adapter is reached through ordinary Gson object mapping.
     */
    private class Stamped(val at: Date? = null)

    private val gson = IloqJson.buildGson()

    private fun parse(text: String): Instant = gson.fromJson("""{"at":"$text"}""", Stamped::class.java).at!!.toInstant()

    @Test
    fun `reads Z, milliseconds, zone-less UTC and offset dates`() {
        assertEquals(Instant.parse("2025-01-31T12:34:56Z"), parse("2025-01-31T12:34:56Z"))
        assertEquals(Instant.parse("2025-01-31T12:34:56.789Z"), parse("2025-01-31T12:34:56.789Z"))
        /**
         * Text without a zone is read as UTC, not as local time.
         */
        assertEquals(Instant.parse("2025-01-31T12:34:56Z"), parse("2025-01-31T12:34:56"))
        assertEquals(Instant.parse("2025-01-31T10:34:56Z"), parse("2025-01-31T12:34:56+02:00"))
        assertEquals(Instant.parse("2025-01-31T17:34:56Z"), parse("2025-01-31T12:34:56-05:00"))
        assertFailsWith<JsonParseException> { parse("31.01.2025 12:34") }
    }

    @Test
    fun `writes whole seconds in UTC with Z`() {
        val json = gson.toJson(Stamped(Date.from(Instant.parse("2025-01-31T12:34:56.789Z"))))
        assertEquals("""{"at":"2025-01-31T12:34:56Z"}""", json)
    }
}
