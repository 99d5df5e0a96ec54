/*
 * Keeps a thread-safe list of drivers and turns their health checks into an HTTP-style status
 * code. addDriver ignores duplicates. handleGetHealthCheck runs every driver even after one fails.
 * A per-thread flag marks the call, so code it reaches can ask handlingGetHealthCheck.
 */
package z9.drivers.diagnostics

import org.apache.logging.log4j.Logger
import z9.drivers.DriverBase
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds the running drivers and answers a health check by running each one's healthCheck.
 */
class HealthCheckHandler {

    /**
     * Copy-on-write, so a check can iterate while drivers are added or removed on other threads.
     */
    private val drivers = CopyOnWriteArrayList<DriverBase>()

    private val handling: ThreadLocal<Boolean> = ThreadLocal.withInitial { false }

    fun addDriver(driver: DriverBase) {
        drivers.addIfAbsent(driver)
    }

    fun removeDriver(driver: DriverBase) {
        drivers.remove(driver)
    }

    /** 200 when every registered driver's healthCheck passes, else 503 (failures are logged). */
    fun handleGetHealthCheck(logger: Logger): Int {
        handling.set(true)
        try {
            var healthy = true
            for (driver in drivers) {
                try {
                    driver.healthCheck()
                } catch (e: Exception) {
                    healthy = false
                    logger.warn("Health check failed: " + driver.javaClass.simpleName + ": " + e, e)
                }
            }
            return if (healthy) 200 else 503
        } finally {
            handling.set(false)
        }
    }

    /** True on the thread that is running handleGetHealthCheck. */
    fun handlingGetHealthCheck(): Boolean = handling.get()
}
