/*
 * Exception that pairs a failure with the CommOfflineReason to record, built from either a message
 * or a cause.
 */
package z9.drivers

import z9.om.dev.state.CommOfflineReason

/**
 * A connection failure that carries the offline reason to record on the Controller.
 */
class CommOfflineReasonException : Exception {
    /**
     * Always set by both constructors; it is the value for a CommStateDelta's offlineReason.
     */
    val reason: CommOfflineReason

    constructor(reason: CommOfflineReason, message: String) : super(message) {
        this.reason = reason
    }

    constructor(reason: CommOfflineReason, cause: Throwable) : super(cause) {
        this.reason = reason
    }
}
