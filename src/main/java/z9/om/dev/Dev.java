/*
 * Abstract device entity extended by Controller and Door: every subclass lives in one table,
 * classified by enums stored by name, linked to a physical parent, a node and an account, and
 * carrying embedded connection settings plus communication state.
 */
package z9.om.dev;

import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.PostLoad;

import z9.om.Account;
import z9.om.Node;
import z9.om.SFObject;
import z9.om.dev.state.CommEncryptionState;
import z9.om.dev.state.CommOfflineReason;
import z9.om.dev.state.CommState;

/** A device (controller, door, ...); all kinds share one table. */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public abstract class Dev extends SFObject {
    public String name;
    public String externalId;

    @Enumerated(EnumType.STRING)
    public DevType devType;
    @Enumerated(EnumType.STRING)
    public DevPlatform devPlatform;
    @Enumerated(EnumType.STRING)
    public DevMod devMod;
    @Enumerated(EnumType.STRING)
    public DevSubType devSubType;
    @Enumerated(EnumType.STRING)
    public DevUse devUse;

    public boolean enabled;

    @ManyToOne
    public Dev physicalParent;
    @ManyToOne
    public Node node;
    @ManyToOne
    public Account account;

    public String timeZone;
    /**
     * Boolean rather than boolean, so it can stay null when never given.
     */
    public Boolean ignoreDaylightSavings;

    @Embedded
    public DevConfig devConfig = new DevConfig();

    /**
     * The three communication enums are stored by constant name, so renaming a constant leaves
     * existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    public CommState commState;
    @Enumerated(EnumType.STRING)
    public CommOfflineReason commOfflineReason;
    @Enumerated(EnumType.STRING)
    public CommEncryptionState commEncryptionState;

    // Hibernate loads an embedded object whose columns are all null as null.
    @PostLoad
    protected void initDevConfigAfterLoad() {
        if (devConfig == null) devConfig = new DevConfig();
    }
}
