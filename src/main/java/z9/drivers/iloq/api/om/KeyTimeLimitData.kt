/*
 * Holds one time window of a key limit, with Gson mapping each property to its own JSON key.
 */
package z9.drivers.iloq.api.om

import com.google.gson.annotations.SerializedName

data class KeyTimeLimitData(
    @SerializedName(value = "WeekDayMask")
    val WeekDayMask:Int? = null,
    @SerializedName(value = "StartTimeMS")
    val StartTimeMS:Int? = null,
    @SerializedName(value = "EndTimeMS")
    val EndTimeMS:Int? = null
)
