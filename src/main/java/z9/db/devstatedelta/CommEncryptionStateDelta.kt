/*
 * A DevStateDelta that sets commEncryptionState and reports a change only when the value actually
 * differs.
 */
package z9.db.devstatedelta

import z9.om.dev.Dev
import z9.om.dev.state.CommEncryptionState

/** Sets a Dev's commEncryptionState. */
data class CommEncryptionStateDelta(val commEncryptionState: CommEncryptionState?) : DevStateDelta {
    override fun applyTo(dev: Dev): Boolean {
        // Equal values, including both null, count as no change, so changeDevAspectState skips the
        // update.
        if (dev.commEncryptionState == commEncryptionState) return false
        dev.commEncryptionState = commEncryptionState
        return true
    }
}
