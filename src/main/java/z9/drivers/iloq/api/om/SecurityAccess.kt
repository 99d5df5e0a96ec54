/*
 * Holds one security access record mapped to JSON through Gson, with each serialized name matching
 * its property name exactly. Every property is nullable and defaults to null, so callers can build
 * an instance with only some fields set.
 */
package z9.drivers.iloq.api.om

import com.google.gson.annotations.SerializedName

/**
 * Because every parameter has a default, Kotlin also generates a no-argument constructor, and Gson
 * leaves fields missing from the JSON as null.
 */
data class SecurityAccess(
	@SerializedName("SecurityAccess_ID") val SecurityAccess_ID: String? = null,
	@SerializedName("Name") val Name: String? = null,
	@SerializedName("Description") val Description: String? = null,
	@SerializedName("AccessMode") val AccessMode: Int? = null,
	@SerializedName("DefaultAccess") val DefaultAccess: Int? = null,
	@SerializedName("Ext") val Ext: Int? = null,
	@SerializedName("ExtDescription") val ExtDescription: String? = null,
	@SerializedName("ParentSecurityAccess_ID") val ParentSecurityAccess_ID: String? = null,
	@SerializedName("RealEstate_ID") val RealEstate_ID: String? = null,
	@SerializedName("Status") val Status: Int? = null,
	@SerializedName("Type") val Type: Int? = null,
	@SerializedName("VersionNr") val VersionNr: Int? = null,
	@SerializedName("Zone_ID") val Zone_ID: String? = null
)
