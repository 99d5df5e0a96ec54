/*
 * Uses of a Dev, stored by name in its devUse field.
 */
package z9.om.dev;

/** What a Dev is used for. */
public enum DevUse {
    IO_CONTROLLER_SECONDARY,
}
