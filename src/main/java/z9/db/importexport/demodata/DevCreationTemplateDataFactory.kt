/*
 * Contract for a platform's creation-template maker: first produce default params for a template
 * type, then, possibly after they are edited, turn the params into a DevCreationTemplateData ready
 * to generate objects.
 */
package z9.db.importexport.demodata

import z9.om.api.DevCreationTemplateParams
import z9.om.api.DevCreationTemplateType
import z9.om.cred.datalayout.DataLayout

/** A platform's maker of creation templates; registered by class in its DevPlatformInfo, needs a no-arg constructor. */
interface DevCreationTemplateDataFactory {
    /** Params for the type, with the platform's defaults filled in. */
    fun createDevCreationTemplateParams(type: DevCreationTemplateType): DevCreationTemplateParams

    /**
     * Takes a non-null nodeId and language, although DevCreationTemplateData itself accepts nulls
     * for both.
     */
    fun createTemplateData(nodeId: Long, language: String, devCreationTemplateParams: DevCreationTemplateParams, dataLayouts: List<DataLayout>): DevCreationTemplateData
}
