/*
 * Carries one object through a sync pass. Just before execution, the base sets syncUpdateSpec from
 * the stored state, and reads it back afterwards when storing. The base never touches apiUpdate
 * and apiDelete.
 */
package z9.drivers.apisync

import z9.om.sync.SyncObjType
import z9.om.sync.SyncStateElement

/**
 * One object to send to the remote side in a sync pass: an update (getObj() is the domain object)
 * or a delete (getObj() is null), with its stored sync state.
 */
class ApiSyncTaskElement(
    val syncObjType: SyncObjType,
    obj: Any?,
    val syncStateElement: SyncStateElement,
) {
    private val domainObj: Any? = obj

    var syncUpdateSpec: SyncUpdateSpec? = null
    var apiUpdate: Any? = null
    var apiDelete: Any? = null

    fun getObj(): Any? = domainObj

    override fun toString(): String =
        "ApiSyncTaskElement(" + syncObjType + " " + syncStateElement.objUnid + (if (domainObj == null) " delete" else "") + ")"
}
