/*
 * Persisted site of one device platform, owned by an Account, with its own time zone; a Controller
 * refers to it through its site field.
 */
package z9.om;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.ManyToOne;

import z9.om.dev.DevPlatform;

/** A site of a device platform (for iLOQ: a lock group, its id in externalId). */
@Entity
public class Site extends SFObject {
    public String name;
    public String externalId;

    @Enumerated(EnumType.STRING)
    public DevPlatform devPlatform;

    @ManyToOne
    public Account account;

    public String timeZone;
}
