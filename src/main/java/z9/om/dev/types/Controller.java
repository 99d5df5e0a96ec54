/*
 * Controller device: a Dev subclass that fixes its devType, links a Site and carries its own
 * embedded settings, kept non-null the same way as Dev's.
 */
package z9.om.dev.types;

import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.PostLoad;

import z9.om.Site;
import z9.om.dev.Dev;
import z9.om.dev.DevType;

/** A controller Dev (for iLOQ: the integration with one customer's lock system). */
@Entity
public class Controller extends Dev {
    @ManyToOne
    public Site site;

    @Embedded
    public ControllerConfig controllerConfig = new ControllerConfig();

    /**
     * Runs for new objects and when Hibernate instantiates one; for a loaded row the stored
     * devType then overwrites this default.
     */
    public Controller() {
        devType = DevType.IO_CONTROLLER;
    }

    // Hibernate loads an embedded object whose columns are all null as null.
    @PostLoad
    protected void initControllerConfigAfterLoad() {
        if (controllerConfig == null) controllerConfig = new ControllerConfig();
    }
}
