/*
 * Wraps exactly one non-null slot, which Gson writes under the name TimeLimitSlot.
 */
package z9.drivers.iloq.api.om

import com.google.gson.annotations.SerializedName

data class InsertKeyTimeLimitSlotParam(@SerializedName("TimeLimitSlot") val TimeLimitSlot: KeyTimeLimitSlot)
