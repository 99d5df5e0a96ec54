/*
 * Gives names to three slot numbers: start date, end date and time-limit title.
 */
package z9.drivers.iloq.api.om

object KeyTimeLimitSlotNo {
    const val START_DATE = 0
    const val END_DATE = 1
    const val TIME_LIMIT_TITLE = 2
}
