/*
 * Gson-mapped record with the same FNKey_ID field as Key, plus a phone number, an email and two
 * integer masks; each field is nullable and defaults to null.
 */
package z9.drivers.iloq.api.om

import com.google.gson.annotations.SerializedName

data class KeyPhone(
    @SerializedName("FNKey_ID") val FNKey_ID: String? = null,
    @SerializedName("PhoneNo") val PhoneNo: String? = null,
    @SerializedName("Email") val Email: String? = null,
    @SerializedName("OptionMask") val OptionMask: Int? = null,
    @SerializedName("RequestTypeMask") val RequestTypeMask: Int? = null
)
