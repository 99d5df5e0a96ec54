/*
 * Device types, set by Controller and Door in their constructors.
 */
package z9.om.dev;

/** The type of a Dev. */
public enum DevType {
    IO_CONTROLLER,
    DOOR,
}
