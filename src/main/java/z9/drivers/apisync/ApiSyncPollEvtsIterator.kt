/*
 * The base repeats pollEvts within one cycle while hasMore returns true.
 */
package z9.drivers.apisync

/**
 * A driver's event-poll position; hasMore() true makes the base poll again at once.
 */
interface ApiSyncPollEvtsIterator {
    fun hasMore(): Boolean
}
