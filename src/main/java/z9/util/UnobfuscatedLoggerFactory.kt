/*
 * Hands out log4j loggers named by joining the given package and simple name with a dot, e.g.
 * "z9.util" and "Logging" give "z9.util.Logging"; the class argument is never read.
 */
package z9.util

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/**
 * Gives a log4j logger whose name is spelled out ("package.SimpleName") instead of taken from the
 * class, so the logger keeps its name however the class is named at run time.
 */
object UnobfuscatedLoggerFactory {
    @JvmStatic
    fun getLogger(@Suppress("UNUSED_PARAMETER") clazz: Class<*>, packageName: String, simpleName: String): Logger =
        LogManager.getLogger("$packageName.$simpleName")
}
