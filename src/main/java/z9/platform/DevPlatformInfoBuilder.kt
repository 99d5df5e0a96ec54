/*
 * Collects creation template factory classes per type and freezes them into a DevPlatformInfo.
 */
package z9.platform

import z9.db.importexport.demodata.DevCreationTemplateDataFactory
import z9.om.api.DevCreationTemplateType
import z9.om.dev.DevPlatform

/** Builds a DevPlatformInfo: `DevPlatformInfoBuilder(platform).add(type, factoryClass).build()`. */
class DevPlatformInfoBuilder(private val platform: DevPlatform) {
    /**
     * LinkedHashMap keeps the add order, and adding a type twice keeps the later class.
     */
    private val factoryClasses = LinkedHashMap<DevCreationTemplateType, Class<out DevCreationTemplateDataFactory>>()

    fun add(type: DevCreationTemplateType, factoryClass: Class<out DevCreationTemplateDataFactory>): DevPlatformInfoBuilder {
        factoryClasses[type] = factoryClass
        return this
    }

    /**
     * Copies the map, so later add calls do not change an info already built.
     */
    fun build(): DevPlatformInfo = DevPlatformInfo(platform, LinkedHashMap(factoryClasses))
}
