/*
 * Builds a Gson that reads and writes every java.util.Date through IloqDateTimeJsonAdapter; each
 * call returns a new instance with its own adapter.
 */
package z9.drivers.iloq.api.om

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import java.util.Date

object IloqJson {
    fun buildGson(): Gson = GsonBuilder().registerTypeAdapter(Date::class.java, IloqDateTimeJsonAdapter())
        .create()
}
