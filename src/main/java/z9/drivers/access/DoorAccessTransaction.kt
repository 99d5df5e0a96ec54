/*
 * Merges the Cred's own PrivBindings with its CredHolder's and scans them for the given Door. A
 * binding can name the door directly, or name a DoorAccessPriv whose elements list doors with
 * optional Scheds. The outcome goes into the accumulator that the caller passes in.
 */
package z9.drivers.access

import org.hibernate.Hibernate
import z9.om.cred.Cred
import z9.om.cred.priv.DoorAccessPriv
import z9.om.dev.Dev
import z9.om.dev.types.Door
import z9.om.sched.Sched

/**
 * Works out how a Cred may open a Door from the Cred's and its CredHolder's PrivBindings.
 */
object DoorAccessTransaction {

    /**
     * No grant: accum.schedRestriction stays null. Any grant without a Sched (the door bound
     * directly, or a priv element without a sched): an empty restriction. Otherwise the first
     * grant's Sched. Needs the session that loaded the Cred to still be open.
     */
    fun computeDerivedDoorAccessRestrictions(cred: Cred, door: Door, accum: DerivedDoorAccessRestrictions) {
        // Bindings from the Cred and from its holder count the same; a missing list or holder adds
        // nothing.
        val bindings = cred.privBindings.orEmpty() + cred.credHolder?.privBindings.orEmpty()
        var granted = false
        var unrestricted = false
        var firstSched: Sched? = null
        for (binding in bindings) {
            // A direct door binding grants access with no schedule, even when other bindings carry
            // Scheds.
            if (isSameDoor(binding.devAsDoorAccessPriv, door)) {
                granted = true
                unrestricted = true
            }
            // Unproxied so a lazy proxy resolves to DoorAccessPriv and its elements are reachable;
            // a binding with no priv is skipped.
            val priv: DoorAccessPriv = binding.priv?.let { Hibernate.unproxy(it, DoorAccessPriv::class.java) } ?: continue
            for (element in priv.elements.orEmpty()) {
                if (!isSameDoor(element.door, door)) continue
                granted = true
                val sched = element.sched
                if (sched == null) {
                    unrestricted = true
                } else if (firstSched == null) {
                    firstSched = sched
                }
            }
        }
        if (granted) {
            // Any unrestricted grant wins: for example, one element with Sched A plus one with no
            // Sched gives SchedRestriction(null).
            accum.schedRestriction = SchedRestriction(if (unrestricted) null else firstSched)
        }
    }

    private fun isSameDoor(dev: Dev?, door: Door): Boolean {
        if (dev == null) return false
        // Same instance is the fast path; otherwise unids are compared, so a proxy or another
        // loaded copy of the door still matches.
        if (dev === door) return true
        val unid = (Hibernate.unproxy(dev) as Dev).unid
        // A door or dev with a null unid, such as an unsaved one, matches only by identity.
        return unid != null && unid == door.unid
    }
}
