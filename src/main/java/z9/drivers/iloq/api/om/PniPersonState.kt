/*
 * Plain Int codes for person state: 0 for active, 1 for not in use.
 */
package z9.drivers.iloq.api.om

object PniPersonState {
    const val ACTIVE = 0
    const val NOT_IN_USE = 1
}
