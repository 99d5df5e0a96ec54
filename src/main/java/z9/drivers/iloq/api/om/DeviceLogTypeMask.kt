/*
 * Single-bit Int flags; a mask can hold several, each tested with (mask and FLAG) != 0.
 */
package z9.drivers.iloq.api.om

object DeviceLogTypeMask {
    const val OPEN_FAILED = 1
    const val LOCK_PROGRAMMING = 1 shl 1
    const val OPEN_SUCCEEDED = 1 shl 2
    const val EXPECTS_CLOSING_CONFIRMATION = 1 shl 3
    /**
     * Bits 4–9 are unused here; OPEN_SUCCEEDED or S10_KEY gives 4 + 1024 = 1028.
     */
    const val S10_KEY = 1 shl 10
    const val S5_SERIES_KEY = 1 shl 11
    const val UNKNOWN_KEY = 1 shl 12
    const val SNAP_OPEN_KEY = 1 shl 13
    const val KEY_PASSAGE_FROM_LOCK_NOT_COLLECTING_LOG = 1 shl 14
    const val KEY_PROGRAMMING_TASK = 1 shl 15
    const val GOING_DATE_IS_LAST_KNOWN_TIMESTAMP = 1 shl 16
    const val INCORRECT_TIME = 1 shl 17
}
