/*
 * Sub-types; each DevMod names one of these as its own.
 */
package z9.om.dev;

/** The sub-type of a Dev. */
public enum DevSubType {
    IO_CONTROLLER_INTEGRATION,
    DOOR,
}
