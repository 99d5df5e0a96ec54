/*
 * Turns DevMod values into display text; each INSTANCE call builds a new formatter.
 */
package z9.presentation

import z9.om.dev.DevMod

/** Display text for domain values. Only English exists; the language is kept for the callers' sake. */
class StringFormatter private constructor(val language: String?) {
    companion object {
        @JvmStatic
        fun INSTANCE(language: String?): StringFormatter = StringFormatter(language)
    }

    /**
     * Exhaustive when, so a new DevMod constant won't compile until it gets its text here.
     */
    fun devModToStr(devMod: DevMod): String = when (devMod) {
        DevMod.IO_CONTROLLER_ILOQ_INTEGRATION -> "iLOQ Integration"
        DevMod.DOOR_ILOQ -> "iLOQ Door"
    }
}
