/*
 * Both fields are nullable; Result stays a raw Int, comparable with CreateSessionResult.value.
 */
package z9.drivers.iloq.api.om

import com.google.gson.annotations.SerializedName

data class CreateSessionResponse(
    @SerializedName("SessionID")
    val SessionID: String?,
    @SerializedName("Result")
    val Result: Int?
)
