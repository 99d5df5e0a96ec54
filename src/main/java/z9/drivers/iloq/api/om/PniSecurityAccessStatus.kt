/*
 * Plain Int status codes for security access, 0 for ACTIVE up to 4 for BLOCKED.
 */
package z9.drivers.iloq.api.om

object PniSecurityAccessStatus {
    const val ACTIVE = 0
    const val NOT_IN_USE = 1
    const val IN_BLACKLIST = 2
    const val IN_BLACKLIST_LEADED = 3
    const val BLOCKED = 4
}
