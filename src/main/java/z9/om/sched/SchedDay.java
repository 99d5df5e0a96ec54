/*
 * Weekdays, Monday first, stored by name in SchedElement.schedDays.
 */
package z9.om.sched;

/** A day of the week in a schedule. */
public enum SchedDay {
    MON,
    TUES,
    WED,
    THUR,
    FRI,
    SAT,
    SUN,
}
