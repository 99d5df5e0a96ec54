/*
 * Bit flags for TimeLimitTitle.OptionMask, which are combined into one Int with bitwise or.
 */
package z9.drivers.iloq.api.om

object TimeLimitTitleOptionMask {
	/**
	 * Zero sets no bit, so it means no flags at all.
	 */
	const val NOT_IN_USE = 0
	const val S10 = 1
	const val S5X = 2
	const val DELETED = 4
	const val DYNAMIC = 8
	const val S10_SLOT0 = 16
	const val S10_SLOT1 = 32
	const val SINGLE_CALENDAR_DATA = 64
	const val RECURRING_CALENDAR_DATA = 128
}
