/*
 * Rejects Scheds that weekly lock hardware cannot hold, by checking each element's time-of-day
 * window. Only the time part is compared.
 */
package z9.drivers

import z9.om.sched.Sched

/**
 * Checks that a Sched fits what lock hardware can hold: weekly day windows.
 */
object SchedHardwareSupport {

    /** Throws UnconvertableDomainObjectException when an element's stop is not after its start. */
    fun requireBasicWeeklySched(sched: Sched) {
        for ((i, element) in sched.elements.orEmpty().withIndex()) {
            // An element missing either bound is skipped rather than rejected.
            val start = element.start ?: continue
            val stop = element.stop ?: continue
            // Example: 08:00 to 17:00 passes, while 22:00 to 06:00, which crosses midnight, and
            // 08:00 to 08:00 are rejected.
            if (!stop.toLocalTime().isAfter(start.toLocalTime())) {
                throw UnconvertableDomainObjectException(
                    "Sched " + sched.unid + " " + sched.name + " element " + i
                            + ": stop " + stop + " is not after start " + start
                )
            }
        }
    }
}
