/*
 * A flat record of twelve nullable properties that mirror JSON keys one to one; because every
 * property defaults to null, keys missing from the JSON stay null.
 */
package z9.drivers.iloq.api.om

import com.google.gson.annotations.SerializedName

/**
 * DeviceLogTypeMask can be tested bit by bit against the DeviceLogTypeMask constants, and
 * GoingDateUtc stays an unparsed String, so the caller handles any date parsing.
 */
data class DeviceLogArrivedData(
    @SerializedName("DeviceLogTypeMask")
    val DeviceLogTypeMask: Int? = null,
    @SerializedName("FLock_ID")
    val FLock_ID: String? = null,
    @SerializedName("FNKey_ID")
    val FNKey_ID: String? = null,
    @SerializedName("GoingDateUtc")
    val GoingDateUtc: String? = null,
    @SerializedName("KeyTypeMask")
    val KeyTypeMask: Int? = null,
    @SerializedName("LanguageCode")
    val LanguageCode: String? = null,
    @SerializedName("LockSerialNumber")
    val LockSerialNumber: Int? = null,
    @SerializedName("Person_ID")
    val Person_ID: String? = null,
    @SerializedName("PersonFullName")
    val PersonFullName: String? = null,
    @SerializedName("PhoneEmail")
    val PhoneEmail: String? = null,
    @SerializedName("PhoneNo")
    val PhoneNo: String? = null,
    @SerializedName("RealEstate_ID")
    val RealEstate_ID: String? = null
)
