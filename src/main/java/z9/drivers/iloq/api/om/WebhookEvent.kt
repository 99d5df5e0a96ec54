/*
 * Holds one webhook event's id, name and description as read from JSON. Each field is nullable and
 * null by default.
 */
package z9.drivers.iloq.api.om

import com.google.gson.annotations.SerializedName

data class WebhookEvent(
	@SerializedName("WebhookEventId")
	val WebhookEventId: String? = null,
	@SerializedName("Name")
	val Name: String? = null,
	@SerializedName("Description")
	val Description: String? = null
)
