/*
 * Carries one required, non-null customer code, which Gson writes under the name CustomerCode.
 */
package z9.drivers.iloq.api.om

import com.google.gson.annotations.SerializedName

data class GetUrlRequest(
    @SerializedName("CustomerCode")
    val CustomerCode: String,
)
