package z9.util

/** Null-tolerant helpers for values that may be missing. */
object NullSafe {
    /** True when the string is null, empty or only whitespace. */
    @JvmStatic
    fun isNullOrBlank(s: String?): Boolean = s == null || s.isBlank()

    /** True when both are null or a equals b. */
    @JvmStatic
    fun equals(a: Any?, b: Any?): Boolean = a == b
}
