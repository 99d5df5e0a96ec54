/*
 * STAND-IN for the product licence check.
 *
 * No licence exists in this project, so every check below ALWAYS throws LicenseException.
 * There is deliberately no setting, date, key, system property or environment variable that
 * lets a check pass. Code that runs behind it can only be exercised by tests that mock this
 * object in the test itself.
 */
package z9.license

import z9.om.Account
import z9.om.dev.DevPlatform

/** Thrown by every licence check: no licence exists here. */
class LicenseException(message: String) : RuntimeException(message)

/** Stands in for the product licence check; always refuses (see the note at the top of this file). */
object LicenseFacade {
    /** Always throws: no driver is licensed here. */
    fun verifyDevPlatformForDriver(devPlatform: DevPlatform) {
        throw LicenseException("No licence for DevPlatform $devPlatform (driver): this build has no licence")
    }

    /** Always throws: no device creation is licensed here. */
    fun verifyDevPlatform(devPlatform: DevPlatform, @Suppress("UNUSED_PARAMETER") account: Account?) {
        throw LicenseException("No licence for DevPlatform $devPlatform: this build has no licence")
    }
}
