/*
 * Its constants carry the same names as the DevMod constants.
 */
package z9.om.api;

/** The kinds of device a creation template can generate. */
public enum DevCreationTemplateType {
    IO_CONTROLLER_ILOQ_INTEGRATION,
    DOOR_ILOQ,
}
