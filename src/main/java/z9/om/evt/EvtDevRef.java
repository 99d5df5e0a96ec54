/*
 * Embeddable snapshot of a Dev's identity fields, filled by the copying constructor; Evt embeds it
 * twice under renamed columns.
 */
package z9.om.evt;

import jakarta.persistence.Embeddable;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

import z9.om.dev.Dev;
import z9.om.dev.DevPlatform;
import z9.om.dev.DevType;

/** A copy of a Dev's identity stored in an Evt (the Dev may be gone or not exist locally). */
@Embeddable
public class EvtDevRef {
    public Integer unid;
    public String name;

    @Enumerated(EnumType.STRING)
    public DevType devType;
    @Enumerated(EnumType.STRING)
    public DevPlatform devPlatform;

    public String externalId;

    public EvtDevRef() {
    }

    /**
     * Reads the five fields at call time, so later changes to the Dev do not reach a stored
     * reference.
     */
    public EvtDevRef(Dev dev) {
        this.unid = dev.unid;
        this.name = dev.name;
        this.devType = dev.devType;
        this.devPlatform = dev.devPlatform;
        this.externalId = dev.externalId;
    }
}
