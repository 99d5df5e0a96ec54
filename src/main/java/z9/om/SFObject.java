/*
 * Common persistent base of the entities: an identity key from the database, a uuid filled at
 * first persist, and a version counter for optimistic locking.
 */
package z9.om;

import java.io.Serializable;
import java.util.UUID;

import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Version;

/**
 * Base of every domain object: generated unid, a uuid (filled in on first save when missing) and
 * objVer, the Hibernate version that rises on every update (the sync framework compares it).
 */
@MappedSuperclass
public abstract class SFObject implements Serializable {
    /**
     * Null until the row is inserted, because IDENTITY takes the value from the database.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public Integer unid;

    public String uuid;

    @Version
    public long objVer;

    @PrePersist
    protected void fillUuidBeforePersist() {
        if (uuid == null) uuid = UUID.randomUUID().toString();
    }
}
