/*
 * Builds an isolated world per test: the iLOQ stub, an in-memory H2 database and a DaemonConfig
 * pointing the driver at the stub, joined into Z9DaemonGlobals. Tests seed data with
 * addController, arrange and read iLOQ through remoteApi and addLockLog, start the drivers, then
 * use tx and await to see background results; close stops the drivers before the stub and database
 * they use.
 */
package z9.drivers.iloq

import com.google.gson.JsonParser
import iloqstub.IloqApiStub
import io.ktor.client.HttpClient
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.UUID
import org.hibernate.Session
import z9.config.DaemonConfig
import z9.config.IloqDriverConfig
import z9.daemon.Z9Daemon
import z9.daemon.Z9DaemonGlobals
import z9.db.DbSessionFactory
import z9.drivers.DriverBase
import z9.drivers.diagnostics.HealthCheckHandler
import z9.drivers.iloq.api.IloqApi
import z9.om.Account
import z9.om.Node
import z9.om.Site
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.types.Controller

/**
 * The iLOQ stand-in on a free port, an in-memory H2 database and the daemon's drivers joined to
 * them as Z9Daemon joins them.
 */
class IloqTestFixture(configure: DaemonConfig.() -> Unit = {}) : AutoCloseable {
    // stub.port, not the 0 passed here, is what every URL uses.
    val stub: IloqApiStub = IloqApiStub("stubs/iloqstub/iloq-data.json", 0).start()
    val config = DaemonConfig().apply {
        iloqDriverConfig = IloqDriverConfig().apply { managerServerUrl = "http://localhost:${stub.port}" }
        // configure runs after the default driver config, so a test can change it or add the
        // publisher config.
        configure()
    }
    // A random database name gives each fixture its own database; DB_CLOSE_DELAY=-1 keeps it alive
    // between sessions instead of dropping it when the last connection closes.
    val globals = Z9DaemonGlobals(
        config,
        DbSessionFactory.build("jdbc:h2:mem:${UUID.randomUUID()};DB_CLOSE_DELAY=-1", "sa", ""),
        HealthCheckHandler(),
    )
    // Set by startDrivers and read by close to stop them.
    var drivers: List<DriverBase> = emptyList()
    private val remoteClients = ArrayList<HttpClient>()

    fun startDrivers(): List<DriverBase> = Z9Daemon.startDrivers(globals).also { drivers = it }

    // Commits only when block returns; on an exception nothing is committed and the session is
    // still closed. Returned entities are detached, so later changes to them aren't saved.
    fun <T> tx(block: (Session) -> T): T {
        val session = globals.sessionFactory.openSession()
        try {
            session.beginTransaction()
            val result = block(session)
            session.transaction.commit()
            return result
        } finally {
            session.close()
        }
    }

    /** An enabled iLOQ integration Controller for the stand-in's customer DEMO / lock group LG-1. */
    fun addController(password: String = "secret"): Int = tx { s ->
        val account = Account().apply { name = "Acme" }
        val node = Node().apply { name = "Default" }
        // LG-1 and DEMO are the lock group and customer that remoteApi also logs in to; the
        // password is the only credential a test varies.
        val site = Site().apply { name = "Demo"; externalId = "LG-1"; devPlatform = DevPlatform.ILOQ; this.account = account }
        val controller = Controller().apply {
            name = "iLOQ"; externalId = "DEMO"; devPlatform = DevPlatform.ILOQ
            devMod = DevMod.IO_CONTROLLER_ILOQ_INTEGRATION; devSubType = devMod.devSubType; enabled = true
            this.site = site; this.node = node; this.account = account
            devConfig.username = "api"; devConfig.password = password
        }
        listOf(account, node, site, controller).forEach { s.persist(it) }
        // unid is read after persist, inside the transaction.
        controller.unid
    }

    // Checks the condition first, then every 200 ms; past the deadline it throws AssertionError
    // naming what was awaited.
    fun await(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(200)
        }
    }

    /** A second client logged in to the stand-in (DEMO / LG-1), to arrange and read its state as iLOQ shows it. */
    fun remoteApi(): IloqApi {
        // Kept so that close can close it.
        val client = IloqApi.createHttpClient().also { remoteClients.add(it) }
        return IloqApi(client).apply { connect("http://localhost:${stub.port}", "DEMO", "api", "secret", "LG-1") }
    }

    /** Adds a lock log "now" through the stand-in's control route; returns its DeviceLog_ID. */
    fun addLockLog(lockId: String, accessTypeMask: Int, deviceLogTypeMask: Int = 0): String {
        val body = """{"CustomerCode":"DEMO","FLock_ID":"$lockId","AccessTypeMask":$accessTypeMask,""" +
            """"DeviceLogTypeMask":$deviceLogTypeMask}"""
        val request = HttpRequest.newBuilder(URI("http://localhost:${stub.port}/control/lockLog"))
            .POST(HttpRequest.BodyPublishers.ofString(body)).build()
        val response = java.net.http.HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString())
        // Any status but 200 fails with the status and body.
        check(response.statusCode() == 200) { "control/lockLog: ${response.statusCode()} ${response.body()}" }
        return JsonParser.parseString(response.body()).asJsonObject["DeviceLog_ID"].asString
    }

    override fun close() {
        // Drivers stop first, while the stub and database they use are still up.
        Z9Daemon.stopDrivers(globals, drivers)
        remoteClients.forEach { it.close() }
        stub.stop()
        globals.sessionFactory.close()
    }
}
