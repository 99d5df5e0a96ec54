/*
 * Names the integer codes for a subscription State: active, deleted, expired.
 */
package z9.drivers.iloq.api.om

object WebhookSubscriptionState {
	const val ACTIVE = 1
	const val DELETED = 2
	const val EXPIRED = 3
}
