/*
 * The reasons a marked name must stay unchanged; there are exactly two.
 */
package z9.obfuscation

/** Why a name is kept: loaded by reflection, or used by something outside this code. */
enum class NoObfuscateReason {
    REFLECTION,
    EXTERNAL,
}
