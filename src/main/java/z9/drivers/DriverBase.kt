/*
 * Base class for drivers: Z9Daemon calls run, then healthCheck periodically, then stop and join at
 * shutdown. Subclasses expose their threads through getThreads, or check a
 * RoundRobinScheduledExecutorService, so health checks fail once a thread has died. The shared
 * globals and dbFacade are lateinit fields a subclass sets while running.
 */
package z9.drivers

import org.apache.logging.log4j.Logger
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.om.dev.Dev

/**
 * Base of every daemon driver: started by run, ended by stop, watched by healthCheck.
 */
abstract class DriverBase(protected val logger: Logger) {

    /**
     * Reading either lateinit field before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var daemonGlobals: Z9DaemonGlobals
    lateinit var dbFacade: DbFacade

    abstract fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup)

    /**
     * Default no-op, so a driver without threads need not override stop and join.
     */
    open fun stop() {
    }

    open fun join(millis: Int) {
    }

    /**
     * Null, the default, means no threads, so the default healthCheck always passes.
     */
    open fun getThreads(): List<Thread>? = null

    /** Throws when one of the driver's threads is dead. */
    open fun healthCheck() {
        requireAlive(getThreads())
    }

    /** Throws when the executor is shut down or one of its threads is dead. */
    protected fun healthCheck(executor: RoundRobinScheduledExecutorService) {
        // Checked before the threads, since a shut-down executor's threads may all have ended.
        if (executor.isShutdown) throw IllegalStateException(javaClass.simpleName + ": executor is shut down")
        requireAlive(executor.allThreads)
    }

    private fun requireAlive(threads: List<Thread>?) {
        // Every dead thread is named in the message, not just the first one.
        val dead = threads.orEmpty().filter { !it.isAlive }
        if (dead.isNotEmpty()) {
            throw IllegalStateException(javaClass.simpleName + ": dead threads: " + dead.joinToString { it.name })
        }
    }

    companion object {
        /** The text put in front of every log line about this Dev. */
        @JvmStatic
        fun logPrefix(dev: Dev): String = "[" + dev.devType + " " + dev.unid + " " + dev.name + "] "
    }
}
