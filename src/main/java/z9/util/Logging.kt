/*
 * Builds one-line log text for an Evt: its ids, code and both timestamps, its device, controller
 * and account references, and its cred and cred holder as unid/name pairs. The reference helpers
 * print "null" for a missing reference, so an Evt lacking any of them still formats.
 */
package z9.util

import z9.om.evt.Evt
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtDevRef

/** Log text for domain objects. */
object Logging {
    /** One line with the Evt's fields. */
    @JvmStatic
    fun evtToString(evt: Evt): String =
        "Evt[unid=${evt.unid}, externalId=${evt.externalId}, evtCode=${evt.evtCode}" +
                ", hwDateTime=${evt.hwDateTime}, dbDateTime=${evt.dbDateTime}" +
                ", dev=${devRefToString(evt.evtDevRef)}, controller=${devRefToString(evt.evtControllerRef)}" +
                ", account=${accountRefToString(evt.evtAccountRef)}" +
                ", cred=${evt.credUnid}/${evt.credName}, credHolder=${evt.credHolderUnid}/${evt.credHolderName}]"

    private fun devRefToString(ref: EvtDevRef?): String =
        if (ref == null) "null"
        else "${ref.devType}[unid=${ref.unid}, name=${ref.name}, platform=${ref.devPlatform}, externalId=${ref.externalId}]"

    private fun accountRefToString(ref: EvtAccountRef?): String =
        if (ref == null) "null" else "Account[unid=${ref.unid}, name=${ref.name}]"
}
