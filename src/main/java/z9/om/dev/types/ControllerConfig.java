/*
 * Controller-only embedded settings, stored in the shared Dev table next to DevConfig's columns.
 */
package z9.om.dev.types;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

import z9.om.api.DevCreationTemplateType;

/** Controller-only settings (embedded in Controller). */
@Embeddable
public class ControllerConfig {
    // Own column name: DevConfig (same table) has a field of the same name.
    @Enumerated(EnumType.STRING)
    @Column(name = "controllerConfig_devCreationTemplateType")
    public DevCreationTemplateType devCreationTemplateType;

    public String language;
    /**
     * Boolean rather than boolean, so null can mean not given; when every column is null this
     * object loads as null, which Controller's post-load hook replaces.
     */
    public Boolean devInitiatesConnection;
}
