/*
 * Result holder filled by DoorAccessTransaction, which leaves it unchanged when it finds no grant.
 */
package z9.drivers.access

/**
 * What DoorAccessTransaction found for a (Cred, Door): null schedRestriction means no grant.
 */
class DerivedDoorAccessRestrictions {
    /**
     * Non-null means access is granted; a SchedRestriction with a null Sched means no time limit.
     */
    var schedRestriction: SchedRestriction? = null
}
