/*
 * Runs one repeating cycle per enabled Controller of the driver's platform on a shared executor. A
 * scan every second adds or removes the per-controller states. A cycle connects when needed and
 * then goes straight on in the same cycle to the sync pass. The sync pass compares each object's
 * objVer with the SyncStateElement rows stored for that controller. It has the subclass prepare
 * and send updates and deletes, then writes back the states of those that worked. Event and
 * device-state polls follow once their minimum intervals have passed. Each ControllerState is
 * locked for a whole cycle and for its removal, so a removal waits for a running cycle, and any
 * cycle failure drops the connection and marks the Controller OFFLINE.
 */
package z9.drivers.apisync

import org.apache.logging.log4j.Logger
import org.hibernate.Hibernate
import org.hibernate.Session
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.db.devstatedelta.CommStateDelta
import z9.drivers.CommOfflineReasonException
import z9.drivers.DriverBase
import z9.drivers.RoundRobinScheduledExecutorService
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.om.SFObject
import z9.om.cred.Cred
import z9.om.cred.priv.DoorAccessPriv
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtDevRef
import z9.om.sched.Sched
import z9.om.sync.SyncObjSubType
import z9.om.sync.SyncObjType
import z9.om.sync.SyncStateElement
import z9.webserver.HttpStatusCodeException
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.channels.UnresolvedAddressException
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Base of drivers that keep a remote API in step with the database. Each enabled Controller of the
 * driver's platform gets a ControllerState and its own repeating cycle: connect when not connected,
 * otherwise the sync pass (changed domain objects out to the API) and the event / device-state polls.
 */
abstract class ApiSyncDriverBase<API, CACHE, DOMAIN2API, SDI, PEI : ApiSyncPollEvtsIterator, X>(
    val type: DevPlatform,
    val displayName: String,
    val requiredDevMod: DevMod,
    val monitoredSyncObjTypes: Array<SyncObjType>,
    val mappedDevSubTypes: Set<SyncObjSubType>,
    val objVerPollerLimits: Map<SyncObjType, Int>,
    val remoteIdPlatform: DevPlatform,
    val minimumPollEvtsIntervalMs: Long,
    val minimumPollDevStateIntervalMs: Long,
    logger: Logger,
) : DriverBase(logger) {

    /**
     * MAX_IN_LIST bounds how many unids rewindObjVersionToForceSync binds in one UPDATE; for
     * example, 1,200 unids run as statements of 500, 500 and 200.
     */
    companion object {
        /** Delay between two passes looking for added / removed Controllers. */
        const val CONTROLLER_SCAN_INTERVAL_MS: Long = 1_000L

        /** Delay between the end of one controller cycle and the start of the next. */
        const val CYCLE_DELAY_MS: Long = 1_000L

        /** Largest IN list in one rewind statement. */
        private const val MAX_IN_LIST = 500
    }

    /**
     * What the driver knows about one Controller while it is running.
     */
    inner class ControllerState(controller: Controller) {
        /**
         * These values are copied once when the state is made, so later edits to the Controller
         * row are not seen by this state; the state is only replaced if a scan drops the
         * Controller.
         */
        val controllerUnid: Int = controller.unid
        val controllerUuid: String? = controller.uuid
        val logPrefix: String = DriverBase.logPrefix(controller)
        val controllerRef: EvtDevRef = EvtDevRef(controller)
        val accountRef: EvtAccountRef? = controller.account?.let { EvtAccountRef(it) }

        /** Failed connects since the last successful one. */
        var connectionAttempts: Int = 0

        /**
         * clearConnection nulls api, cache and domain2api together, but pollEvtsIterator survives
         * reconnects and is only set to null by removeState.
         */
        var api: API? = null
        var cache: CACHE? = null
        var domain2api: DOMAIN2API? = null
        var pollEvtsIterator: PEI? = null

        /**
         * Only connect sets this to true and only clearConnection sets it to false; cycle connects
         * again whenever it is false.
         */
        @Volatile
        var connected: Boolean = false
        /**
         * Both poll times start at 0, so both polls run in the first connected cycle.
         */
        var lastPollEvtsMs: Long = 0L
        var lastPollDevStateMs: Long = 0L

        /**
         * removeState sets this before taking the state lock, so a cycle waiting for the lock
         * returns at once and an event-poll loop stops after its current pollEvts.
         */
        @Volatile
        internal var removed: Boolean = false
        /**
         * Only removeState reads this, to cancel later runs; cancel(false) lets a cycle that is
         * already running finish.
         */
        internal var future: ScheduledFuture<*>? = null
    }

    /** An element of a sync pass with the objVer it will be stored with (null for a delete). */
    private class PassElement(val taskElement: ApiSyncTaskElement, val objVer: Long?)

    private var executor: RoundRobinScheduledExecutorService? = null
    private var scanFuture: ScheduledFuture<*>? = null
    /**
     * The map is keyed by controller unid and changed only under statesLock, so scan and stop
     * never add and remove the same controller at once.
     */
    private val states = ConcurrentHashMap<Int, ControllerState>()
    private val statesLock = Any()

    /**
     * The scan checks this under statesLock so that no state is added after stop has cleared them
     * all; cycles and the event-poll loop also check it to end early.
     */
    @Volatile
    private var stopping = false

    // ---- what the driver provides ----

    open val numExecutorThreads: Int
        get() = 1

    /** Log in; sets controllerState.api (and domain2api). */
    abstract fun doConnect(controllerState: ControllerState)

    /** Load controllerState.cache from the API. */
    abstract fun doLoadCache(controllerState: ControllerState)

    /** Work done once after each connect. */
    abstract fun doConnectSync(controllerState: ControllerState)

    /** Keep the connection alive; runs at the start of every connected cycle. */
    open fun doMaintainConnect(controllerState: ControllerState) {
    }

    /** The Controller is gone or disabled, or the driver stops. */
    open fun onControllerStateRemoved(controllerState: ControllerState) {
    }

    /** Prepare an update element (taskElement.getObj() is the domain object, read through session). */
    abstract fun domain2ApiUpdate(controllerState: ControllerState, taskElement: ApiSyncTaskElement, session: Session)

    /** Prepare a delete element (its object is gone). */
    abstract fun domain2ApiDelete(controllerState: ControllerState, taskElement: ApiSyncTaskElement, session: Session)

    /** Send one prepared element; may set taskElement.syncUpdateSpec's remoteTag / remoteExtra. */
    abstract fun executeSyncTaskElement(controllerState: ControllerState, taskElement: ApiSyncTaskElement)

    /** Runs after the pass's elements were executed, with those that succeeded. */
    open fun postExecuteSyncTaskElements(controllerState: ControllerState, taskElements: List<ApiSyncTaskElement>) {
    }

    abstract fun pollEvts(controllerState: ControllerState)

    abstract fun pollDevState(controllerState: ControllerState)

    // ---- life cycle ----

    override fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
        this.daemonGlobals = daemonGlobals
        this.dbFacade = DbFacade(logger, daemonGlobals)
        // Cleared so that a run after an earlier stop scans and cycles again.
        stopping = false
        val executor = RoundRobinScheduledExecutorService(threadGroup, "<$displayName>", numExecutorThreads)
        this.executor = executor
        // The first scan starts at once with delay 0, and each controller's cycle is scheduled
        // from there by addState.
        scanFuture = executor.scheduleWithFixedDelay(
            { scanControllers() }, 0L, CONTROLLER_SCAN_INTERVAL_MS, TimeUnit.MILLISECONDS
        )
        logger.info("$displayName started")
    }

    override fun stop() {
        stopping = true
        // Taking statesLock means a scan in progress either finishes its changes first or sees
        // stopping and adds nothing; cancel(false) does not interrupt a running scan.
        synchronized(statesLock) {
            scanFuture?.cancel(false)
            // removeState waits for each controller's running cycle, so stop blocks until those
            // cycles end and onControllerStateRemoved has run for each.
            for (unid in states.keys.toList()) removeState(unid)
        }
        executor?.shutdownNow()
        logger.info("$displayName stopped")
    }

    override fun join(millis: Int) {
        executor?.join(millis)
    }

    override fun getThreads(): List<Thread>? = executor?.allThreads

    override fun healthCheck() {
        super.healthCheck()
        // Throws when run has not set an executor; otherwise the executor is passed to the
        // inherited healthCheck overload.
        healthCheck(executor ?: throw IllegalStateException("$displayName is not running"))
    }

    /** Adds a state for each new enabled Controller of this driver, removes those gone or disabled. */
    private fun scanControllers() {
        try {
            // Takes requiredDevMod and its direct children only; a mod whose parent's parent is
            // requiredDevMod is left out.
            val devMods = DevMod.values().filter { it == requiredDevMod || it.parentDevMod == requiredDevMod }
            val controllers: List<Controller>
            // The query runs outside statesLock, so a slow database does not hold up stop while it
            // waits.
            val session = dbFacade.openSession()
            try {
                controllers = session.createQuery(
                    "FROM Controller c WHERE c.enabled = :enabled AND c.devPlatform = :devPlatform AND c.devMod IN (:devMods)",
                    Controller::class.java
                )
                    .setParameter("enabled", true)
                    .setParameter("devPlatform", type)
                    .setParameterList("devMods", devMods)
                    .list()
            } finally {
                DbFacade.closeSession(logger, session)
            }
            synchronized(statesLock) {
                // Checked again under the lock because stop may have removed every state while the
                // query ran; adding now would start cycles that nothing cancels.
                if (stopping) return
                val unids = controllers.map { it.unid }.toSet()
                // filter copies the keys first, so the map is not changed while its own key set is
                // iterated.
                for (unid in states.keys.filter { it !in unids }) removeState(unid)
                for (controller in controllers) {
                    // Existing states are kept, so a Controller that stays enabled keeps its
                    // connection across scans.
                    if (!states.containsKey(controller.unid)) addState(controller)
                }
            }
        } catch (e: Throwable) {
            // Failures while stopping are not logged; any failure leaves the states as they were
            // until the next scan.
            if (!stopping) logger.error("$displayName: controller scan: $e", e)
        }
    }

    private fun addState(controller: Controller) {
        val controllerState = ControllerState(controller)
        // The state is put in the map before its cycle is scheduled; addState is called only under
        // statesLock, so removeState always finds it.
        states[controllerState.controllerUnid] = controllerState
        logger.info(controllerState.logPrefix + "controller added")
        // executor!! holds because scans are only scheduled after run has set the executor.
        controllerState.future = executor!!.scheduleWithFixedDelay(
            { runCycle(controllerState) }, 0L, CYCLE_DELAY_MS, TimeUnit.MILLISECONDS
        )
    }

    private fun removeState(controllerUnid: Int) {
        // A second removal of the same unid returns here, so stop and a scan cannot both run the
        // removal.
        val controllerState = states.remove(controllerUnid) ?: return
        controllerState.removed = true
        controllerState.future?.cancel(false)
        // Waits for a running cycle of this controller to end.
        synchronized(controllerState) {
            try {
                // The hook runs under the state lock, so it never overlaps a cycle of this
                // controller; a failure in it still lets the connection be cleared.
                onControllerStateRemoved(controllerState)
            } catch (e: Exception) {
                logger.warn(controllerState.logPrefix + "onControllerStateRemoved: " + e, e)
            }
            clearConnection(controllerState)
            controllerState.pollEvtsIterator = null
        }
        logger.info(controllerState.logPrefix + "controller removed")
    }

    // ---- one cycle ----

    private fun runCycle(controllerState: ControllerState) {
        // All cycle work for one controller is serialized on its state, including against
        // removeState.
        synchronized(controllerState) {
            // A run that was already queued when the state was removed does nothing.
            if (controllerState.removed || stopping) return
            try {
                cycle(controllerState)
            } catch (e: Throwable) {
                // A failure caused by removal or stop is neither logged nor reported, so commState
                // is left as it was.
                if (controllerState.removed || stopping) return
                logFailure(controllerState, "cycle", e)
                // Dropping api, cache and domain2api makes the next cycle reconnect from
                // doConnect; the event-poll position is kept.
                clearConnection(controllerState)
                changeCommState(controllerState, CommState.OFFLINE, offlineReasonOf(e))
            }
        }
    }

    private fun cycle(controllerState: ControllerState) {
        // A failed connect ends the cycle and the next one tries again after CYCLE_DELAY_MS;
        // exceptions from maintain or pass reach runCycle and drop the connection.
        if (!controllerState.connected && !connect(controllerState)) return
        doMaintainConnect(controllerState)
        syncPass(controllerState)

        // now is read once, so the device-state check uses the time from before the event polls,
        // which may have taken long.
        val now = System.currentTimeMillis()
        // For example, with minimumPollEvtsIntervalMs 5000 and cycles about a second apart that
        // take almost no time, events are polled about every fifth cycle.
        if (now - controllerState.lastPollEvtsMs >= minimumPollEvtsIntervalMs) {
            // Polls again at once while the subclass's iterator reports more, stopping early on
            // removal or stop; a null iterator gives exactly one poll.
            do {
                // Set before each poll, so the interval counts from the start of the last poll in
                // the loop.
                controllerState.lastPollEvtsMs = System.currentTimeMillis()
                pollEvts(controllerState)
            } while (controllerState.pollEvtsIterator?.hasMore() == true && !controllerState.removed && !stopping)
        }
        if (now - controllerState.lastPollDevStateMs >= minimumPollDevStateIntervalMs) {
            controllerState.lastPollDevStateMs = System.currentTimeMillis()
            pollDevState(controllerState)
        }
    }

    /** doConnect, doLoadCache, doConnectSync; the Controller goes ONLINE, or OFFLINE on failure. */
    private fun connect(controllerState: ControllerState): Boolean {
        try {
            doConnect(controllerState)
            doLoadCache(controllerState)
            // doConnectSync runs after every successful connect, not only the first one.
            doConnectSync(controllerState)
        } catch (e: Exception) {
            // The count carries across cycles until a successful connect resets it.
            controllerState.connectionAttempts++
            val reason = offlineReasonOf(e)
            // The first failure and every 60th are logged at their level, the repeats in between at debug.
            if (controllerState.connectionAttempts == 1 || controllerState.connectionAttempts % 60 == 0) {
                logFailure(controllerState, "connect (attempt " + controllerState.connectionAttempts + ", " + reason + ")", e)
            } else if (logger.isDebugEnabled) {
                logger.debug(controllerState.logPrefix + "connect (attempt " + controllerState.connectionAttempts + "): " + e)
            }
            // Anything a failed connect had already set, such as an api from doConnect, is thrown
            // away.
            clearConnection(controllerState)
            // OFFLINE is written on every failed attempt, not only the first.
            changeCommState(controllerState, CommState.OFFLINE, reason)
            return false
        }
        logger.info(controllerState.logPrefix + "connected")
        // Set only after all three steps succeed, so a failure in doLoadCache or doConnectSync
        // makes the next cycle start again from doConnect.
        controllerState.connected = true
        controllerState.connectionAttempts = 0
        // ONLINE is written on each successful reconnect, with no offline reason.
        changeCommState(controllerState, CommState.ONLINE, null)
        return true
    }

    private fun clearConnection(controllerState: ControllerState) {
        controllerState.connected = false
        controllerState.api = null
        controllerState.cache = null
        controllerState.domain2api = null
    }

    /**
     * A CommOfflineReasonException's own reason wins; otherwise the cause chain decides, falling
     * back to OTHER.
     */
    private fun offlineReasonOf(e: Throwable): CommOfflineReason =
        if (e is CommOfflineReasonException) e.reason else toCommOfflineReason(e) ?: CommOfflineReason.OTHER

    /** Sets the Controller's commState (and offline reason); failures are only logged. */
    private fun changeCommState(controllerState: ControllerState, commState: CommState, offlineReason: CommOfflineReason?) {
        // Uses its own session and transaction, separate from the pass session, so the state is
        // written even after a cycle failed.
        val session = dbFacade.openSessionNoCache()
        try {
            DbFacade.beginTransactionIfNotActive(session)
            // If the Controller row is gone, this returns without committing; the finally block
            // still closes the session.
            val controller = session.get(Controller::class.java, controllerState.controllerUnid) ?: return
            dbFacade.changeDevAspectState(controllerState.logPrefix, session, controller, CommStateDelta(commState, offlineReason))
            DbFacade.flushAndCommit(session)
        } catch (e: Exception) {
            // A failed write is not retried; the next failed or successful connect writes the
            // state again.
            logger.warn(controllerState.logPrefix + "unable to set commState " + commState + ": " + e, e)
        } finally {
            DbFacade.closeSession(logger, session)
        }
    }

    private fun logFailure(controllerState: ControllerState, what: String, e: Throwable) {
        // Expected network and HTTP failures log one info line with no stack trace; anything else
        // is a warning with the trace.
        if (e is CommOfflineReasonException || isCommonException(e)) {
            logger.info(controllerState.logPrefix + what + ": " + e)
        } else {
            logger.warn(controllerState.logPrefix + what + ": " + e, e)
        }
    }

    // ---- sync pass ----

    private fun isSynced(syncObjType: SyncObjType): Boolean = when (syncObjType) {
        // CRED, PRIV and DEV are synced only when the driver maps the door subtype; every other
        // type, such as SCHED, is always synced.
        SyncObjType.CRED -> SyncObjSubType.CRED_DOOR in mappedDevSubTypes
        SyncObjType.PRIV -> SyncObjSubType.PRIV_DOOR in mappedDevSubTypes
        SyncObjType.DEV -> SyncObjSubType.DEV_DOOR in mappedDevSubTypes
        else -> true
    }

    /**
     * The when has no else, so it must cover every SyncObjType; a new enum constant will not
     * compile until it is mapped here.
     */
    private fun entityClassOf(syncObjType: SyncObjType): Class<out SFObject> = when (syncObjType) {
        SyncObjType.SCHED -> Sched::class.java
        SyncObjType.CRED -> Cred::class.java
        SyncObjType.DEV -> Door::class.java
        SyncObjType.PRIV -> DoorAccessPriv::class.java
    }

    /**
     * Changed and new objects (up to objVerPollerLimits[type] each) become update elements, stored
     * states whose object is gone become delete elements; they are prepared, executed, and the
     * states of those that succeeded (or were skipped) are stored.
     */
    private fun syncPass(controllerState: ControllerState) {
        // distinct keeps a type listed twice in monitoredSyncObjTypes from being collected, and so
        // sent, twice.
        val syncObjTypes = monitoredSyncObjTypes.distinct().filter { isSynced(it) }
        if (syncObjTypes.isEmpty()) return
        // States are read once per pass, so rows written by this pass are only seen by the next
        // one.
        val storedStates = loadSyncStates(controllerState)

        // One session for the whole pass: the driver reads lazy collections of the objects.
        val session = dbFacade.openSession()
        try {
            val elements = ArrayList<PassElement>()
            for (syncObjType in syncObjTypes) {
                collectElements(controllerState, session, syncObjType, storedStates[syncObjType].orEmpty(), elements)
            }
            // With nothing changed, there is no prepare, execute or store work and no database
            // write.
            if (elements.isEmpty()) return

            val prepared = ArrayList<PassElement>()
            val skipped = ArrayList<PassElement>()
            for (element in elements) {
                val taskElement = element.taskElement
                try {
                    // A null getObj() marks a delete, which collectElements builds for a stored
                    // state whose object no longer exists.
                    if (taskElement.getObj() != null) {
                        domain2ApiUpdate(controllerState, taskElement, session)
                    } else {
                        domain2ApiDelete(controllerState, taskElement, session)
                    }
                    prepared.add(element)
                } catch (e: SkipDomainObjectException) {
                    // A skipped element still stores its objVer, so it is not offered again until
                    // the object changes.
                    logger.info(controllerState.logPrefix + "sync: skipped " + taskElement + ": " + e.message)
                    skipped.add(element)
                } catch (e: UnconvertableDomainObjectException) {
                    // Unconvertable elements, and elements whose prepare failed, store nothing, so
                    // every later pass offers them again.
                    logger.warn(controllerState.logPrefix + "sync: unconvertable " + taskElement + ": " + e.message)
                } catch (e: Exception) {
                    logFailure(controllerState, "sync: prepare $taskElement", e)
                }
            }

            val done = ArrayList<PassElement>()
            for (element in prepared) {
                val taskElement = element.taskElement
                // Seeded from the stored values, so an execute that sets neither field keeps the
                // previous remoteTag and remoteExtra when stored.
                taskElement.syncUpdateSpec = SyncUpdateSpec(
                    remoteTag = taskElement.syncStateElement.remoteTag,
                    remoteExtra = taskElement.syncStateElement.remoteExtra,
                )
                try {
                    executeSyncTaskElement(controllerState, taskElement)
                    // Only elements whose execute returned normally count as done; a failed one is
                    // sent again in the next pass.
                    done.add(element)
                } catch (e: Exception) {
                    logFailure(controllerState, "sync: execute $taskElement", e)
                }
            }

            if (done.isNotEmpty()) {
                try {
                    postExecuteSyncTaskElements(controllerState, done.map { it.taskElement })
                } catch (e: Exception) {
                    // The remote side has changed already: the states are stored anyway.
                    logFailure(controllerState, "sync: postExecuteSyncTaskElements", e)
                }
            }

            // If storing fails, the exception reaches runCycle, and the next pass sends the same
            // elements again.
            storeSyncStates(skipped, done)
        } finally {
            DbFacade.closeSession(logger, session)
        }
    }

    /** This controller's stored states by type and object unid, detached (read in their own session). */
    private fun loadSyncStates(controllerState: ControllerState): Map<SyncObjType, Map<Int, SyncStateElement>> {
        val session = dbFacade.openSession()
        try {
            // ORDER BY id with putIfAbsent keeps the lowest-id row when one object has several
            // rows for this controller; the rest are ignored, and rows without a type or objUnid
            // are dropped.
            val rows = session.createQuery(
                "FROM SyncStateElement s WHERE s.controllerUnid = :controllerUnid ORDER BY s.id",
                SyncStateElement::class.java
            )
                .setParameter("controllerUnid", controllerState.controllerUnid)
                .list()
            val result = HashMap<SyncObjType, MutableMap<Int, SyncStateElement>>()
            for (row in rows) {
                val syncObjType = row.syncObjType ?: continue
                val objUnid = row.objUnid ?: continue
                result.getOrPut(syncObjType) { HashMap() }.putIfAbsent(objUnid, row)
            }
            return result
        } finally {
            DbFacade.closeSession(logger, session)
        }
    }

    private fun collectElements(
        controllerState: ControllerState,
        session: Session,
        syncObjType: SyncObjType,
        stored: Map<Int, SyncStateElement>,
        out: MutableList<PassElement>,
    ) {
        val entityClass = entityClassOf(syncObjType)
        val entityName = entityClass.simpleName
        // DEV reads only Doors whose physicalParent is this Controller; every other type reads all
        // objects of its class for each controller.
        val rows = if (syncObjType == SyncObjType.DEV) {
            session.createQuery(
                "SELECT o.unid, o.objVer FROM $entityName o WHERE o.physicalParent.unid = :controllerUnid ORDER BY o.unid",
                Array<Any>::class.java
            ).setParameter("controllerUnid", controllerState.controllerUnid).list()
        } else {
            session.createQuery("SELECT o.unid, o.objVer FROM $entityName o ORDER BY o.unid", Array<Any>::class.java).list()
        }

        // With no limit entry, all changed objects of the type are taken in one pass.
        val limit = objVerPollerLimits[syncObjType] ?: Int.MAX_VALUE
        val present = HashSet<Int>()
        var updates = 0
        for (row in rows) {
            val unid = (row[0] as Number).toInt()
            val objVer = (row[1] as Number).toLong()
            // present is filled for every row, even past the limit, so objects beyond the limit
            // are not mistaken for deleted ones.
            present.add(unid)
            // For example, a limit of 100 with 250 changed objects sends the 100 lowest unids now
            // and the rest over the next two passes.
            if (updates >= limit) continue
            val state = stored[unid]
            // A stored null objVer, as set by rewindObjVersionToForceSync, never matches, so the
            // object is sent again.
            if (state != null && state.objVer != null && state.objVer == objVer) continue
            // Unproxying gives getObj() the concrete entity; an object deleted since the
            // projection query is skipped.
            val obj = session.get(entityClass, unid)?.let { Hibernate.unproxy(it) as SFObject } ?: continue
            // A new object gets an unsaved state with a null id, for which storeSyncState persists
            // a new row.
            val syncStateElement = state ?: SyncStateElement().apply {
                this.controllerUnid = controllerState.controllerUnid
                this.syncObjType = syncObjType
                this.objUnid = unid
            }
            // The objVer stored later comes from the loaded object, not from the projection row.
            out.add(PassElement(ApiSyncTaskElement(syncObjType, obj, syncStateElement), obj.objVer))
            updates++
        }
        // Deletes come after all updates of the type and do not count against the limit.
        for ((unid, state) in stored) {
            if (unid !in present) out.add(PassElement(ApiSyncTaskElement(syncObjType, null, state), null))
        }
    }

    /**
     * Writes only the rows of the pass's own elements: a skipped update stores its objVer (remoteTag
     * and remoteExtra kept), a done update stores objVer and its syncUpdateSpec, a delete removes the row.
     */
    private fun storeSyncStates(skipped: List<PassElement>, done: List<PassElement>) {
        if (skipped.isEmpty() && done.isEmpty()) return
        val session = dbFacade.openSessionNoCache()
        try {
            DbFacade.beginTransactionIfNotActive(session)
            // Skipped rows are written with executed false, which keeps their remoteTag and
            // remoteExtra.
            for (element in skipped) storeSyncState(session, element, false)
            for (element in done) storeSyncState(session, element, true)
            DbFacade.flushAndCommit(session)
        } finally {
            DbFacade.closeSession(logger, session)
        }
    }

    private fun storeSyncState(session: Session, element: PassElement, executed: Boolean) {
        val state = element.taskElement.syncStateElement
        val id = state.id
        // A delete whose state was never stored, so its id is null, writes nothing.
        if (element.objVer == null) {
            if (id != null) {
                session.createMutationQuery("DELETE FROM SyncStateElement s WHERE s.id = :id")
                    .setParameter("id", id)
                    .executeUpdate()
            }
            return
        }
        // The row is reloaded by id in this session because the pass's state objects came from
        // another session; if the row has gone meanwhile, a new one is made.
        val existing = if (id == null) null else session.get(SyncStateElement::class.java, id)
        val row = existing ?: SyncStateElement().apply {
            controllerUnid = state.controllerUnid
            syncObjType = state.syncObjType
            objUnid = state.objUnid
        }
        // Storing objVer makes the next collectElements treat the object as unchanged.
        row.objVer = element.objVer
        if (executed) {
            val spec = element.taskElement.syncUpdateSpec
            row.remoteTag = spec?.remoteTag
            row.remoteExtra = spec?.remoteExtra
        }
        // A loaded row needs no explicit save, since Hibernate writes its changes at the flush in
        // storeSyncStates.
        if (existing == null) session.persist(row)
    }

    // ---- helpers for drivers ----

    /** Clears the stored objVer of those objects (remoteTag kept), so the next pass syncs them again. */
    fun rewindObjVersionToForceSync(controllerState: ControllerState, type: SyncObjType, unids: Collection<Int>) {
        if (unids.isEmpty()) return
        val session = dbFacade.openSessionNoCache()
        try {
            DbFacade.beginTransactionIfNotActive(session)
            var count = 0
            // unids are deduplicated, then chunked, and the updated rows are summed; objects with
            // no stored state are not counted, but they are synced anyway as new.
            for (chunk in unids.distinct().chunked(MAX_IN_LIST)) {
                count += session.createMutationQuery(
                    "UPDATE SyncStateElement s SET s.objVer = NULL"
                            + " WHERE s.controllerUnid = :controllerUnid AND s.syncObjType = :syncObjType AND s.objUnid IN (:unids)"
                )
                    .setParameter("controllerUnid", controllerState.controllerUnid)
                    .setParameter("syncObjType", type)
                    .setParameterList("unids", chunk)
                    .executeUpdate()
            }
            DbFacade.flushAndCommit(session)
            logger.info(controllerState.logPrefix + "rewound " + count + " " + type + " sync states")
        } finally {
            DbFacade.closeSession(logger, session)
        }
    }

    /** Unids of the Creds bound (directly or through their CredHolder) to a priv with an element of this Sched. */
    fun credUnidsReferencedBySched(sched: Sched): Set<Int> =
        credUnidsBound("JOIN b.priv p JOIN p.elements e WHERE e.sched.unid = :unid", sched.unid)

    /** Unids of the Creds bound (directly or through their CredHolder) to this priv. */
    fun credUnidsReferencedByPriv(priv: DoorAccessPriv): Set<Int> =
        credUnidsBound("WHERE b.priv.unid = :unid", priv.unid)

    private fun credUnidsBound(joinsAndWhere: String, unid: Int?): Set<Int> {
        // A null unid returns an empty set without any query.
        if (unid == null) return emptySet()
        val session = dbFacade.openSession()
        try {
            // joinsAndWhere relies on the aliases b for the binding and c for the cred, which both
            // queries define.
            val direct = session.createQuery(
                "SELECT DISTINCT c.unid FROM PrivBinding b JOIN b.cred c $joinsAndWhere",
                Int::class.javaObjectType
            ).setParameter("unid", unid).list()
            // Creds reached through a holder are matched by credHolder unid; toSet merges any cred
            // that is found both ways.
            val viaHolder = session.createQuery(
                "SELECT DISTINCT c.unid FROM PrivBinding b JOIN b.credHolder h JOIN Cred c ON c.credHolder.unid = h.unid $joinsAndWhere",
                Int::class.javaObjectType
            ).setParameter("unid", unid).list()
            return (direct + viaHolder).toSet()
        } finally {
            DbFacade.closeSession(logger, session)
        }
    }

    /** The offline reason for the first network failure in the cause chain, else null. */
    fun toCommOfflineReason(cause: Throwable?): CommOfflineReason? {
        // The chain is checked outermost first, and the first throwable that matches any case
        // decides the reason.
        for (t in causeChain(cause)) {
            when {
                t is UnknownHostException || t is UnresolvedAddressException -> return CommOfflineReason.UNKNOWN_HOST
                // Any class whose simple name ends in TimeoutException counts, including classes
                // outside java.net.
                t is SocketTimeoutException || t.javaClass.simpleName.endsWith("TimeoutException") -> return CommOfflineReason.TIMEOUT
                t is ConnectException -> return CommOfflineReason.CONNECTION_REFUSED
            }
        }
        return null
    }

    /** True for expected, transient failures: I/O or an HTTP status somewhere in the cause chain. */
    fun isCommonException(e: Throwable): Boolean =
        causeChain(e).any { it is IOException || it is HttpStatusCodeException } || toCommOfflineReason(e) != null

    private fun causeChain(start: Throwable?): List<Throwable> {
        // The identity set stops the walk when a cause points back to an earlier throwable, which
        // would otherwise loop forever.
        val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        val chain = ArrayList<Throwable>()
        var t = start
        while (t != null && seen.add(t)) {
            chain.add(t)
            t = t.cause
        }
        return chain
    }
}
