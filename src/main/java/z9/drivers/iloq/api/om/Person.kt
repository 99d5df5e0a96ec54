/*
 * Holds one person record that Gson maps to and from JSON, one key per property through the
 * SerializedName annotations. Every field is nullable and defaults to null, so a key missing from
 * the JSON, or left unset when building a request, stays null rather than failing.
 */
package z9.drivers.iloq.api.om

import com.google.gson.annotations.SerializedName

/**
 * Each SerializedName pins its JSON key, so renaming a property leaves the key unchanged. State is
 * a plain Int and EmploymentEndDate a plain String, with no conversion.
 */
data class Person(
    @SerializedName("Person_ID")
    val Person_ID: String? = null,
    @SerializedName("FirstName")
    val FirstName: String? = null,
    @SerializedName("LastName")
    val LastName: String? = null,
    @SerializedName("PersonCode")
    val PersonCode: String? = null,
    @SerializedName("CompanyName")
    val CompanyName: String? = null,
    @SerializedName("ContactInfo")
    val ContactInfo: String? = null,
    @SerializedName("Description")
    val Description: String? = null,
    @SerializedName("eMail")
    val eMail: String? = null,
    @SerializedName("Phone1")
    val Phone1: String? = null,
    @SerializedName("Phone2")
    val Phone2: String? = null,
    @SerializedName("Phone3")
    val Phone3: String? = null,
    @SerializedName("Address")
    val Address: String? = null,
    @SerializedName("PostOffice")
    val PostOffice: String? = null,
    @SerializedName("ZipCode")
    val ZipCode: String? = null,
    @SerializedName("Country")
    val Country: String? = null,
    @SerializedName("State")
    val State: Int? = null,
    @SerializedName("WorkTitle")
    val WorkTitle: String? = null,
    @SerializedName("ExternalPersonId")
    val ExternalPersonId: String? = null,
    @SerializedName("ExternalCanEdit")
    val ExternalCanEdit: Boolean? = null,
    @SerializedName("EmploymentEndDate")
    val EmploymentEndDate: String? = null,
    @SerializedName("LanguageCode")
    val LanguageCode: String? = null
)
