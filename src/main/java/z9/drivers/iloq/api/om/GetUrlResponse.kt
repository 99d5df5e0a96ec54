/*
 * Holds the URL read by Gson; nullable because it stays null when the field is absent.
 */
package z9.drivers.iloq.api.om

import com.google.gson.annotations.SerializedName

data class GetUrlResponse(
    @SerializedName("Url")
    val Url: String?,
)
