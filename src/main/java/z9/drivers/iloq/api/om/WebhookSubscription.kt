/*
 * Describes a webhook subscription as a Gson-mapped data class, binding each property to its exact
 * PascalCase JSON key through @SerializedName.
 */
package z9.drivers.iloq.api.om

import com.google.gson.annotations.SerializedName

/**
 * All properties default to null, so partial JSON still yields an instance with the absent fields
 * left null.
 */
data class WebhookSubscription(
	@SerializedName("SubscriptionId") val SubscriptionId: String? = null,
	@SerializedName("Counter") val Counter: Int? = null,
	@SerializedName("CustomHeader") val CustomHeader: String? = null,
	@SerializedName("EndDateUtc") val EndDateUtc: String? = null,
	@SerializedName("JsonPathFilter") val JsonPathFilter: String? = null,
	@SerializedName("SignKey") val SignKey: String? = null,
	@SerializedName("StartDateUtc") val StartDateUtc: String? = null,
	@SerializedName("State") val State: Int? = null,
	@SerializedName("TargetEndpointUri") val TargetEndpointUri: String? = null,
	@SerializedName("WebhookEventId") val WebhookEventId: String? = null
)
