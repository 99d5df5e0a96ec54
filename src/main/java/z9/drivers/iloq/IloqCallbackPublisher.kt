/*
 * Runs an embedded Javalin web server that receives iLOQ webhook callbacks and stores them as
 * events. run builds the server for HTTP or HTTPS from the daemon config and starts it, then
 * creates the executor that join, getThreads and healthCheck rely on, so those need run to have
 * finished. A POST to /iloq/callback/{id} is checked against an HMAC signature when a signKey is
 * set. It is then matched to an enabled iLOQ integration Controller, parsed into device-log data,
 * converted by Domain2Iloq and saved unless a duplicate event already exists. The path and signKey
 * match what IloqDriver.registerWebhook registers.
 */
package z9.drivers.iloq

import org.apache.logging.log4j.Logger
import z9.util.UnobfuscatedLoggerFactory
import com.google.gson.Gson
import io.javalin.Javalin
import io.javalin.apibuilder.ApiBuilder
import io.javalin.http.Context
import org.apache.commons.codec.binary.Hex
import org.eclipse.jetty.server.HttpConfiguration
import org.eclipse.jetty.server.HttpConnectionFactory
import org.eclipse.jetty.server.SecureRequestCustomizer
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.server.SslConnectionFactory
import org.eclipse.jetty.util.ssl.SslContextFactory
import z9.config.IloqCallbackPublisherConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.RoundRobinScheduledExecutorService
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.diagnostics.HealthCheckHandler
import z9.drivers.iloq.api.om.DeviceLogArrivedData
import z9.drivers.iloq.api.om.IloqJson
import z9.drivers.iloq.api.om.WebhookPayload
import z9.license.LicenseFacade
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.types.Controller
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtDevRef
import z9.platform.DevPlatformMgr
import z9.util.KeystoreUtil
import z9.util.Logging
import z9.webserver.HttpStatusCodeException
import z9.xml.DevRef
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

private val logger: Logger =
    UnobfuscatedLoggerFactory.getLogger(IloqCallbackPublisher::class.java, "z9.drivers.iloq", "IloqCallbackPublisher")

/**
 * Driver entry point; its lifecycle is run, then stop and join.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class IloqCallbackPublisher : DriverBase(logger)
{
    companion object
    {
        // Platform checked against the license and the platform registry before the server starts.
        val PLATFORM: DevPlatform = DevPlatform.ILOQ
        // Also names the executor threads, wrapped in angle brackets.
        const val NAME = "iLOQ Callback Publisher"
    }

    // Set by stop(); volatile so threads other than the one calling stop() see the new value.
    @Volatile
    private var stopping = false

    // Kept so stop() can shut the server down; null until run has built it.
    private var javalin: Javalin? = null
    // Created at the end of run, so it stays null if server startup throws; healthCheck
    // dereferences it unconditionally.
    private var executor: RoundRobinScheduledExecutorService? = null

    private val gson: Gson = IloqJson.buildGson()
    private lateinit var healthCheckHandler: HealthCheckHandler
    // When null or blank, callbacks are accepted without a Webhook-Signature header.
    private var signKey: String? = null

    // Verifies the license and platform first, so an unlicensed daemon never opens a port, then
    // wires the database facade and health-check handler that request handlers use.
    override fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup)
    {
        LicenseFacade.verifyDevPlatformForDriver(PLATFORM)

        DevPlatformMgr.verifyDevPlatformsContains(PLATFORM)

        this.daemonGlobals = daemonGlobals
        this.dbFacade = DbFacade(logger, daemonGlobals)
        this.healthCheckHandler = daemonGlobals.healthCheckHandler

        // A missing publisher section falls back to the defaults of a new
        // IloqCallbackPublisherConfig.
        val config = daemonGlobals.daemonConfig.iloqCallbackPublisherConfig ?: IloqCallbackPublisherConfig()
        val webServerConfig = config.webServerConfig
        // A listenPort of 0 means unset and selects 7230. healthCheck repeats this rule, so both
        // must change together.
        val port = if (webServerConfig.listenPort != 0) webServerConfig.listenPort else 7230

        signKey = config.signKey

        // The HTTPS branch needs both keystoreConfig and a keystore path and fails run with
        // IllegalStateException if either is missing.
        val javalin = if (webServerConfig.isUseHttps)
        {
            val keystoreConfig = webServerConfig.keystoreConfig ?: throw IllegalStateException("useHttps=true, but no keystoreConfig")
            val keystore = keystoreConfig.keystore ?: throw IllegalStateException("useHttps=true, but no keystore")

            // Runs before Jetty is given the path, so a missing keystore file is generated instead
            // of failing at startup.
            KeystoreUtil.generateKeystoreIfMissing(keystoreConfig)

            val sslContextFactory = SslContextFactory.Server()
            sslContextFactory.setKeyStorePath(keystore)
            sslContextFactory.setKeyStorePassword(keystoreConfig.keystorePassword)

            val httpConfig = HttpConfiguration()
            httpConfig.setSecureScheme("https")
            httpConfig.setSecurePort(port)

            val customizer = SecureRequestCustomizer()
            // With SNI host checking off, Jetty does not reject requests whose host name differs
            // from the certificate, such as the localhost self-request in healthCheck.
            customizer.setSniHostCheck(false)
            httpConfig.addCustomizer(customizer)

            // @formatter:off
            Javalin.create {
                it.startup.showJavalinBanner = false
                it.jetty.port = port
                // The custom connector layers TLS over HTTP/1.1 on the same port that Javalin is
                // told to use.
                it.jetty.addConnector { server, _ ->
                    val ssl = SslConnectionFactory(sslContextFactory, "http/1.1")
                    val http = HttpConnectionFactory(httpConfig)
                    ServerConnector(server, ssl, http).apply { setPort(port) }
                }

                // Routes are POST /iloq/callback/{id} for webhook deliveries and GET
                // /iloq/health-check; both branches register identical routes and handlers.
                it.routes.apiBuilder {
                    ApiBuilder.path("iloq") {
                        ApiBuilder.path("callback/{id}") {
                            ApiBuilder.post { ctx: Context ->
                                val id = ctx.pathParam("id")
                                // Rejects an empty path id with 400 before any signature check or
                                // database work.
                                if (id.isEmpty())
                                {
                                    ctx.status(400).result("Blank id")
                                    return@post
                                }
                                handlePostCallback(ctx, id)
                            }
                        }
                        ApiBuilder.path("health-check") {
                            ApiBuilder.get { ctx: Context -> handleGetHealthCheck(ctx) }
                        }
                    }
                }

                // An HttpStatusCodeException becomes its own status code with no body and is
                // logged only at info level.
                it.routes.exception(HttpStatusCodeException::class.java) { e: HttpStatusCodeException, ctx: Context ->
                    logger.info("${ctx.path()}: $e")
                    ctx.status(e.statusCode)
                }
                
                // Any other exception escaping a handler becomes a 500 with a generic message, and
                // its stack trace is logged.
                it.routes.exception(java.lang.Exception::class.java) { e: java.lang.Exception, ctx: Context ->
                    logger.error("Unhandled exception at ${ctx.path()}: ${e.message}", e)
                    ctx.status(500).result("An unexpected error occurred")
                }

                // Unknown paths are logged with their method and query parameters and answered
                // with 404.
                it.routes.error(404) { ctx: Context ->
                    logger.info("Unhandled request: ${ctx.method()} ${ctx.path()} - ${ctx.queryParamMap()}")
                    ctx.status(404).result("Not found")
                }
            }
            // @formatter:on
        }
        else
        {
            // @formatter:off
            Javalin.create {
                it.startup.showJavalinBanner = false
                it.routes.apiBuilder {
                    ApiBuilder.path("iloq") {
                        ApiBuilder.path("callback/{id}") {
                            ApiBuilder.post { ctx: Context ->
                                val id = ctx.pathParam("id")
                                if (id.isEmpty())
                                {
                                    ctx.status(400).result("Blank id")
                                    return@post
                                }
                                handlePostCallback(ctx, id)
                            }
                        }
                        ApiBuilder.path("health-check") {
                            ApiBuilder.get { ctx: Context -> handleGetHealthCheck(ctx) }
                        }
                    }
                }

                it.routes.exception(HttpStatusCodeException::class.java) { e: HttpStatusCodeException, ctx: Context ->
                    logger.info("${ctx.path()}: $e")
                    ctx.status(e.statusCode)
                }
                it.routes.exception(java.lang.Exception::class.java) { e: java.lang.Exception, ctx: Context ->
                    logger.error("Unhandled exception at ${ctx.path()}: ${e.message}", e)
                    ctx.status(500).result("An unexpected error occurred")
                }
                it.routes.error(404) { ctx: Context ->
                    logger.info("Unhandled request: ${ctx.method()} ${ctx.path()} - ${ctx.queryParamMap()}")
                    ctx.status(404).result("Not found")
                }
            }
            // @formatter:on
        }

        logger.info("Starting Javalin web server, using ${if (webServerConfig.isUseHttps) "https" else "http"}, listening on port $port")
        this.javalin = javalin
        // Binds and starts serving before the executor exists, so callbacks can arrive while run
        // is still finishing.
        javalin.start(port)

        // Defaults to a single executor thread; the count is logged only when more than one is
        // configured.
        val numThreads = config.numExecutorThreads ?: 1
        if ((numThreads > 1) && logger.isDebugEnabled) logger.debug("numExecutorThreads: $numThreads")
        this.executor = RoundRobinScheduledExecutorService(threadGroup, "<$NAME>", numThreads)
    }

    // Sets the flag first, then stops the server so no new callbacks arrive, then interrupts the
    // executor threads.
    override fun stop()
    {
        stopping = true
        javalin?.stop()
        executor?.shutdownNow()
    }

    // Waits only for the executor threads; the Javalin server threads are not joined.
    override fun join(millis: Int)
    {
        executor?.join(millis)
    }

    override fun getThreads(): List<Thread>?
    {
        return executor?.allThreads
    }



    // Responds with whatever status the shared handler computes; no body is written.
    private fun handleGetHealthCheck(ctx: Context)
    {
        val responseCode = healthCheckHandler.handleGetHealthCheck(logger)
        ctx.status(responseCode)
    }

    // The response is 401 only for a missing or bad signature. Every other outcome, including
    // lookup, parse and save failures, is logged and answered with 200, so the sender sees success
    // even when the event is dropped.
    private fun handlePostCallback(ctx: Context, id: String)
    {
        val body = ctx.body()
        logger.info("handlePostCallback: id=$id: $body")

        // The signature is checked before a database session is opened, so rejected requests do no
        // database work.
        signKey?.takeIf { it.isNotBlank() }?.let { key ->
            val signature = ctx.header("Webhook-Signature") ?: run {
                logger.warn("handlePostCallback: id=$id: missing Webhook-Signature header")
                ctx.status(401).result("Missing signature")
                return
            }
            if (!verifySignature(body, signature, key))
            {
                logger.warn("handlePostCallback: id=$id: invalid Webhook-Signature")
                ctx.status(401).result("Invalid signature")
                return
            }
        }

        // The session is opened once and closed in finally on every path, including the early
        // return for a payload without Data.
        val session = dbFacade.openSession()
        try
        {
            // A numeric id is read as a Controller unid, and anything else as a uuid. For example,
            // "17" looks up unid 17, and if that unid is missing the request fails without trying
            // a uuid lookup. The unid fallback that registerWebhook puts into the URL comes
            // through this numeric path.
            val controller = id.toIntOrNull()?.let { unid ->
                session.get<Controller>(Controller::class.java, unid)
                    ?: throw IllegalArgumentException("Controller not found with unid: $unid")
            } ?: run {
                val dev = DbFacade.findDevByUuid(session, id, DevType.IO_CONTROLLER)
                    ?: throw IllegalArgumentException("Controller not found with uuid: $id")
                dev as? Controller
                    ?: throw IllegalArgumentException("${DevRef(dev)} is not a Controller")
            }

            // Rejects a matched device unless it is an IO_CONTROLLER on the iLOQ platform, with
            // the iLOQ integration devMod or a devMod whose parent is that one, and is enabled.
            // Each failure throws and is only logged by the catch below.
            if (controller.devType != DevType.IO_CONTROLLER)
            {
                throw IllegalArgumentException("${DevRef(controller)} is not an IO_CONTROLLER")
            }
            if (controller.devPlatform != DevPlatform.ILOQ)
            {
                throw IllegalArgumentException("${DevRef(controller)} does not have an iLOQ devPlatform")
            }
            if ((controller.devMod != DevMod.IO_CONTROLLER_ILOQ_INTEGRATION) && (controller.devMod?.parentDevMod != DevMod.IO_CONTROLLER_ILOQ_INTEGRATION))
            {
                throw IllegalArgumentException("${DevRef(controller)} does not have an iLOQ devMod")
            }
            if (!controller.enabled)
            {
                throw IllegalArgumentException("${DevRef(controller)} is not enabled")
            }

            val logPrefix = DriverBase.logPrefix(controller)
            // Data can be absent, a JSON string holding the device-log object, or the object
            // itself. The branches below handle each case.
            val webhookPayload = gson.fromJson(body, WebhookPayload::class.java)
            val data = webhookPayload.Data
            val deviceLogData: DeviceLogArrivedData? = if (data == null)
            {
                logger.warn("${logPrefix}handlePostCallback: no Data in payload")
                ctx.status(200)
                return
            }
            // Data may arrive either as a JSON-encoded string or as an embedded object
            else if (data.isJsonPrimitive && data.asJsonPrimitive.isString)
            {
                gson.fromJson(data.asString, DeviceLogArrivedData::class.java)
            }
            else
            {
                gson.fromJson(data, DeviceLogArrivedData::class.java)
            }

            // The event is attributed to this controller and, when it has one, to its account.
            val controllerUnid = controller.unid
            val evtAccountRef = controller.account?.let { EvtAccountRef(it) }
            val evtController = EvtDevRef().apply {
                this.unid = controllerUnid
                this.name = controller.name
                this.devType = controller.devType
                this.devPlatform = controller.devPlatform
            }

            val converter = Domain2Iloq(logPrefix)
            val cache = IloqApiCache()

            // A skipped or unconvertible payload leaves builder null, so nothing is saved but the
            // request still succeeds.
            val builder = try
            {
                converter.toEvtBuilder(deviceLogData!!, session, cache, evtController, evtAccountRef)
            }
            catch (e: SkipDomainObjectException)
            {
                logger.info("${logPrefix}handlePostCallback: toEvtBuilder: $e")
                null
            }
            catch (e: UnconvertableDomainObjectException)
            {
                logger.warn("${logPrefix}handlePostCallback: toEvtBuilder: $e")
                null
            }

            builder?.apply {
                // The controller's account is applied only when the converter did not set one on
                // the event.
                if (evt.evtAccountRef == null && evtAccountRef != null)
                {
                    this.evtAccountRef(evtAccountRef)
                }

                // A matching existing Evt suppresses the save, so a webhook delivered twice, or an
                // event also saved by polling, is stored once.
                val duplicate = DbFacade.findDuplicateEvt(session, evt)
                val shouldSave = if (duplicate != null)
                {
                    if (logger.isTraceEnabled)
                    {
                        logger.trace("${logPrefix}handlePostCallback: duplicate Evt (skipping):  ${Logging.evtToString(evt)}")
                        logger.trace("${logPrefix}handlePostCallback: duplicate of existing Evt: ${Logging.evtToString(duplicate)}")
                    }
                    false
                }
                else
                {
                    if (logger.isTraceEnabled)
                    {
                        logger.trace("${logPrefix}handlePostCallback: no duplicate found for Evt: ${Logging.evtToString(evt)}")
                    }
                    true
                }

                if (shouldSave)
                {
                    if (logger.isDebugEnabled)
                    {
                        logger.debug("${logPrefix}handlePostCallback: will save Evt: ${Logging.evtToString(evt)}")
                    }
                    // Saves and commits within the request's own session.
                    dbFacade.saveEvt(logPrefix, session, this)
                    DbFacade.flushAndCommit(session)
                }
            }
        }
        catch (e: Exception)
        {
            logger.warn("handlePostCallback: id=$id: offending JSON: $body")
            logger.warn("handlePostCallback: id=$id: failed to parse and process event: $e")
        }
        finally
        {
            DbFacade.closeSession(logger, session)
        }

        ctx.status(200)
    }

    // Computes HmacSHA256 of the UTF-8 body with the UTF-8 key and compares lowercase hex. The
    // 32-byte MAC becomes 64 hex characters, so a header of any other length fails the size check
    // at once. Lowercasing both sides lets an uppercase hex header match. MessageDigest.isEqual
    // compares without stopping at the first differing byte. Any exception counts as a failed
    // check.
    private fun verifySignature(body: String, signatureHeader: String, key: String): Boolean
    {
        return try
        {
            val computed = Mac.getInstance("HmacSHA256").apply {
                init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA256"))
            }.doFinal(body.toByteArray(Charsets.UTF_8)).let { Hex.encodeHexString(it) }
            val computedBytes = computed.lowercase().toByteArray(Charsets.US_ASCII)
            val headerBytes = signatureHeader.lowercase().toByteArray(Charsets.US_ASCII)
            computedBytes.size == headerBytes.size && java.security.MessageDigest.isEqual(computedBytes, headerBytes)
        }
        catch (e: Exception)
        {
            logger.warn("verifySignature: $e")
            false
        }
    }

    // The executor check uses executor!! and so requires run to have completed.
    override fun healthCheck()
    {
        super.healthCheck()

        healthCheck(executor!!)

        // When no GET health check is already being handled, probes this server's own health-check
        // route. The scheme and port are derived exactly as in run.
        if (!healthCheckHandler.handlingGetHealthCheck())
        {
            // Perform health check via HTTP request to ourself
            val config = daemonGlobals.daemonConfig.iloqCallbackPublisherConfig ?: IloqCallbackPublisherConfig()
            val webServerConfig = config.webServerConfig
            val port = if (webServerConfig.listenPort != 0) webServerConfig.listenPort else 7230
            val scheme = if (webServerConfig.isUseHttps) "https" else "http"
            val healthCheckUrl = "$scheme://localhost:$port/iloq/health-check"

            z9.tools.Z9HealthCheck.healthCheck(healthCheckUrl)
        }
    }
}
