package z9.drivers.iloq.api.om

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Адаптер под форматы дат iLOQ (UTC или явное смещение).
 * Подключить: GsonBuilder().registerTypeAdapter(Date::class.java, IloqDateTimeJsonAdapter())
 */
class IloqDateTimeJsonAdapter : JsonSerializer<Date>, JsonDeserializer<Date> {

    // Порядок важен: форматы пробуются по очереди.
    private val formats: Array<SimpleDateFormat> = arrayOf(
            // 2025-01-31T12:34:56Z
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH).apply { timeZone = TimeZone
                .getTimeZone("UTC") },
            // 2025-01-31T12:34:56.789Z
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            },
            // на случай +00:00
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ENGLISH),
            // 2025-01-31T12:34:56 (без зоны — трактуем как UTC)
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).apply { timeZone = TimeZone
                .getTimeZone("UTC") })

    /**
     * SimpleDateFormat.parse reads a leading match and ignores trailing text. A value with
     * milliseconds or an offset must therefore reach its own format before the zone-less one, which
     * would accept it and drop the fraction or the offset.
     */
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Date {
        val s = json.asString
        for (f in formats) {
            try {
                return f.parse(s)
            } catch (e: Exception) { /* try next */
            }
        }
        // Reached only when no format parses the text. The raw value goes into the message.
        throw JsonParseException("Unable to parse date: $s")
    }

    /**
     * Output is always UTC with a literal Z and whole seconds, so 12:34:56.789 is written as
     * 12:34:56Z.
     */
    override fun serialize(src: Date, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        // Пишем в строгом ISO-Z.
        val out = formats[0].format(src) // yyyy-MM-dd'T'HH:mm:ss'Z'
        return JsonPrimitive(out)
    }
}
