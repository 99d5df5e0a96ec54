package z9.drivers.iloq

import org.apache.logging.log4j.Logger
import z9.util.UnobfuscatedLoggerFactory

/**
 * Logger for this file only, registered under the IloqDriver name.
 */
private val logger: Logger =
    UnobfuscatedLoggerFactory.getLogger(IloqDriver::class.java, "z9.drivers.iloq", "IloqDriver")
