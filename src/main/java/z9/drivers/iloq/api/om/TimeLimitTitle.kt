/*
 * Gson fills a TimeLimitTitle from a JSON object by the keys in @SerializedName. Every field is
 * nullable and defaults to null, so a key missing from the input leaves null rather than failing.
 */
package z9.drivers.iloq.api.om

import com.google.gson.annotations.SerializedName

data class TimeLimitTitle(
	@SerializedName("TimeLimitTitle_ID")
	val TimeLimitTitle_ID: String? = null,
	@SerializedName("Name")
	val Name: String? = null,
	@SerializedName("Description")
	val Description: String? = null,
	@SerializedName("StartDateLg")
	val StartDateLg: String? = null,
	@SerializedName("EndDateLg")
	val EndDateLg: String? = null,
	/** @see([TimeLimitTitleOptionMask]) */
	@SerializedName("OptionMask")
	val OptionMask: Int? = null,
	@SerializedName("RealEstate_ID")
	val RealEstate_ID: String? = null,
	@SerializedName("Zone_ID")
	val Zone_ID: String? = null
)
