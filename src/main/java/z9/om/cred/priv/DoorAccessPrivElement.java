/*
 * Embeddable pair of door and schedule, living only inside a DoorAccessPriv's element list, with
 * no identity of its own.
 */
package z9.om.cred.priv;

import jakarta.persistence.Embeddable;
import jakarta.persistence.ManyToOne;

import z9.om.dev.types.Door;
import z9.om.sched.Sched;

/** One door of a DoorAccessPriv and when it may be opened (a null sched means always). */
@Embeddable
public class DoorAccessPrivElement {
    @ManyToOne
    public Door door;

    @ManyToOne
    public Sched sched;
}
