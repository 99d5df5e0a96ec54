package z9.drivers.apisync

/**
 * The remote ID and extra data to store for an object once its sync element has been executed.
 */
data class SyncUpdateSpec(
    var remoteTag: String? = null,
    var remoteExtra: String? = null,
)
