/*
 * Registration contract; a holder needs a no-arg constructor, since DevPlatformMgr creates it
 * reflectively.
 */
package z9.platform

/**
 * Implemented by each platform module's registration class; DevPlatformMgr instantiates it by
 * class name (no-arg constructor) and reads its DevPlatformInfo.
 */
interface DevPlatformInfoHolder {
    val instance: DevPlatformInfo
}
