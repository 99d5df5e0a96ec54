/*
 * Login rejection that carries CreateSession's Result code, which may be null.
 */
package z9.drivers.iloq.api

class IloqAuthenticationException(
	val resultCode: Int?,
	message: String
): Exception(message)
