package z9.platform

import z9.db.importexport.demodata.DevCreationTemplateDataFactory
import z9.om.api.DevCreationTemplateType
import z9.om.dev.DevPlatform

/** What a platform module offers: its DevPlatform and the factory class for each creation template type. */
class DevPlatformInfo(
    val platform: DevPlatform,
    val factoryClasses: Map<DevCreationTemplateType, Class<out DevCreationTemplateDataFactory>>,
) {
    /** The factory class registered for the type, or null when this platform has none. */
    fun getFactoryClass(type: DevCreationTemplateType): Class<out DevCreationTemplateDataFactory>? = factoryClasses[type]
}
