/*
 * Maps a zone JSON object to Kotlin properties, with absent keys left null.
 */
package z9.drivers.iloq.api.om

import com.google.gson.annotations.SerializedName

data class Zone(
	@SerializedName("Zone_ID") val Zone_ID: String? = null,
	@SerializedName("Name") val Name: String? = null,
	@SerializedName("Description") val Description: String? = null,
	@SerializedName("TimeZone_ID") val TimeZone_ID: String? = null,
	@SerializedName("Type") val Type: Int? = null
)
