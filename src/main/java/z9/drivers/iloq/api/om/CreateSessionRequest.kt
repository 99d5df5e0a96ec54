/*
 * Credentials serialized under keys equal to the property names; ApiKey and ApiSecret default to
 * null, and Gson drops null fields unless serializeNulls is on.
 */
package z9.drivers.iloq.api.om

import com.google.gson.annotations.SerializedName

data class CreateSessionRequest(
    @SerializedName("UserName")
    val UserName: String,
    @SerializedName("Password")
    val Password: String,
    @SerializedName("CustomerCode")
    val CustomerCode: String,
    @SerializedName("ApiKey")
    val ApiKey: String? = null,
    @SerializedName("ApiSecret")
    val ApiSecret: String? = null
)
