package z9.drivers

/**
 * A domain object the driver deliberately leaves alone (nothing is sent for it).
 */
class SkipDomainObjectException(message: String) : Exception(message)
