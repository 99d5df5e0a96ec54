/*
 * Builds the database objects for a new iLOQ device from a creation template. The nested Factory
 * makes the params, with username/password authentication as the default, and makes the
 * template-data instance. generateData then picks a branch by template type. For the integration
 * controller it returns one result list in a fixed order: any missing phone and RFID credential
 * templates, then an optional new Site, then the configured Controller. Door templates always end
 * in an exception.
 */
package z9.platform.iloq

import java.io.Serializable

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.hibernate.Session
import org.joda.time.DateTimeZone

import z9.brand.iloq.IloqCredTemplates
import z9.db.DbFacade
import z9.db.UniqueNameHelper
import z9.db.importexport.demodata.DevCreationTemplateData
import z9.db.importexport.demodata.DevCreationTemplateDataFactory
import z9.db.importexport.demodata.DevCreationTemplateDataResult
import z9.drivers.spcore.SpCoreDriverHelper
import z9.license.LicenseFacade
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.Account
import z9.om.Node
import z9.om.SFObject
import z9.om.Site
import z9.om.api.DevCreationTemplateParams
import z9.om.api.DevCreationTemplateType
import z9.om.cred.CredTemplate
import z9.om.cred.datalayout.DataLayout
import z9.om.dev.Dev
import z9.om.dev.DevAuthenticationType
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevSubType
import z9.om.dev.DevUse
import z9.om.dev.types.Controller
import z9.om.evt.EvtSiteRef
import z9.presentation.StringFormatter
import z9.util.NullSafe
import z9.xml.SiteRef

@NoObfuscate(reason = NoObfuscateReason.EXTERNAL)
class DevCreationTemplateData_ILOQ(nodeId: Long?,
                                   language: String?,
                                   devCreationTemplateParams: DevCreationTemplateParams,
                                   private val dataLayouts: List<DataLayout>) : DevCreationTemplateData(nodeId, language, devCreationTemplateParams) {
    class Factory : DevCreationTemplateDataFactory {
        /**
         * Every iLOQ template type starts with username/password authentication.
         */
        override fun createDevCreationTemplateParams(type: DevCreationTemplateType): DevCreationTemplateParams {
            val result = DevCreationTemplateParams(type)
            result.authenticationType = DevAuthenticationType.USERNAME_PASSWORD
            return result
        }

        override fun createTemplateData(nodeId: Long, language: String, devCreationTemplateParams: DevCreationTemplateParams, dataLayouts: List<DataLayout>): DevCreationTemplateData {
            return DevCreationTemplateData_ILOQ(nodeId, language, devCreationTemplateParams, dataLayouts)
        }
    }

    /**
     * Only the controller and door types are accepted, and any other type throws
     * IllegalArgumentException. The door branch also throws, from generateData_Door, so only the
     * controller type returns a result.
     */
    override fun generateData(session: Session, node: Node, parentDev: Dev, account: Account?): DevCreationTemplateDataResult {
        return when (devCreationTemplateParams.type) {
            DevCreationTemplateType.IO_CONTROLLER_ILOQ_INTEGRATION -> generateData_Controller(session, node, parentDev, account)
            DevCreationTemplateType.DOOR_ILOQ -> generateData_Door(session, node, parentDev, account)
            else -> throw IllegalArgumentException("Unknown/unsupported DevCreationTemplateType: ${devCreationTemplateParams.type}")
        }
    }

    /**
     * Verifies the iLOQ platform license for the account before any object is built. parentDev
     * becomes the controller's physical parent, and node and account are copied onto it.
     */
    private fun generateData_Controller(session: Session, node: Node, parentDev: Dev?, account: Account?): DevCreationTemplateDataResult {
        LicenseFacade.verifyDevPlatform(z9.om.dev.DevPlatform.ILOQ, account)

        val stringFormatter = StringFormatter.INSTANCE(language)
        val result = ArrayList<SFObject>()

        // A credential template is created only when none with this tag is found. With a null
        // account the lookup uses the tag alone. Otherwise the lookup is scoped to the account's
        // unid, and the new template is given that same account.
        val existingPhone: CredTemplate? = if (account == null) {
            DbFacade.findCredTemplateByTag(session, "ILOQ_PHONE")
        } else {
            DbFacade.findCredTemplateByTagAndAccount(session, "ILOQ_PHONE", account.unid.toInt())
        }
        if (existingPhone == null) {
            logger.info("Creating CredTemplate for iLOQ Phone Key, existing not found")
            val phoneTemplate = IloqCredTemplates.ILOQ_PHONE()
            phoneTemplate.account = account
            result.add(phoneTemplate)
        }

        // Same lookup-or-create rule as the phone template, applied to the RFID tag template.
        val existingRfid: CredTemplate? = if (account == null) {
            DbFacade.findCredTemplateByTag(session, "ILOQ_RFID")
        } else {
            DbFacade.findCredTemplateByTagAndAccount(session, "ILOQ_RFID", account.unid.toInt())
        }
        if (existingRfid == null) {
            logger.info("Creating CredTemplate for iLOQ RFID Tag Key, existing not found")
            val rfidTemplate = IloqCredTemplates.ILOQ_RFID()
            rfidTemplate.account = account
            result.add(rfidTemplate)
        }

        val cParent = Controller()
        cParent.devConfig.devCreationTemplateType = devCreationTemplateParams.type
        // applyTo runs before the fixed fields below, so platform, mod, use and subtype overwrite
        // anything the params set. Name, timeZone and ignoreDaylightSavings from the params are
        // kept, and they are only defaulted when still null.
        devCreationTemplateParams.applyTo(cParent, session)
        cParent.enabled = true
        cParent.devPlatform = DevPlatform.ILOQ
        cParent.devMod = DevMod.IO_CONTROLLER_ILOQ_INTEGRATION
        if (cParent.name == null) {
            // The default name is the devMod text formatted in the template's language.
            cParent.name = stringFormatter.devModToStr(cParent.devMod)
        }
        cParent.devSubType = cParent.devMod.devSubType

        cParent.controllerConfig.devCreationTemplateType = devCreationTemplateParams.type
        cParent.devUse = DevUse.IO_CONTROLLER_SECONDARY
        // This replaces the subtype taken from devMod above, so the stored subtype is
        // IO_CONTROLLER_INTEGRATION.
        cParent.devSubType = DevSubType.IO_CONTROLLER_INTEGRATION
        cParent.physicalParent = parentDev
        cParent.node = node
        cParent.account = account
        if (cParent.timeZone == null) {
            // The time zone is resolved through DbFacade, with the JVM default zone id as the
            // fallback argument. It is then mapped to the controller's preferred id.
            cParent.timeZone = SpCoreDriverHelper.mapTimeZoneIdToControllerPreferred(DbFacade.getTimeZone(cParent, DateTimeZone.getDefault().id))
        }
        if (cParent.ignoreDaylightSavings == null) {
            cParent.ignoreDaylightSavings = false
        }

        cParent.controllerConfig.language = language
        cParent.controllerConfig.devInitiatesConnection = false

        // This runs after the name default is applied, so the uniqueness check sees the final
        // name.
        UniqueNameHelper.ensureNameUnique_Dev(cParent, session)

        // Handle site creation/lookup
        val siteParams = devCreationTemplateParams.site
        // A unid in the site params means reuse. The Site must load, and when an account is given,
        // the site must belong to it; a site with no account is rejected in that case.
        if (siteParams?.unid != null) {
            // Lookup existing site by unid
            val site = session.get(Site::class.java, siteParams.unid)
            if (site == null) {
                throw IllegalStateException("Unable to load Site by unid from $siteParams")
            } else {
                // Ensure the site belongs to the given account
                if (account != null && (site.account == null || !NullSafe.equals(site.account.unid, account.unid))) {
                    throw IllegalArgumentException("Site ${SiteRef(site)} does not belong to account")
                }
                logger.info("Loaded ${SiteRef(site)}")
                cParent.site = site
            }
        } else if (siteParams != null) {
            // Create new site
            val site = Site()
            // Site params without a unid create a new Site. It is named "iLOQ Site" when no name
            // is given.
            site.devPlatform = DevPlatform.ILOQ
            site.name = siteParams.name ?: "iLOQ Site"
            site.externalId = siteParams.externalId
            site.account = account
            // The new site takes the JVM default zone id directly, not the controller's mapped
            // zone.
            site.timeZone = DateTimeZone.getDefault().id
            logger.info("Created Site name=${site.name} externalId=${site.externalId}")
            result.add(site)
            cParent.site = site
        } else {
            // Without site params the controller is still created, just with no site.
            logger.warn("No site provided -- iLOQ LockGroup_ID must be configured on a Site before the driver can connect")
        }

        // The controller goes last, after the templates and the new site it may reference.
        result.add(cParent)
        return DevCreationTemplateDataResult(result)
    }

    private fun generateData_Door(session: Session, node: Node, parentDev: Dev?, account: Account?): DevCreationTemplateDataResult {
        // This template type is registered but always throws, so no door objects are ever built
        // here.
        throw UnsupportedOperationException("iLOQ doors are created dynamically by the driver during sync")
    }

    companion object {
        private val logger: Logger = LogManager.getLogger(DevCreationTemplateData_ILOQ::class.java)
        @Suppress("PrivatePropertyName", "SimplifyBooleanWithConstants")
        private const val AUTO_CREATE_CRED_TEMPLATES = true
    }
}
