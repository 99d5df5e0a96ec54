package z9.drivers

/**
 * A domain object the driver cannot express on the remote side (it is retried later).
 */
class UnconvertableDomainObjectException(message: String) : Exception(message)
