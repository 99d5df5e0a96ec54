/*
 * Holds one key record in the JSON shape that Gson reads and writes. Each property's
 * @SerializedName matches its JSON field name, so renaming a Kotlin property leaves the wire
 * format unchanged.
 */
package z9.drivers.iloq.api.om

import com.google.gson.annotations.SerializedName

/**
 * Every parameter defaults to null, so Kotlin also generates a no-argument constructor. Gson can
 * then build an instance and fill only the fields present in the JSON; absent fields stay null.
 */
data class Key (
    @SerializedName("FNKey_ID")        val FNKey_ID: String? = null,
    @SerializedName("Description")	val Description: String? = null,
    @SerializedName("ExpireDate")	    val ExpireDate: String? = null,
    @SerializedName("InfoText")	    val InfoText: String? = null,
    @SerializedName("IsProgrammed")	val IsProgrammed: Boolean? = null,
    @SerializedName("KeyTypeMask")	    val KeyTypeMask: Int? = null,
    @SerializedName("Person_ID")	val Person_ID: String? = null,
    @SerializedName("ProgrammingState")	val ProgrammingState: Int? = null,
    @SerializedName("RealEstate_ID")   val RealEstate_ID: String? = null,
    @SerializedName("ROM_ID") val ROM_ID: String? = null,
    @SerializedName("Stamp") val Stamp: String? = null,
    @SerializedName("StampSource") val StampSource: Int? = null,
    @SerializedName("State") val State: Int? = null,
    @SerializedName("SwVersion") val SwVersion: Int? = null,
    @SerializedName("MainZone") val MainZone: String? = null,
    @SerializedName("TagKey") val TagKey: String? = null,
    @SerializedName("TagKeyHex") val TagKeyHex: String? = null,
    @SerializedName("TagKeySource") val TagKeySource: Int? = null,
    @SerializedName("VersionCode") val VersionCode: String? = null
)
