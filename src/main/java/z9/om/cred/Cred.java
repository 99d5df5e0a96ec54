/*
 * Credential entity: optional holder, source template, embedded card data, and the PrivBinding
 * rows that point to it.
 */
package z9.om.cred;

import java.util.ArrayList;
import java.util.List;

import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.PostLoad;

import z9.om.SFObject;
import z9.om.cred.priv.PrivBinding;
import z9.om.credholder.CredHolder;

/** A credential (for iLOQ: a key), optionally held by a CredHolder. */
@Entity
public class Cred extends SFObject {
    public String name;
    public boolean enabled;

    @ManyToOne
    public CredHolder credHolder;
    @ManyToOne
    public CredTemplate credTemplate;

    @Embedded
    public CardPin cardPin = new CardPin();

    /**
     * Inverse side: PrivBinding.cred owns the link, so only setting that field saves it.
     */
    @OneToMany(mappedBy = "cred")
    public List<PrivBinding> privBindings = new ArrayList<>();

    // Hibernate loads an embedded object whose columns are all null as null.
    @PostLoad
    protected void initCardPinAfterLoad() {
        if (cardPin == null) cardPin = new CardPin();
    }
}
