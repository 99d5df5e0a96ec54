/*
 * Defines key type flags as separate bit values, so several types can be combined in one integer
 * mask.
 */
package z9.drivers.iloq.api.om

object KeyTypeMask {
    const val UNKNOWN = 0x00
    const val S10 = 0x01
    const val S40_S50 = 0x02
    const val PHONE_KEY = 0x04
    const val ILOQ_KEY = 0x08
    const val MIFARE_CLASSIC = 0x10
    const val MIFARE_DESFIRE = 0x20
    const val EXTERNAL_KEY = 0x80
    const val S20_5SERIES = 0x100
    const val VIRTUAL_KEY = 0x200
}
