/*
 * Holds one Gson-mapped time limit entry whose fields are all nullable and default to null. Start
 * and end times stay raw strings and are never parsed here.
 */
package z9.drivers.iloq.api.om

import com.google.gson.annotations.SerializedName

data class TimeLimitData(
	@SerializedName("TimeLimitData_ID") val TimeLimitData_ID: String? = null,
	@SerializedName("TimeLimitTitle_ID") val TimeLimitTitle_ID: String? = null,
	@SerializedName("WeekDayMask") val WeekDayMask: Int? = null,
	@SerializedName("StartTime") val StartTime: String? = null,
	@SerializedName("EndTime") val EndTime: String? = null
)
