/*
 * Entity that adds only a name field to the SFObject base.
 */
package z9.om;

import jakarta.persistence.Entity;

/** A node of the installation that devices belong to. */
@Entity
public class Node extends SFObject {
    public String name;
}
