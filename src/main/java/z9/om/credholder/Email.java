/*
 * Embeddable address, stored only inside CredHolder's ordered email list.
 */
package z9.om.credholder;

import jakarta.persistence.Embeddable;

/** An email address of a CredHolder. */
@Embeddable
public class Email {
    public String emailAddress;
}
