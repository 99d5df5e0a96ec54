/*
 * Wraps one nullable flag that stays null when the JSON omits it.
 */
package z9.drivers.iloq.api.om

import com.google.gson.annotations.SerializedName

data class KeyLocationReportingResult(
    @SerializedName("LocationReportingInAuditTrail") val LocationReportingInAuditTrail: Boolean? = null
)
