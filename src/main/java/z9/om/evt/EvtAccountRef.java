/*
 * Embeddable unid and name copied from an Account; the no-arg constructor serves Hibernate and the
 * other copies from a live Account.
 */
package z9.om.evt;

import jakarta.persistence.Embeddable;

import z9.om.Account;

/** A copy of an Account's identity stored in an Evt. */
@Embeddable
public class EvtAccountRef {
    public Integer unid;
    public String name;

    public EvtAccountRef() {
    }

    public EvtAccountRef(Account account) {
        this.unid = account.unid;
        this.name = account.name;
    }
}
