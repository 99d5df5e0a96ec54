package z9.drivers.iloq.api

import org.apache.logging.log4j.Logger

import z9.util.UnobfuscatedLoggerFactory

/**
 * Internal to the package, so extension functions such as resolvedUrl share it.
 */
internal val logger: Logger = UnobfuscatedLoggerFactory.getLogger(IloqApi::class.java, "z9.drivers.iloq.api", "IloqApi")
