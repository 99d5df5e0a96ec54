/*
 * Fills one new Evt through chained calls and is then handed to DbFacade.saveEvt, which stamps
 * dbDateTime and persists evtBuilder.evt. Refs passed in are copied field by field, while dev and
 * credAndCredHolder take their values straight from domain objects. Setters can be called in any
 * order; a later call to the same setter overwrites the earlier one.
 */
package z9.db

import org.joda.time.DateTime
import z9.om.cred.Cred
import z9.om.dev.Dev
import z9.om.evt.Evt
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtCodeAndSubCode
import z9.om.evt.EvtDevRef

/**
 * Fills a new Evt step by step; DbFacade.saveEvt stores it. Refs are copied, so one ref object can
 * be handed to many builders.
 */
class EvtBuilder {
    /**
     * Created with the builder and mutated in place; every setter returns this for chaining.
     */
    val evt = Evt()

    fun externalId(externalId: String): EvtBuilder {
        evt.externalId = externalId
        return this
    }

    fun hwDateTime(dateTime: DateTime): EvtBuilder {
        // toDate keeps the instant but drops the DateTime's zone.
        evt.hwDateTime = dateTime.toDate()
        return this
    }

    fun evtAccountRef(evtAccountRef: EvtAccountRef?): EvtBuilder {
        // A null ref clears the field; otherwise only unid and name are copied.
        evt.evtAccountRef = evtAccountRef?.let { ref ->
            EvtAccountRef().apply { unid = ref.unid; name = ref.name }
        }
        return this
    }

    fun evtControllerRef(evtControllerRef: EvtDevRef): EvtBuilder {
        // Copying means later changes to the caller's ref do not reach this Evt, and one ref
        // object never ends up shared by several saved Evts.
        evt.evtControllerRef = copy(evtControllerRef)
        return this
    }

    fun evtCodeAndSubCode(evtCodeAndSubCode: EvtCodeAndSubCode): EvtBuilder {
        evt.evtCode = evtCodeAndSubCode
        return this
    }

    /** The Evt happened on this Dev. */
    fun dev(dev: Dev): EvtBuilder {
        // Both dev and evtDevRef write evtDevRef, so whichever is called last wins.
        evt.evtDevRef = EvtDevRef(dev)
        return this
    }

    fun evtDevRef(evtDevRef: EvtDevRef): EvtBuilder {
        evt.evtDevRef = copy(evtDevRef)
        return this
    }

    /** The Evt concerns this Cred and, when it has one, its CredHolder. */
    fun credAndCredHolder(cred: Cred): EvtBuilder {
        // Without a CredHolder, the holder fields keep whatever they held before, which is null on
        // a fresh Evt.
        evt.credUnid = cred.unid
        evt.credName = cred.name
        val credHolder = cred.credHolder
        if (credHolder != null) {
            evt.credHolderUnid = credHolder.unid
            evt.credHolderName = credHolder.name
        }
        return this
    }

    /**
     * The five fields copied are all of an EvtDevRef that Evt handling uses here, including the
     * externalId that findDuplicateEvt compares.
     */
    private fun copy(ref: EvtDevRef): EvtDevRef = EvtDevRef().apply {
        unid = ref.unid
        name = ref.name
        devType = ref.devType
        devPlatform = ref.devPlatform
        externalId = ref.externalId
    }
}
