/*
 * Holds one real estate record for Gson. Its ID, name and parent ID are nullable strings that
 * default to null, so any of them may be absent.
 */
package z9.drivers.iloq.api.om

import com.google.gson.annotations.SerializedName

data class RealEstate(
    @SerializedName("RealEstate_ID")
    val RealEstate_ID: String? = null,
    @SerializedName("Name")
    val Name: String? = null,
    @SerializedName("ParentRealEstate_ID")
    val ParentRealEstate_ID: String? = null
)
