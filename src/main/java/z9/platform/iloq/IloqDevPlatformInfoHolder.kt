/*
 * Registers the iLOQ platform's device-creation template types. Both the integration controller
 * and the door type map to the same DevCreationTemplateData_ILOQ factory class.
 */
package z9.platform.iloq

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.api.DevCreationTemplateType
import z9.om.dev.DevPlatform
import z9.platform.DevPlatformInfo
import z9.platform.DevPlatformInfoBuilder
import z9.platform.DevPlatformInfoHolder

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class IloqDevPlatformInfoHolder : DevPlatformInfoHolder {

    /**
     * Returns one shared DevPlatformInfo, built once when the companion initializes.
     */
    override val instance: DevPlatformInfo
        get() = INSTANCE

    companion object {
        private val INSTANCE: DevPlatformInfo = DevPlatformInfoBuilder(DevPlatform.ILOQ)
                .add(DevCreationTemplateType.IO_CONTROLLER_ILOQ_INTEGRATION, DevCreationTemplateData_ILOQ.Factory::class.java)
                .add(DevCreationTemplateType.DOOR_ILOQ, DevCreationTemplateData_ILOQ.Factory::class.java)
                .build()
    }
}
