/*
 * Gson-mapped reply with a single nullable Long field and no default.
 */
package z9.drivers.iloq.api.om

import com.google.gson.annotations.SerializedName

data class SetLockgroupResponse(
	@SerializedName("RightsMask") val RightsMask: Long?
)
