/*
 * Account-scoped entity describing how credentials are made, with card settings embedded and kept
 * non-null the same way as Cred's card data.
 */
package z9.om.cred;

import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.PostLoad;

import z9.om.Account;
import z9.om.SFObject;

/** A template a Cred is made from; its tag names it for lookups (e.g. "ILOQ_PHONE"). */
@Entity
public class CredTemplate extends SFObject {
    public String name;
    public String tag;

    @ManyToOne
    public Account account;

    @Embedded
    public CardPinTemplate cardPinTemplate = new CardPinTemplate();

    // Hibernate loads an embedded object whose columns are all null as null.
    @PostLoad
    protected void initCardPinTemplateAfterLoad() {
        if (cardPinTemplate == null) cardPinTemplate = new CardPinTemplate();
    }
}
