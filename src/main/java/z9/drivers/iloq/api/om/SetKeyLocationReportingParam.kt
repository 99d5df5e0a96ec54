/*
 * Holds one optional Gson-serialized flag; @JvmOverloads adds a no-argument constructor for Java.
 */
package z9.drivers.iloq.api.om

import com.google.gson.annotations.SerializedName

data class SetKeyLocationReportingParam @JvmOverloads constructor(
	@SerializedName("LocationReportingInAuditTrail") val LocationReportingInAuditTrail: Boolean? = null
)
