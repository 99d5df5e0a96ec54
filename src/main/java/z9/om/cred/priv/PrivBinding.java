/*
 * Join entity granting access: one row ties a Cred or CredHolder to a DoorAccessPriv or a single
 * Dev, and it owns the links that Cred and CredHolder map back to.
 */
package z9.om.cred.priv;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

import z9.om.SFObject;
import z9.om.cred.Cred;
import z9.om.credholder.CredHolder;
import z9.om.dev.Dev;

/**
 * Grants a privilege to a Cred or a CredHolder: a DoorAccessPriv (priv) or a Dev bound directly
 * (devAsDoorAccessPriv).
 */
@Entity
public class PrivBinding extends SFObject {
    @ManyToOne
    public Cred cred;
    @ManyToOne
    public CredHolder credHolder;
    @ManyToOne
    public DoorAccessPriv priv;
    @ManyToOne
    public Dev devAsDoorAccessPriv;
}
