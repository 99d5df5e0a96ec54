/*
 * Groups a numbered key time-limit slot with its date text, title id and list of time windows, all
 * mapped by Gson.
 */
package z9.drivers.iloq.api.om

import com.google.gson.annotations.SerializedName

data class KeyTimeLimitSlot(
    @SerializedName(value = "SlotNo")
    val SlotNo: Int? = null,
    @SerializedName(value = "LimitDateLg")
    val LimitDateLg: String? = null,
    @SerializedName(value = "TimeLimitTitle_ID")
    val TimeLimitTitle_ID: String? = null,
    @SerializedName(value = "TimeLimitData")
    val TimeLimitData: List<KeyTimeLimitData>? = null
)
