/*
 * A DevStateDelta that sets commState and commOfflineReason together, reporting a change when
 * either differs.
 */
package z9.db.devstatedelta

import z9.om.dev.Dev
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState

/** Sets a Dev's commState and commOfflineReason. */
data class CommStateDelta(val commState: CommState?, val offlineReason: CommOfflineReason? = null) : DevStateDelta {
    override fun applyTo(dev: Dev): Boolean {
        // offlineReason defaults to null, so CommStateDelta(state) with no reason also clears a
        // stored reason; for example, an offline Dev with reason R gets R removed.
        if (dev.commState == commState && dev.commOfflineReason == offlineReason) return false
        dev.commState = commState
        dev.commOfflineReason = offlineReason
        return true
    }
}
