/*
 * Event entity that holds no entity links: device, controller and account are embedded value
 * copies and cred and holder are plain id and name columns, so no foreign key ties an event to its
 * subjects. EvtDevRef is embedded twice, so each embedding renames all of its columns to keep the
 * two apart.
 */
package z9.om.evt;

import java.util.Date;

import jakarta.persistence.AttributeOverride;
import jakarta.persistence.AttributeOverrides;
import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import z9.om.SFObject;

/**
 * An event reported by a device: when it happened (hwDateTime) and was stored (dbDateTime), what,
 * on which dev and controller, for which account, cred and cred holder. The refs are copies.
 */
@Entity
public class Evt extends SFObject {
    public String externalId;

    /**
     * Both times are java.util.Date mapped as TIMESTAMP, keeping the date and the time of day.
     */
    @Temporal(TemporalType.TIMESTAMP)
    public Date hwDateTime;
    @Temporal(TemporalType.TIMESTAMP)
    public Date dbDateTime;

    @Enumerated(EnumType.STRING)
    public EvtCodeAndSubCode evtCode;

    // Every embedded ref gets its own column names (they share field names with each other and
    // with unid).
    @Embedded
    @AttributeOverrides({
            // EvtDevRef has exactly unid, name, devType, devPlatform and externalId, so these five
            // overrides cover all of its columns.
            @AttributeOverride(name = "unid", column = @Column(name = "evtDev_unid")),
            @AttributeOverride(name = "name", column = @Column(name = "evtDev_name")),
            @AttributeOverride(name = "devType", column = @Column(name = "evtDev_devType")),
            @AttributeOverride(name = "devPlatform", column = @Column(name = "evtDev_devPlatform")),
            @AttributeOverride(name = "externalId", column = @Column(name = "evtDev_externalId")),
    })
    public EvtDevRef evtDevRef;

    @Embedded
    @AttributeOverrides({
            // The same five fields under an evtController_ prefix; dropping one would collide with
            // the evtDev_ column of the same field.
            @AttributeOverride(name = "unid", column = @Column(name = "evtController_unid")),
            @AttributeOverride(name = "name", column = @Column(name = "evtController_name")),
            @AttributeOverride(name = "devType", column = @Column(name = "evtController_devType")),
            @AttributeOverride(name = "devPlatform", column = @Column(name = "evtController_devPlatform")),
            @AttributeOverride(name = "externalId", column = @Column(name = "evtController_externalId")),
    })
    public EvtDevRef evtControllerRef;

    @Embedded
    @AttributeOverrides({
            // EvtAccountRef has only unid and name, so two overrides cover it.
            @AttributeOverride(name = "unid", column = @Column(name = "evtAccount_unid")),
            @AttributeOverride(name = "name", column = @Column(name = "evtAccount_name")),
    })
    public EvtAccountRef evtAccountRef;

    /**
     * Copied values, not relations: deleting a Cred leaves credUnid and credName as they were.
     */
    public Integer credUnid;
    public String credName;
    public Integer credHolderUnid;
    public String credHolderName;
}
