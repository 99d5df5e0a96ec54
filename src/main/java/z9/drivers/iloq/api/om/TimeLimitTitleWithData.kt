/*
 * Pairs one required TimeLimitTitle with its TimeLimitData list, which defaults to null when
 * omitted.
 */
package z9.drivers.iloq.api.om

import com.google.gson.annotations.SerializedName

data class TimeLimitTitleWithData(
	@SerializedName("TimeLimitTitle")
	val TimeLimitTitle: TimeLimitTitle,
	@SerializedName("TimeLimitData")
	val TimeLimitData: List<TimeLimitData>? = null
)
