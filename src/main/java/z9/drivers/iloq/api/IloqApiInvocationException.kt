/*
 * Wraps the exception thrown while sending an HTTP request as its cause.
 */
package z9.drivers.iloq.api

class IloqApiInvocationException: Exception {
	constructor(cause: Throwable): super(cause)
	constructor(message: String, cause: Throwable): super(message, cause)
}
