/*
 * Plain Int constants, not an enum, from ERROR at -1 up to ZEROED at 4.
 */
package z9.drivers.iloq.api.om

// iLoq logical states
object PniLogicalState {
    const val ERROR = -1
    const val PLANNING = 0
    const val ORDERED = 1
    const val SET_TO_PROGRAMMING = 2
    const val PROGRAMMED = 3
    const val ZEROED = 4
}
