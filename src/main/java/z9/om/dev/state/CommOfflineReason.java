/*
 * Failure causes, stored by name in Dev.commOfflineReason.
 */
package z9.om.dev.state;

/** Why a Dev is OFFLINE. */
public enum CommOfflineReason {
    AUTHENTICATION,
    UNKNOWN_HOST,
    CONNECTION_REFUSED,
    TIMEOUT,
    OTHER,
}
