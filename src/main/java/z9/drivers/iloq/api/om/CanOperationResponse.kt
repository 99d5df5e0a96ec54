/*
 * Maps the JSON keys CanDo and ErrorDescription; both stay null when absent.
 */
package z9.drivers.iloq.api.om

import com.google.gson.annotations.SerializedName

data class CanOperationResponse(
    @SerializedName("CanDo")
    val CanDo: Boolean? = null,
    @SerializedName("ErrorDescription")
    val ErrorDescription: String? = null
)
