package z9.drivers.iloq

import org.apache.logging.log4j.Logger
import z9.util.UnobfuscatedLoggerFactory

/**
 * Logger for this file only, registered under the Domain2Iloq name.
 */
private val logger: Logger =
    UnobfuscatedLoggerFactory.getLogger(Domain2Iloq::class.java, "z9.drivers.iloq", "Domain2Iloq")
