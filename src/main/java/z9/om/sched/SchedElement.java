/*
 * Schedule window entity with its own id, owned by a Sched through cascade and orphan removal; its
 * days load eagerly as a set stored by name.
 */
package z9.om.sched;

import java.sql.Time;
import java.util.HashSet;
import java.util.Set;

import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

/** One weekly window of a Sched: on the given days from start to stop. */
@Entity
public class SchedElement {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public Integer id;

    @ElementCollection(fetch = FetchType.EAGER)
    @Enumerated(EnumType.STRING)
    public Set<SchedDay> schedDays = new HashSet<>();

    /**
     * java.sql.Time holds only a time of day, such as 08:00 to 17:00.
     */
    public Time start;
    public Time stop;
}
