/*
 * Schedule entity owning its ordered elements: cascade ALL with orphan removal saves and deletes
 * them with the schedule and deletes any removed from the list.
 */
package z9.om.sched;

import java.util.ArrayList;
import java.util.List;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderColumn;

import z9.om.SFObject;

/** A weekly schedule made of elements (no elements: never). */
@Entity
public class Sched extends SFObject {
    public String name;

    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderColumn
    public List<SchedElement> elements = new ArrayList<>();
}
