/*
 * Wraps an optional schedule; isEmpty and isNever never both hold, and a schedule that has
 * elements is neither.
 */
package z9.drivers.access

import z9.om.sched.Sched

/**
 * The time limit on a door grant: no Sched means no limit (isEmpty), a Sched without elements
 * means never (isNever).
 */
class SchedRestriction(val sched: Sched?) {

    fun isEmpty(): Boolean = sched == null

    fun isNever(): Boolean = sched != null && sched.elements.isNullOrEmpty()

    override fun toString(): String = "SchedRestriction(sched=" + sched?.unid + ")"
}
