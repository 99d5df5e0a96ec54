/*
 * Process-wide registry of platform info, filled by instantiating holder classes reflectively and
 * read by platform lookups; loading must happen before any lookup.
 */
package z9.platform

import java.util.concurrent.ConcurrentHashMap
import z9.om.dev.DevPlatform
import z9.util.UnobfuscatedLoggerFactory

/** The platforms this daemon knows: loads the platform modules' DevPlatformInfoHolders by class name. */
object DevPlatformMgr {
    private val logger = UnobfuscatedLoggerFactory.getLogger(DevPlatformMgr::class.java, "z9.platform", "DevPlatformMgr")

    /**
     * Concurrent map, so lookups can run while another thread loads.
     */
    private val devPlatformInfos = ConcurrentHashMap<DevPlatform, DevPlatformInfo>()

    /** Instantiates each named DevPlatformInfoHolder (no-arg constructor) and keeps its DevPlatformInfo. */
    @JvmStatic
    fun loadDevPlatformInfoHolders(classNames: List<String>) {
        for (className in classNames) {
            // Class.forName and the constructor throw for an unknown class or one without a no-arg
            // constructor; a class of any other type ends in IllegalArgumentException, and classes
            // before the failing one stay loaded.
            val holder = Class.forName(className).getDeclaredConstructor().newInstance() as? DevPlatformInfoHolder
                ?: throw IllegalArgumentException("$className is not a DevPlatformInfoHolder")
            val info = holder.instance
            // A second holder for the same platform replaces the first.
            devPlatformInfos[info.platform] = info
            logger.info("Loaded DevPlatform ${info.platform} from $className")
        }
    }

    /** The DevPlatformInfo of a loaded platform, or null. */
    @JvmStatic
    fun getDevPlatformInfo(platform: DevPlatform): DevPlatformInfo? = devPlatformInfos[platform]

    /** Throws IllegalStateException unless the platform has been loaded. */
    @JvmStatic
    fun verifyDevPlatformsContains(platform: DevPlatform) {
        if (!devPlatformInfos.containsKey(platform)) {
            throw IllegalStateException("DevPlatform $platform is not loaded")
        }
    }
}
