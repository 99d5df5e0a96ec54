/*
 * Embedded connection settings of a Dev; DevCreationTemplateParams.applyTo writes username and
 * password here.
 */
package z9.om.dev;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

import z9.om.api.DevCreationTemplateType;

/** Connection settings of a Dev (embedded in it). */
@Embeddable
public class DevConfig {
    public String username;
    public String password;

    /** unid of the EncryptionKey holding this Dev's key, if any. */
    public Integer encryptionKeyRef;

    // Own column name: ControllerConfig (same table) has a field of the same name.
    @Enumerated(EnumType.STRING)
    @Column(name = "devConfig_devCreationTemplateType")
    public DevCreationTemplateType devCreationTemplateType;
}
