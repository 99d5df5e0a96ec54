/*
 * Sync kinds; SyncStateElement.syncObjType stores one by name.
 */
package z9.om.sync;

/** The kinds of domain object a driver syncs to its remote system. */
public enum SyncObjType {
    SCHED,
    CRED,
    DEV,
    PRIV,
}
