/*
 * String constants naming three webhook event types.
 */
package z9.drivers.iloq.api.om

object WebhookEventType {
	const val KEY_ADDED = "key_added"
	const val KEY_BLOCKLISTED = "key_blocklisted"
	const val DEVICE_LOG_ARRIVED = "device_log_arrived"
}
