package z9.obfuscation

/** Marks a class whose name must stay as written, and why (found by reflection or named from outside). */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class NoObfuscate(val reason: NoObfuscateReason)
