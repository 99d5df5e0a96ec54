/*
 * Sync record entity that names its controller and object by plain unid values, not relations;
 * objVer mirrors the SFObject.objVer that rises on each update.
 */
package z9.om.sync;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;

/**
 * What a controller's driver last synced of one domain object: the objVer it synced (null forces a
 * re-sync) and the remote ID (remoteTag) and extra data it recorded.
 */
@Entity
public class SyncStateElement {
    @Id
    @GeneratedValue
    public Integer id;

    public Integer controllerUnid;

    @Enumerated(EnumType.STRING)
    public SyncObjType syncObjType;

    public Integer objUnid;
    public Long objVer;
    public String remoteTag;

    /**
     * Capped at 4000 characters by the column definition.
     */
    @Column(length = 4000)
    public String remoteExtra;
}
