/*
 * Parameters carrying optional start and end date strings; Gson built by IloqJson omits a null
 * bound, as it does not serialize nulls.
 */
package z9.drivers.iloq.api.om

import com.google.gson.annotations.SerializedName

data class GetLockLogDataParam(
        @SerializedName("StartDateUtc") val StartDateUtc: String? = null,
        @SerializedName("EndDateUtc") val EndDateUtc: String? = null
)
