package z9.webserver

/**
 * An HTTP answer with an unexpected status: the status code, its description and the body, if any.
 */
class HttpStatusCodeException(
    val statusCode: Int,
    val description: String,
    val body: String?,
) : Exception("HTTP " + statusCode + " " + description + (if (body.isNullOrBlank()) "" else ": " + body.take(500)))
