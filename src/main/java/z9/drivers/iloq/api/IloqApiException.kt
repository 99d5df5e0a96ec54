package z9.drivers.iloq.api

/**
 * An iLOQ API answer that can't be used, such as a GetUrl reply without a URL.
 */
class IloqApiException(message: String): Exception(message)
