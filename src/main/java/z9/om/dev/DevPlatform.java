/*
 * Platforms; DevPlatformMgr keys loaded platform info by these constants.
 */
package z9.om.dev;

/** The hardware platform a Dev belongs to. */
public enum DevPlatform {
    ILOQ,
}
