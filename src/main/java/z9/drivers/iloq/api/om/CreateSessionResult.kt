/*
 * Numeric result codes; Gson reads a JSON 5, as a number or a string, into INVALID_CREDENTIALS.
 */
package z9.drivers.iloq.api.om

import com.google.gson.annotations.SerializedName

enum class CreateSessionResult(val value: Int) {
    @SerializedName("0")
    NONE(0),

    @SerializedName("1")
    SUCCESS(1),

    @SerializedName("5")
    INVALID_CREDENTIALS(5),

    @SerializedName("7")
    CREDENTIALS_LOCKED(7)
}
