/*
 * Keeps the end of the last lock-log window; hasMore is always false.
 */
package z9.drivers.iloq

import java.util.Date
import z9.drivers.apisync.ApiSyncPollEvtsIterator

class IloqPollEvtsIterator: ApiSyncPollEvtsIterator {

    var fromDate: Date? = null

    override fun hasMore(): Boolean {
        return false
    }
}
