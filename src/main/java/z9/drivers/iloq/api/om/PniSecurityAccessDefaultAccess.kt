/*
 * Plain Int flag for default access: 0 when not set, 1 when set.
 */
package z9.drivers.iloq.api.om

object PniSecurityAccessDefaultAccess {
    const val NOT_SET = 0
    const val SET = 1
}
