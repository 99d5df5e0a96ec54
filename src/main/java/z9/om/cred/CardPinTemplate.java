/*
 * Embeddable card setting; credTechnology is stored by constant name, so renaming a constant
 * leaves old rows unreadable.
 */
package z9.om.cred;

import jakarta.persistence.Embeddable;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

/** Card settings of a CredTemplate (embedded in it). */
@Embeddable
public class CardPinTemplate {
    @Enumerated(EnumType.STRING)
    public CredTechnology credTechnology;
}
