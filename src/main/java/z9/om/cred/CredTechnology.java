/*
 * Technologies a credential can use; stored by name in CardPinTemplate.
 */
package z9.om.cred;

/** The technology of a credential. */
public enum CredTechnology {
    ILOQ_PHONE,
    ILOQ_RFID,
}
