/*
 * Names the integer codes 0 to 4 for key states as compile-time constants.
 */
package z9.drivers.iloq.api.om

/**
 * Key State from ILOQOM
 */
object KeyState {
    const val PLANNING : Int = 0
    const val HANDED_OVER : Int = 1
    const val HIDDEN : Int = 2
    const val DELETED : Int = 3
    const val RETURNED : Int = 4
}
