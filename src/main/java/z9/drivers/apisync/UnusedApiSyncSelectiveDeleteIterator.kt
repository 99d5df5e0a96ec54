package z9.drivers.apisync

/**
 * Type argument for drivers that have no selective-delete iterator.
 */
class UnusedApiSyncSelectiveDeleteIterator
