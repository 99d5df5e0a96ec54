package z9.drivers.spcore

import org.joda.time.DateTimeZone

/**
 * Helpers shared by the controller drivers.
 */
object SpCoreDriverHelper {

    /** The canonical id of the zone (an alias such as "US/Eastern" gives "America/New_York"). */
    fun mapTimeZoneIdToControllerPreferred(id: String): String = DateTimeZone.forID(id).id
}
