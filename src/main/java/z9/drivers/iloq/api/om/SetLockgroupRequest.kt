/*
 * Gson payload carrying one required, non-null lock group identifier string.
 */
package z9.drivers.iloq.api.om

import com.google.gson.annotations.SerializedName

data class SetLockgroupRequest(
	@SerializedName("LockGroup_ID")		val LockGroup_ID: String
)
