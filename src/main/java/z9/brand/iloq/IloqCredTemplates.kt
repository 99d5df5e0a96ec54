/*
 * Builds the two iLOQ credential templates, phone key and RFID tag key, as fresh CredTemplates
 * that differ only in display name, tag and credential technology.
 */
package z9.brand.iloq

import z9.om.cred.CredTemplate
import z9.om.cred.CredTechnology

/** The iLOQ credential templates; each call returns a new, unsaved CredTemplate. */
object IloqCredTemplates {
    @JvmStatic
    fun ILOQ_PHONE(): CredTemplate = credTemplate("iLOQ Phone Key", "ILOQ_PHONE", CredTechnology.ILOQ_PHONE)

    @JvmStatic
    fun ILOQ_RFID(): CredTemplate = credTemplate("iLOQ RFID Tag Key", "ILOQ_RFID", CredTechnology.ILOQ_RFID)

    /**
     * The tag is what DbFacade.findCredTemplateByTag looks a template up by; when several share
     * one, the lowest unid wins.
     */
    private fun credTemplate(name: String, tag: String, credTechnology: CredTechnology): CredTemplate {
        val template = CredTemplate()
        template.name = name
        template.tag = tag
        template.cardPinTemplate.credTechnology = credTechnology
        return template
    }
}
