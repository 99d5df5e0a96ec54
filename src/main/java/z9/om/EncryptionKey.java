/*
 * Entity whose key bytes are mapped as a large-object column.
 */
package z9.om;

import jakarta.persistence.Entity;
import jakarta.persistence.Lob;

/** Stored key material, referenced by a Dev's devConfig.encryptionKeyRef. */
@Entity
public class EncryptionKey extends SFObject {
    @Lob
    public byte[] bytes;
}
