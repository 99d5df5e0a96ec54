/*
 * Carries the parameters for updating a key's phone number, email and option mask. Only FNKey_ID
 * has no default, so the caller must supply it.
 */
package z9.drivers.iloq.api.om

import com.google.gson.annotations.SerializedName

data class UpdateKeyPhoneParam(
	@SerializedName("FNKey_ID")
	val FNKey_ID: String,
	@SerializedName("PhoneNo")
	val PhoneNo: String? = null,
	@SerializedName("Email")
	val Email: String? = null,
	@SerializedName("OptionMask")
	val OptionMask: Int? = null
)
