/*
 * Holds one lock log record read from JSON through Gson, with each property bound by
 * @SerializedName to the JSON key of the same spelling.
 */
package z9.drivers.iloq.api.om

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable and defaults to null, so a key missing from the JSON leaves that
 * property null. The date and timestamp fields stay as unparsed strings, and callers must
 * null-check each value before use.
 */
data class LockLogData(
	@SerializedName("DeviceLog_ID") val DeviceLog_ID : String? = null,
	@SerializedName("AccessTypeMask") val AccessTypeMask : Int? = null,
	@SerializedName("ErrorCode") val ErrorCode : Int? = null,
	@SerializedName("ErrorDescription") val ErrorDescription : String? = null,
	@SerializedName("FLock_ID") val FLock_ID : String? = null,
	@SerializedName("FNKey_ID") val FNKey_ID : String? = null,
	@SerializedName("GoingCounter") val GoingCounter : Int? = null,
	@SerializedName("GoingDate") val GoingDate : String? = null,
	@SerializedName("KeyId") val KeyId : Int? = null,
	@SerializedName("LocationCode") val LocationCode : String? = null,
	@SerializedName("LockGroup_ID") val LockGroup_ID : String? = null,
	@SerializedName("LockingObject") val LockingObject : String? = null,
	@SerializedName("ReadingDate") val ReadingDate : String? = null,
	@SerializedName("TimestampUtc") val TimestampUtc : String? = null
)
