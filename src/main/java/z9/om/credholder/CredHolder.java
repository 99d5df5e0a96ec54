/*
 * Person entity with name parts, an id number, ordered email and phone lists stored as element
 * collections, and the PrivBinding rows granting them access.
 */
package z9.om.credholder;

import java.util.ArrayList;
import java.util.List;

import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderColumn;

import z9.om.SFObject;
import z9.om.cred.priv.PrivBinding;

/** A person holding credentials (for iLOQ: a person). */
@Entity
public class CredHolder extends SFObject {
    public String name;
    public String first;
    public String last;
    public String idNum;

    @ElementCollection
    @OrderColumn
    public List<Email> emails = new ArrayList<>();

    @ElementCollection
    @OrderColumn
    public List<Phone> phones = new ArrayList<>();

    /**
     * Inverse side: PrivBinding.credHolder owns the link, so setting that field is what saves it.
     */
    @OneToMany(mappedBy = "credHolder")
    public List<PrivBinding> privBindings = new ArrayList<>();
}
