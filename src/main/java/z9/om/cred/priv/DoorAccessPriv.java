/*
 * Named door access privilege entity whose doors and schedules are stored as an ordered element
 * collection and bound to credentials through PrivBinding.
 */
package z9.om.cred.priv;

import java.util.ArrayList;
import java.util.List;

import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.OrderColumn;

import z9.om.SFObject;

/** A door access privilege: a list of doors, each with an optional schedule. */
@Entity
public class DoorAccessPriv extends SFObject {
    public String name;

    @ElementCollection
    @OrderColumn
    public List<DoorAccessPrivElement> elements = new ArrayList<>();
}
