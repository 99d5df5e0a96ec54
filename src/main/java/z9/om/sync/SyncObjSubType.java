/*
 * Finer sync kinds, each naming the door variant of a SyncObjType.
 */
package z9.om.sync;

/** Finer kinds of synced objects (which devs a CRED, PRIV or DEV sync concerns). */
public enum SyncObjSubType {
    CRED_DOOR,
    PRIV_DOOR,
    DEV_DOOR,
}
