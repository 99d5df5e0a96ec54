/*
 * Runs the iLOQ driver and the callback publisher together against the iLOQ stub and an in-memory
 * database, checking that lock logs become Evts through the webhook, that signatures are enforced,
 * that a repeated payload is saved once and that health checks pass. The class has one instance,
 * so one fixture serves all tests; its drivers start in init under a mocked licence, and tests
 * wait for the driver's connect sync before relying on Door L-1.
 */
package z9.drivers.iloq

import com.google.gson.Gson
import com.google.gson.JsonPrimitive
import io.mockk.Runs
import io.mockk.every
import io.mockk.just
import io.mockk.mockkObject
import io.mockk.unmockkObject
import java.net.ServerSocket
import java.nio.file.Path
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.apache.commons.codec.binary.Hex
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir
import z9.config.IloqCallbackPublisherConfig
import z9.config.KeystoreConfig
import z9.daemon.Z9Daemon
import z9.db.DbFacade
import z9.drivers.iloq.api.om.DeviceLogArrivedData
import z9.drivers.iloq.api.om.WebhookPayload
import z9.license.LicenseException
import z9.license.LicenseFacade
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.state.CommState
import z9.om.dev.types.Controller
import z9.om.evt.Evt
import z9.om.evt.EvtCodeAndSubCode
import z9.platform.DevPlatformMgr

/** One daemon (driver + publisher, behind the mocked licence) shared by the tests of this class. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class IloqCallbackPublisherTest {
    private val key = "sign-key"
    /**
     * Binds and frees port 0 to find a free port, then uses it both as the publisher's listen port
     * and in its callbackUrl, so the callback URL reaches this very publisher.
     */
    private fun fixture(port: Int = ServerSocket(0).use { it.localPort }) = IloqTestFixture {
        iloqCallbackPublisherConfig = IloqCallbackPublisherConfig().apply {
            isRun = true; signKey = key; callbackUrl = "http://localhost:$port"; webServerConfig.listenPort = port
        }
    }

    /**
     * Initializers run in declaration order before init, so the controller is in the database
     * before the drivers start.
     */
    private val f = fixture()
    private val base = f.config.iloqCallbackPublisherConfig!!.callbackUrl
    private val controllerUnid = f.addController()
    private val http = HttpClient.newHttpClient()

    init {
        DevPlatformMgr.loadDevPlatformInfoHolders(Z9Daemon.PLATFORM_HOLDER_CLASS_NAMES)
        startLicensed(f)
    }

    private fun startLicensed(fixture: IloqTestFixture) {
        // The licence is mocked only while the drivers start and unmocked in finally, even when
        // the count check fails, so the licence test below meets the real check; two drivers means
        // the driver and the publisher.
        mockkObject(LicenseFacade)
        try {
            every { LicenseFacade.verifyDevPlatformForDriver(any()) } just Runs
            assertEquals(2, fixture.startDrivers().size)
        } finally {
            unmockkObject(LicenseFacade)
        }
    }

    @AfterAll
    fun close() = f.close()

    private fun send(url: String, body: String? = null, signature: String? = null): Int {
        val b = HttpRequest.newBuilder(URI.create(url))
        // The header is sent only when given, for the missing-signature case; without a body the
        // request is a GET.
        signature?.let { b.header("Webhook-Signature", it) }
        val req = if (body == null) b.GET() else b.POST(HttpRequest.BodyPublishers.ofString(body))
        return http.send(req.build(), HttpResponse.BodyHandlers.discarding()).statusCode()
    }

    /**
     * Hex HMAC-SHA256 of the body keyed by signKey; signing the body plus one space gives a value
     * that doesn't match.
     */
    private fun sign(body: String) = Hex.encodeHexString(
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key.toByteArray(), "HmacSHA256")) }.doFinal(body.toByteArray()))

    /**
     * Data is a JSON string holding the serialized DeviceLogArrivedData, not a nested object;
     * DeviceLogTypeMask 4 maps to DOOR_ACCESS_GRANTED.
     */
    private fun payload(goingDateUtc: String) = Gson().let { g ->
        g.toJson(WebhookPayload(Data = JsonPrimitive(g.toJson(
            DeviceLogArrivedData(DeviceLogTypeMask = 4, FLock_ID = "L-1", GoingDateUtc = goingDateUtc)))))
    }

    /** The Evts saved while block runs. */
    private fun newEvts(block: () -> Unit): List<Evt> {
        // coalesce gives 0 on an empty table; Evts with a unid above this mark count as new.
        val max = f.tx { it.createQuery("select coalesce(max(e.unid), 0) from Evt e", Integer::class.java).singleResult }
        block()
        return f.tx { it.createQuery("from Evt e where e.unid > :u", Evt::class.java).setParameter("u", max.toInt()).list() }
    }

    /** Waits for the driver's connect sync (locks imported as Doors, webhook registered); returns Door L-1's unid. */
    private fun doorL1(): Int {
        f.await("controller ONLINE") { f.tx { it.get(Controller::class.java, controllerUnid).commState } == CommState.ONLINE }
        return f.tx { DbFacade.findDevByExternalId(it, "L-1", DevPlatform.ILOQ, DevType.DOOR)!!.unid }
    }

    @Test
    fun `a lock log at iLOQ reaches the publisher through the driver's webhook and becomes an Evt`() {
        val door = doorL1()
        // The stub's control route adds a lock log at iLOQ; its Evt is expected to be saved by the
        // time send returns, with door and controller resolved.
        val evts = newEvts {
            assertEquals(200, send("http://localhost:${f.stub.port}/control/lockLog",
                """{"CustomerCode":"DEMO","FLock_ID":"L-1","AccessTypeMask":4,"DeviceLogTypeMask":4}"""))
        }
        val evt = evts.single()
        assertEquals(EvtCodeAndSubCode.DOOR_ACCESS_GRANTED, evt.evtCode)
        assertEquals(door, evt.evtDevRef.unid)
        assertEquals(controllerUnid, evt.evtControllerRef.unid)
    }

    @Test
    fun `a signed payload posted twice to the controller's unid is saved once`() {
        val door = doorL1()
        // Each test has its own GoingDateUtc, so the payloads differ between tests.
        val body = payload("2025-02-01T10:00:00Z")
        val evts = newEvts {
            repeat(2) { assertEquals(200, send("$base/iloq/callback/$controllerUnid", body, sign(body))) }
        }
        assertEquals(listOf(door), evts.map { it.evtDevRef.unid })
    }

    @Test
    fun `a missing or wrong signature answers 401 and saves nothing`() {
        val body = payload("2025-03-01T10:00:00Z")
        val evts = newEvts {
            // No header, then a signature over a different body.
            assertEquals(401, send("$base/iloq/callback/$controllerUnid", body))
            assertEquals(401, send("$base/iloq/callback/$controllerUnid", body, sign(body + " ")))
        }
        assertEquals(emptyList(), evts)
    }

    @Test
    fun `health check answers 200 while the drivers are healthy`() {
        assertEquals(200, send("$base/iloq/health-check"))
        assertTrue(Z9Daemon.healthCheckDrivers(f.drivers))
    }

    @Test
    fun `over HTTPS the publisher makes its keystore and answers its own health check`(@TempDir dir: Path) {
        // A second fixture with its own port and database; the HTTPS settings are made before
        // startLicensed, when the drivers read the config, and ks.p12 doesn't exist yet in the
        // fresh temp dir.
        fixture().use { g ->
            g.config.iloqCallbackPublisherConfig!!.webServerConfig.apply {
                isUseHttps = true
                keystoreConfig = KeystoreConfig().apply { keystore = dir.resolve("ks.p12").toString(); keystorePassword = "changeit" }
            }
            startLicensed(g)
            assertTrue(Z9Daemon.healthCheckDrivers(g.drivers))
        }
    }

    @Test
    fun `without a licence the publisher is refused and the driver alone runs`() {
        // Outside startLicensed the real licence check runs: the publisher throws, yet
        // startDrivers still returns the driver, alone and healthy.
        fixture().use { g ->
            assertFailsWith<LicenseException> { IloqCallbackPublisher().run(g.globals, ThreadGroup("refused")) }
            val drivers = g.startDrivers()
            assertEquals(listOf(IloqDriver::class), drivers.map { it::class })
            assertTrue(Z9Daemon.healthCheckDrivers(drivers))
        }
    }
}
