/*
 * Encryption states of a link, stored by name in Dev.commEncryptionState.
 */
package z9.om.dev.state;

/** Encryption state of the communication with a Dev. */
public enum CommEncryptionState {
    ENCRYPTED,
}
