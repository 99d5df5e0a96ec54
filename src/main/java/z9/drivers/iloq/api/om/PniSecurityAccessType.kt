/*
 * Plain Int constants, not an enum, numbered 0 for KEY up to 3 for API_ACCESS.
 */
package z9.drivers.iloq.api.om

// access types
object PniSecurityAccessType {
    const val KEY = 0
    const val STANDARD = 1
    const val MASK = 2
    const val API_ACCESS = 3
}
