/*
 * Entity that adds only a name field to the SFObject base.
 */
package z9.om;

import jakarta.persistence.Entity;

/** An account (tenant) that devices, sites and cred templates belong to. */
@Entity
public class Account extends SFObject {
    public String name;
}
