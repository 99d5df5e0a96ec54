/*
 * Reachability states, stored by name in Dev.commState.
 */
package z9.om.dev.state;

/** Whether the daemon can talk to a Dev. */
public enum CommState {
    ONLINE,
    OFFLINE,
}
