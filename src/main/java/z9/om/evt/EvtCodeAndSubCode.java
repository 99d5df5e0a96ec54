/*
 * Event codes, stored by constant name in Evt.evtCode.
 */
package z9.om.evt;

/** What an Evt reports. */
public enum EvtCodeAndSubCode {
    DOOR_ACCESS_GRANTED,
    DOOR_ACCESS_DENIED,
    DOOR_UNLOCKED,
    EXTERNAL,
}
