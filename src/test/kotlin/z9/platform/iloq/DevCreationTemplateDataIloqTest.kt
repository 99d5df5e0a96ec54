/*
 * Tests the iLOQ controller-creation template through the same path the platform takes:
 * DevPlatformMgr finds the ILOQ factory class for a template type, the factory makes params and
 * template data, and generateData runs in an open session on a fresh in-memory H2 database. Every
 * test gets its own database with a persisted account, node and parent controller. licensed() lets
 * the licence check pass only for the block it wraps.
 */
package z9.platform.iloq

import io.mockk.Runs
import io.mockk.every
import io.mockk.just
import io.mockk.mockkObject
import io.mockk.unmockkObject
import java.nio.file.Path
import java.util.UUID
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import z9.daemon.Z9Daemon
import z9.db.DbSessionFactory
import z9.db.importexport.demodata.DevCreationTemplateData
import z9.license.LicenseException
import z9.license.LicenseFacade
import z9.om.Account
import z9.om.Node
import z9.om.Site
import z9.om.api.DevCreationTemplateSiteParams
import z9.om.api.DevCreationTemplateType
import z9.om.cred.CredTemplate
import z9.om.dev.DevPlatform
import z9.om.dev.types.Controller
import z9.platform.DevPlatformMgr
import z9.tools.CreateIloqControllerExample

/** The iLOQ controller-creation template as the platform uses it: factory from DevPlatformMgr, generateData in a session. */
class DevCreationTemplateDataIloqTest {
    /**
     * The random name gives each test instance its own database; DB_CLOSE_DELAY=-1 keeps it alive
     * while no connection is open, until the JVM exits.
     */
    private val sf = DbSessionFactory.build("jdbc:h2:mem:${UUID.randomUUID()};DB_CLOSE_DELAY=-1", "sa", "")
    private val session = sf.openSession().also { it.beginTransaction() }
    private val acme = Account().apply { name = "Acme" }
    private val node = Node().apply { name = "Default" }
    /** The parent Dev; its name is the template's default controller name and its time zone the one inherited. */
    private val host = Controller().apply { name = "iLOQ Integration"; timeZone = "Europe/Helsinki"; this.node = node }

    init {
        // The daemon's platform holders must be registered before template() can look up
        // DevPlatform.ILOQ.
        DevPlatformMgr.loadDevPlatformInfoHolders(Z9Daemon.PLATFORM_HOLDER_CLASS_NAMES)
        listOf(acme, node, host).forEach(session::persist)
    }

    @AfterEach
    fun close() {
        session.close()
        sf.close()
    }

    private fun template(
        type: DevCreationTemplateType = DevCreationTemplateType.IO_CONTROLLER_ILOQ_INTEGRATION,
        site: DevCreationTemplateSiteParams = DevCreationTemplateSiteParams(name = "Demo", externalId = "LG-1"),
    ): DevCreationTemplateData {
        // Made by reflection, so the factory class needs a no-argument constructor.
        val factory = DevPlatformMgr.getDevPlatformInfo(DevPlatform.ILOQ)!!.getFactoryClass(type)!!.getDeclaredConstructor().newInstance()
        val params = factory.createDevCreationTemplateParams(type).apply {
            externalId = "DEMO"; username = "api"; password = "secret"; this.site = site
        }
        return factory.createTemplateData(node.unid.toLong(), "en", params, emptyList())
    }

    private fun generate(t: DevCreationTemplateData = template()) = t.generateData(session, node, host, acme).objects

    private fun licensed(block: () -> Unit) {
        mockkObject(LicenseFacade)
        try {
            every { LicenseFacade.verifyDevPlatform(any(), any()) } just Runs
            block()
        } finally {
            // Unmocked in finally, so a failing assertion does not leave the licence check stubbed
            // for later tests.
            unmockkObject(LicenseFacade)
        }
    }

    @Test
    fun `behind the licence it builds cred templates, a new site and the controller, and once saved a rerun adds no templates`() = licensed {
        val objs = generate()
        assertEquals(listOf(CredTemplate::class, CredTemplate::class, Site::class, Controller::class), objs.map { it::class })
        assertEquals(listOf("ILOQ_PHONE", "ILOQ_RFID"), objs.take(2).map { (it as CredTemplate).tag })
        val site = objs[2] as Site
        assertEquals(listOf("Demo", "LG-1", acme), listOf(site.name, site.externalId, site.account))
        val c = objs[3] as Controller
        assertSame(site, c.site)
        // The host already holds the default name, so the new controller is expected to get it
        // with the suffix 2; its time zone comes from the host.
        assertEquals(listOf("iLOQ Integration 2", "DEMO", "Europe/Helsinki", "api", "secret"),
            listOf(c.name, c.externalId, c.timeZone, c.devConfig.username, c.devConfig.password))
        assertEquals(DevCreationTemplateType.IO_CONTROLLER_ILOQ_INTEGRATION, c.controllerConfig.devCreationTemplateType)
        assertEquals(DevPlatform.ILOQ, c.devPlatform)
        assertTrue(c.enabled)

        objs.forEach(session::persist)
        session.flush()
        // Once the two cred templates are stored, a rerun makes only a site and a controller.
        assertEquals(listOf(Site::class, Controller::class), generate().map { it::class })
    }

    @Test
    fun `an existing site is taken by unid only when it belongs to the account`() = licensed {
        val other = Account().apply { name = "Other" }
        val theirs = Site().apply { name = "Theirs"; account = other }
        val ours = Site().apply { name = "Ours"; account = acme }
        listOf(other, theirs, ours).forEach(session::persist)
        // A site of the same account is reused by unid as the controller's site.
        assertSame(ours, (generate(template(site = DevCreationTemplateSiteParams(unid = ours.unid))).last() as Controller).site)
        assertFailsWith<IllegalArgumentException> { generate(template(site = DevCreationTemplateSiteParams(unid = theirs.unid))) }
    }

    @Test
    fun `doors are not created through the template`() {
        // Not wrapped in licensed(), so the door type must be refused before any licence check.
        assertFailsWith<UnsupportedOperationException> { generate(template(DevCreationTemplateType.DOOR_ILOQ)) }
    }

    @Test
    fun `without a licence the controller is refused, and the example exits with 2`(@TempDir dir: Path) {
        // Here LicenseFacade is not mocked, so its real check runs and must throw.
        assertFailsWith<LicenseException> { generate() }
        val config = dir.resolve("daemon.json").toFile().apply { writeText("""{"databaseUrl":"jdbc:h2:mem:${UUID.randomUUID()}"}""") }
        // The example gets a config naming only a fresh in-memory database, then customer code,
        // user, password, lock group and site name; without a licence it must return 2.
        assertEquals(2, CreateIloqControllerExample.run(arrayOf(config.path, "DEMO", "api", "secret", "LG-1", "Demo")))
    }
}
