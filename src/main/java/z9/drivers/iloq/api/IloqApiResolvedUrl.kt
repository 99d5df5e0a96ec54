/*
 * Suspend version of the URL lookup that runs inside the caller's coroutine. It posts to the
 * manager server with only the API key header, throws IloqApiInvocationException or
 * HttpStatusCodeException as IloqApi's helpers do, and returns a trimmed URL. Unlike
 * IloqApi.resolveUrl, it neither waits on the rate limiter nor stores baseUrl, so callers must use
 * the returned value themselves.
 */
package z9.drivers.iloq.api

import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

import z9.drivers.iloq.api.om.GetUrlResponse
import z9.webserver.HttpStatusCodeException

// asks the manager server for its API url; falls back to the given url when none is returned
internal suspend fun IloqApi.resolvedUrl(
	managerServerUrl: String,
	requestBody: String?
): String {
	val uri = "$managerServerUrl/api/v2/Url/GetUrl"

	val response: HttpResponse = try {
		client.post(uri) {
			applyApiKeyHeader()
			contentType(ContentType.Application.Json)
			if (requestBody == null) {
				setBody(null as String?)
			} else {
				setBody(requestBody)
			}
		}
	} catch (e: Exception) {
		logger.info("${logPrefix}Unable to invoke $uri: $e")
		throw IloqApiInvocationException(e)
	}

	if (response.status.value != 200) {
		val body = response.body<String>()
		logErrors("POST", uri, requestBody, response, body)
		throw HttpStatusCodeException(response.status.value, response.status.description, body)
	}

	val responseBody = response.body<String>()

	// Unparseable JSON is treated like an absent Url, so it leads to the fallback rather than an
	// exception.
	val getUrlResponse: GetUrlResponse? = try {
		gson.fromJson<GetUrlResponse?>(responseBody, GetUrlResponse::class.java)
	} catch (e: Exception) {
		GetUrlResponse(null)
	}

	// A whitespace-only URL trims to empty and triggers the fallback. The fallback returns
	// managerServerUrl untrimmed.
	val resolvedUrl = getUrlResponse?.Url?.trim()
	if (resolvedUrl.isNullOrEmpty()) {
		logger.info("${logPrefix}resolveUrl: GetUrl returned null/empty, falling back to $managerServerUrl")
		return managerServerUrl
	}

	return resolvedUrl
}
