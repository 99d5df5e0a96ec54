/*
 * Integer codes for a security access mode: zero shows by default, one hides.
 */
package z9.drivers.iloq.api.om

object EnuSecurityAccessMode {
    const val SHOW_AS_DEFAULT = 0

    const val HIDE_AS_DEFAULT = 1
}
