/*
 * Boots the daemon in a fixed order: read the JSON config, build the Hibernate SessionFactory,
 * bundle both with a HealthCheckHandler into Z9DaemonGlobals, load the platform modules, then
 * start the drivers. The drivers that started are handed to a periodic health checker and to a
 * shutdown hook, which stops the checker, then the drivers, then the SessionFactory. startDriver,
 * healthCheckDrivers and stopDrivers each catch per-driver exceptions, so one failing driver never
 * stops the others from starting, being checked or being stopped.
 */
package z9.daemon

import com.google.gson.Gson
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import z9.config.DaemonConfig
import z9.db.DbSessionFactory
import z9.drivers.DriverBase
import z9.drivers.diagnostics.HealthCheckHandler
import z9.drivers.iloq.IloqCallbackPublisher
import z9.drivers.iloq.IloqDriver
import z9.platform.DevPlatformMgr
import z9.util.UnobfuscatedLoggerFactory

/**
 * The daemon's start: `Z9Daemon [configFile]` (default daemon.json). Reads the config, opens the
 * database, loads the platform modules, runs the drivers (each in its own ThreadGroup), checks
 * their health periodically and stops them on JVM shutdown.
 */
object Z9Daemon {
    /**
     * The logger's category and name are given explicitly as strings rather than taken from the
     * class.
     */
    private val logger = UnobfuscatedLoggerFactory.getLogger(Z9Daemon::class.java, "z9.daemon", "Z9Daemon")

    const val DEFAULT_CONFIG_FILE = "daemon.json"
    const val HEALTH_CHECK_INTERVAL_SECONDS = 60L
    /**
     * Per-driver wait in stopDrivers; with n drivers, shutdown can take up to n times this long.
     */
    private const val JOIN_MILLIS = 10_000

    /** The platform modules' DevPlatformInfoHolder classes, loaded by reflection. */
    val PLATFORM_HOLDER_CLASS_NAMES: List<String> = listOf("z9.platform.iloq.IloqDevPlatformInfoHolder")

    @JvmStatic
    fun main(args: Array<String>) {
        // Only the first argument is read; any others are ignored.
        val configFile = args.getOrNull(0) ?: DEFAULT_CONFIG_FILE
        logger.info("Starting, config file $configFile")
        val config = readConfig(configFile)
        // The SessionFactory is built before any driver runs, because drivers reach the database
        // through globals.
        val sessionFactory = DbSessionFactory.build(config.databaseUrl, config.databaseUser, config.databasePassword)
        val globals = Z9DaemonGlobals(config, sessionFactory, HealthCheckHandler())
        // Platform modules are loaded before the drivers start, so drivers can rely on the
        // platform info being registered.
        DevPlatformMgr.loadDevPlatformInfoHolders(PLATFORM_HOLDER_CLASS_NAMES)

        val drivers = startDrivers(globals)
        val healthChecker = startHealthChecks(drivers)
        // The hook runs on normal exit, on SIGTERM and after exitProcess below; the health checker
        // stops first so no check runs against drivers being stopped, and the SessionFactory
        // closes last, after the drivers' threads have been joined.
        Runtime.getRuntime().addShutdownHook(Thread({
            healthChecker.shutdownNow()
            stopDrivers(globals, drivers)
            sessionFactory.close()
        }, "z9-shutdown"))

        // The hook is registered before this check, so even with no drivers the SessionFactory is
        // closed when exitProcess runs.
        if (drivers.isEmpty()) {
            logger.error("No driver is running; exiting")
            exitProcess(1)
        }
        // main returns here; the health-check thread is a daemon thread, so it alone does not keep
        // the JVM alive.
        logger.info("Running ${drivers.size} driver(s)")
    }

    /** Reads the JSON config file; keys it lacks keep DaemonConfig's defaults. */
    @JvmStatic
    fun readConfig(configFile: String): DaemonConfig {
        val file = File(configFile)
        if (!file.isFile) throw IllegalArgumentException("Config file not found: ${file.absolutePath}")
        // Gson returns null for an empty file, which falls back to an all-default DaemonConfig;
        // malformed JSON throws and aborts startup.
        return file.reader(Charsets.UTF_8).use { Gson().fromJson(it, DaemonConfig::class.java) } ?: DaemonConfig()
    }

    /**
     * Runs IloqDriver and, when iloqCallbackPublisherConfig.isRun, IloqCallbackPublisher. Returns the
     * ones that started (registered with the HealthCheckHandler); one that failed is only logged.
     */
    @JvmStatic
    fun startDrivers(globals: Z9DaemonGlobals): List<DriverBase> {
        val running = ArrayList<DriverBase>()
        val iloqDriver = IloqDriver()
        // IloqDriver is always attempted, even when iloqDriverConfig is null.
        if (startDriver(globals, "iLOQ Driver", iloqDriver)) {
            running.add(iloqDriver)
        }
        // Comparing with true treats a missing publisher section the same as isRun false.
        if (globals.daemonConfig.iloqCallbackPublisherConfig?.isRun == true) {
            val publisher = IloqCallbackPublisher()
            if (startDriver(globals, IloqCallbackPublisher.NAME, publisher)) {
                running.add(publisher)
            }
        }
        return running
    }

    /**
     * Runs one driver in a new ThreadGroup of that name. On success registers it with the
     * HealthCheckHandler and returns true; when run() throws, logs the error, stops what it may
     * have started and returns false.
     */
    @JvmStatic
    fun startDriver(globals: Z9DaemonGlobals, name: String, driver: DriverBase): Boolean {
        logger.info("Starting $name")
        try {
            // Each driver gets its own ThreadGroup, named after it, for the threads it creates.
            driver.run(globals, ThreadGroup(name))
        } catch (e: Exception) {
            logger.error("Unable to start $name: ${e.message}", e)
            try {
                // A driver may have started threads before throwing, so stop is called anyway; a
                // failure here is only logged at debug, and the original error stays the one
                // reported.
                driver.stop()
            } catch (stopFailure: Exception) {
                logger.debug("Stopping $name after its failed start: $stopFailure")
            }
            return false
        }
        // Only a driver whose run returned normally is registered, so the handler never lists a
        // failed one.
        globals.healthCheckHandler.addDriver(driver)
        logger.info("Started $name")
        return true
    }

    /** Calls every driver's healthCheck() every HEALTH_CHECK_INTERVAL_SECONDS on a daemon thread. */
    @JvmStatic
    fun startHealthChecks(drivers: List<DriverBase>): ScheduledExecutorService {
        // A daemon thread, so the checker never keeps the JVM running on its own.
        val executor = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "z9-health-check").apply { isDaemon = true } }
        // The first pass runs one interval after start. A pass that throws would cancel all later
        // runs, but healthCheckDrivers catches each driver's Exception. A slow pass pushes the
        // next one back, because the delay counts from the end of a run.
        executor.scheduleWithFixedDelay({ healthCheckDrivers(drivers) },
            HEALTH_CHECK_INTERVAL_SECONDS, HEALTH_CHECK_INTERVAL_SECONDS, TimeUnit.SECONDS)
        return executor
    }

    /** One health-check pass; logs each failing driver. Returns true when all passed. */
    @JvmStatic
    fun healthCheckDrivers(drivers: List<DriverBase>): Boolean {
        // Every driver is checked even after one fails, so a single pass logs all failing drivers.
        var allHealthy = true
        for (driver in drivers) {
            try {
                driver.healthCheck()
            } catch (e: Exception) {
                allHealthy = false
                logger.error("Health check failed for ${driver.javaClass.simpleName}: $e", e)
            }
        }
        return allHealthy
    }

    /** Unregisters and stops every driver, then waits for each one's threads. */
    @JvmStatic
    fun stopDrivers(globals: Z9DaemonGlobals, drivers: List<DriverBase>) {
        // All drivers are told to stop before any is joined, so they wind down in parallel rather
        // than one after another.
        for (driver in drivers) {
            try {
                // Unregistered before stop, so the handler no longer lists a driver whose threads
                // are ending.
                globals.healthCheckHandler.removeDriver(driver)
                driver.stop()
            } catch (e: Exception) {
                logger.warn("Unable to stop ${driver.javaClass.simpleName}: $e", e)
            }
        }
        // The second pass waits up to JOIN_MILLIS for each driver in turn; a driver that does not
        // finish in time is left running.
        for (driver in drivers) {
            try {
                driver.join(JOIN_MILLIS)
            } catch (e: Exception) {
                logger.warn("Unable to join ${driver.javaClass.simpleName}: $e", e)
            }
        }
    }
}
