/*
 * Single-bit flags, each a distinct power of two, so several can be combined with OR into one mask
 * and tested with AND; zero means none is set.
 */
package z9.drivers.iloq.api.om

object FNKeyPhoneOptionMask {
    const val NOT_SET = 0x00

    const val WAITING_FOR_REGISTRATION = 0x01

    const val REGISTERED = 0x02

    const val REPLACE_MEPIN_REQUIRED = 0x04

    const val USE_EMAIL = 0x08

    const val MIGRATED_MEPIN_TO_AUTHORIZER = 0x10

    const val AUTHORIZER_ACCOUNT_PER_KEY = 0x20
}
