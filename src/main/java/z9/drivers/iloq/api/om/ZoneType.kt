/*
 * Names integer codes for Zone.Type, and the non-zero codes are distinct powers of two.
 */
package z9.drivers.iloq.api.om

object ZoneType {
	const val NOT_SET = 0
	const val CUSTOMER = 1
	const val DEFAULT_NON_KEY_PERSON = 2
	const val DEFAULT_KEY_PERSON = 4
	const val GENERAL = 8
}
