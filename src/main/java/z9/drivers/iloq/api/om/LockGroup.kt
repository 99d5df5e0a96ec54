/*
 * Carries one lock group record as Gson maps it from JSON, with each property named exactly as its
 * JSON key.
 */
package z9.drivers.iloq.api.om

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable with a null default, so a reply missing any key still builds an
 * object. State and OptionMask stay raw integers, and ExpireDateUTC stays unparsed text.
 */
data class LockGroup(
    @SerializedName(value = "LockGroup_ID")
    val LockGroup_ID: String? = null,
    @SerializedName(value = "Name")
    val Name: String? = null,
    @SerializedName(value = "Description")
    val Description: String? = null,
    @SerializedName(value = "Address")
    val Address: String? = null,
    @SerializedName(value = "ContactPerson")
    val ContactPerson: String? = null,
    @SerializedName(value = "CountryCode")
    val CountryCode: String? = null,
    @SerializedName(value = "Customer_ID")
    val Customer_ID: String? = null,
    @SerializedName(value = "State")
    val State: Int? = null,
    @SerializedName(value = "OptionMask")
    val OptionMask: Int? = null,
    @SerializedName(value = "TimeZoneStandardName")
    val TimeZoneStandardName: String? = null,
    @SerializedName(value = "ExpireDateUTC")
    val ExpireDateUTC: String? = null,
    @SerializedName(value = "InfoText")
    val InfoText: String? = null,
    @SerializedName(value = "Classification")
    val Classification: String? = null
)
