@file:JvmName("IloqApiCacheKt")

package z9.drivers.iloq

import z9.drivers.iloq.api.om.Key
import z9.drivers.iloq.api.om.Lock
import z9.drivers.iloq.api.om.Person
import z9.drivers.iloq.api.om.RealEstate
import z9.drivers.iloq.api.om.SecurityAccess
import z9.drivers.iloq.api.om.TimeLimitTitle
import z9.drivers.iloq.api.om.Zone

/**
 * Gets the ILOQ Id for the given object
 */
fun getIloqId(o: Any): String {
    // Each known type maps to its own ID property. A null ID throws NullPointerException.
    if (o is Lock) return o.FLock_ID!!
    if (o is Key) return o.FNKey_ID!!
    if (o is Person) return o.Person_ID!!
    if (o is SecurityAccess) return o.SecurityAccess_ID!!
    if (o is RealEstate) return o.RealEstate_ID!!
    if (o is Zone) return o.Zone_ID!!
    if (o is TimeLimitTitle) return o.TimeLimitTitle_ID!!
    // Any other type is rejected, with its class in the message.
    throw IllegalArgumentException(o::class.java.toString())
}
