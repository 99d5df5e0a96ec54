package z9.db.devstatedelta

import z9.om.dev.Dev

/** One change to a Dev's state aspects, applied by DbFacade.changeDevAspectState. */
interface DevStateDelta {
    /** Sets the values on the dev; true when one of them differed. */
    fun applyTo(dev: Dev): Boolean
}
