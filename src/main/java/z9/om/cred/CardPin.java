/*
 * Embeddable card number, held as BigInteger so values beyond long fit.
 */
package z9.om.cred;

import java.math.BigInteger;

import jakarta.persistence.Embeddable;

/** Card data of a Cred (embedded in it). */
@Embeddable
public class CardPin {
    public BigInteger credNum;
}
