/*
 * Represents one webhook event delivery as JSON read through Gson, with each property bound to its
 * exact PascalCase key by @SerializedName.
 */
package z9.drivers.iloq.api.om

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable and defaults to null, so a JSON object missing any key still
 * deserializes and leaves that property null.
 */
data class WebhookPayload(
	@SerializedName("WebhookEventPayloadId") val WebhookEventPayloadId: String? = null,
	@SerializedName("Counter") val Counter: Int? = null,
	@SerializedName("CreatedUtc") val CreatedUtc: String? = null,
	@SerializedName("Data") val Data: JsonElement? = null,
	@SerializedName("FailedRequests") val FailedRequests: Int? = null,
	@SerializedName("Response") val Response: String? = null,
	@SerializedName("State") val State: Int? = null,
	@SerializedName("SubscriptionId") val SubscriptionId: String? = null
)
