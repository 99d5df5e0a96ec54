/*
 * Embeddable number, stored only inside CredHolder's ordered phone list.
 */
package z9.om.credholder;

import jakarta.persistence.Embeddable;

/** A phone number of a CredHolder. */
@Embeddable
public class Phone {
    public String phoneNumber;
}
