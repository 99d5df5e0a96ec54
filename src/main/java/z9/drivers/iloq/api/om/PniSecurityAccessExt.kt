/*
 * Plain Int flag for the Ext setting: 0 for not in use, 1 for in use.
 */
package z9.drivers.iloq.api.om

object PniSecurityAccessExt {
    const val NOT_IN_USE = 0
    const val IN_USE = 1
}
