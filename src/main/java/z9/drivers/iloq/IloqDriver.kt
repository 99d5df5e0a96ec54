/*
 * Synchronizes Z9 credentials, schedules, privileges and doors with an iLOQ installation through
 * IloqApi, and brings lock logs and lock states back as events and device states. For each
 * controller, doConnect logs in and fills ControllerState, doLoadCache fills IloqApiCache, and
 * doConnectSync imports unmapped Locks as Doors and registers the webhook. Each sync task first
 * goes through domain2ApiUpdate or domain2ApiDelete, which record the work in apiUpdate or
 * apiDelete. executeSyncTaskElement then makes the remote calls and keeps the cache in step. SCHED
 * and PRIV changes only rewind the affected Creds so their Keys are rebuilt.
 */
package z9.drivers.iloq

import org.apache.logging.log4j.Logger
import z9.util.UnobfuscatedLoggerFactory
import io.ktor.client.HttpClient
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashSet
import java.util.TimeZone
import java.util.UUID
import kotlin.text.Charsets
import org.hibernate.Session
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import z9.config.IloqCallbackPublisherConfig
import z9.config.IloqDriverConfig
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.db.devstatedelta.CommEncryptionStateDelta
import z9.db.devstatedelta.CommStateDelta
import z9.drivers.CommOfflineReasonException
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.apisync.ApiSyncDriverBase
import z9.drivers.apisync.ApiSyncTaskElement
import z9.drivers.apisync.UnusedApiSyncSelectiveDeleteIterator
import z9.drivers.iloq.api.IloqApi
import z9.drivers.iloq.api.IloqApiInvocationException
import z9.drivers.iloq.api.IloqAuthenticationException
import z9.drivers.iloq.api.om.FNKeyPhoneOptionMask
import z9.drivers.iloq.api.om.GetLockLogDataParam
import z9.drivers.iloq.api.om.Key
import z9.drivers.iloq.api.om.KeyTimeLimitData
import z9.drivers.iloq.api.om.KeyTimeLimitSlot
import z9.drivers.iloq.api.om.KeyTimeLimitSlotNo
import z9.drivers.iloq.api.om.KeyTypeMask
import z9.drivers.iloq.api.om.PniFLockState
import z9.drivers.iloq.api.om.PniSecurityAccessType
import z9.drivers.iloq.api.om.SecurityAccess
import z9.drivers.iloq.api.om.UpdateKeyPhoneParam
import z9.drivers.iloq.api.om.WebhookEventType
import z9.drivers.iloq.api.om.WebhookSubscription
import z9.meta.ObjectModel
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.cred.Cred
import z9.om.cred.priv.DoorAccessPriv
import z9.om.cred.priv.PrivBinding
import z9.om.credholder.CredHolder
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.sched.Sched
import z9.om.sync.SyncObjSubType
import z9.om.sync.SyncObjType
import z9.util.Logging
import z9.util.NullSafe
import z9.xml.CredRef
import z9.xml.DevRef
import z9.xml.DoorRef

private val logger: Logger =
    UnobfuscatedLoggerFactory.getLogger(IloqDriver::class.java, "z9.drivers.iloq", "IloqDriver")

/**
 * Registers the driver for the iLOQ platform. It requires the iLOQ integration devMod, watches
 * SCHED, CRED, DEV and PRIV objects, and limits the DEV and CRED version pollers to 100. Event and
 * device-state polls run no more than every 5 seconds.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class IloqDriver : ApiSyncDriverBase<IloqApi, IloqApiCache, Domain2Iloq, UnusedApiSyncSelectiveDeleteIterator, IloqPollEvtsIterator, Any>(
    type = DevPlatform.ILOQ,
    displayName = "iLOQ Driver",
    requiredDevMod = DevMod.IO_CONTROLLER_ILOQ_INTEGRATION,
    monitoredSyncObjTypes = arrayOf(
        SyncObjType.SCHED,
        SyncObjType.CRED,
        SyncObjType.DEV,
        SyncObjType.PRIV,
    ),
    mappedDevSubTypes = setOf(
        SyncObjSubType.CRED_DOOR,
        SyncObjSubType.PRIV_DOOR,
        SyncObjSubType.DEV_DOOR,
    ),
    objVerPollerLimits = mapOf(
        SyncObjType.DEV to 100,
        SyncObjType.CRED to 100,
    ),
    remoteIdPlatform = DevPlatform.ILOQ,
    minimumPollEvtsIntervalMs = 5_000,
    minimumPollDevStateIntervalMs = 5_000,
    logger = logger,
) {

    // One HTTP client shared by the IloqApi instances that doConnect creates for every controller.
    private val client: HttpClient = IloqApi.createHttpClient()

    // Each lock-log poll starts 60 seconds before the end of the previous window, so logs recorded
    // around the boundary are fetched again. Duplicates are then filtered before saving.
    private val POLL_OVERLAP_MS: Long = (60L * 1_000L)

    // Defaults to a single executor thread when the driver config or its setting is absent.
    override val numExecutorThreads: Int
        get() {
            return daemonGlobals.daemonConfig.iloqDriverConfig?.numExecutorThreads ?: 1
        }

    /**
     * Create an iLOQ API object and log in.
     *
     * The iLOQ `CustomerCode` is read from Controller.externalId and the
     * `LockGroup_ID` from the Controller's Site.externalId.
     */
    override fun doConnect(
        controllerState: ControllerState,
    ) {
        // Reads every credential in one short-lived session and closes it before any network call.
        // Each missing item throws CommOfflineReasonException with AUTHENTICATION, so the
        // controller is reported offline instead of retried as a transient failure.
        val driverConfig = daemonGlobals.daemonConfig.iloqDriverConfig ?: IloqDriverConfig()

        var customerCode: String? = null
        var username: String? = null
        var password: String? = null
        var lockGroupId: String? = null
        var perControllerApiKey: String? = null

        val session = dbFacade.openSession()
        try {
            val controller = session.get(Controller::class.java, controllerState.controllerUnid)
                ?: throw CommOfflineReasonException(
                    CommOfflineReason.AUTHENTICATION,
                    "Controller not found"
                )

            customerCode = controller.externalId
                ?: throw CommOfflineReasonException(
                    CommOfflineReason.AUTHENTICATION,
                    "Controller has no externalId (iLOQ CustomerCode)"
                )

            username = controller.devConfig.username
                ?: throw CommOfflineReasonException(
                    CommOfflineReason.AUTHENTICATION,
                    "Controller devConfig has no username"
                )

            password = controller.devConfig.password
                ?: throw CommOfflineReasonException(
                    CommOfflineReason.AUTHENTICATION,
                    "Controller devConfig has no password"
                )

            val site = controller.site
                ?: throw CommOfflineReasonException(
                    CommOfflineReason.AUTHENTICATION,
                    "Controller has no Site (iLOQ LockGroup)"
                )

            lockGroupId = site.externalId
                ?: throw CommOfflineReasonException(
                    CommOfflineReason.AUTHENTICATION,
                    "Site has no externalId (iLOQ LockGroup_ID)"
                )

            // Per-controller API key: read from EncryptionKey bound to the controller's encryptionKeyRef
            val encryptionKeyRef = controller.devConfig.encryptionKeyRef
            // The API key is stored as EncryptionKey bytes and decoded as UTF-8. When the
            // reference, the key or its bytes are missing, perControllerApiKey stays null and the
            // daemon-level key is used.
            if (encryptionKeyRef != null) {
                val ek = dbFacade.loadEncryptionKey(session, encryptionKeyRef)
                if (ek?.bytes != null) {
                    perControllerApiKey = String(ek.bytes!!, Charsets.UTF_8)
                }
            }
        } finally {
            DbFacade.closeSession(logger, session)
        }

        // Without a configured managerServerUrl, the default iLOQ server URL on this line is used.
        val managerServerUrl = driverConfig.managerServerUrl ?: "https://s5.iloq.com"

        // Fallback: if no per-controller key in EncryptionKey, use the daemon-level config apiKey
        val apiKeyOrNull = (perControllerApiKey ?: driverConfig.apiKey)

        // Logged only on the first attempt, so repeated reconnect attempts do not repeat the
        // message.
        if (controllerState.connectionAttempts == 0) {
            logger.info(""
                    + controllerState.logPrefix
                    + "Connecting to iLOQ (managerServerUrl="
                    + managerServerUrl
                    + ", customerCode="
                    + customerCode
                    + ")"
            )
        }

        // The API key is assigned before connect() so that login can use it; it may be null when
        // neither source provides one.
        val api = IloqApi(client, controllerState.logPrefix)
        // Set API key before connect()
        api.apiKey = apiKeyOrNull
        try {
            api.connect(managerServerUrl, customerCode, username, password, lockGroupId)
        } catch (e: IloqAuthenticationException) {
            // Rejected credentials take the controller offline with an AUTHENTICATION reason.
            throw CommOfflineReasonException(CommOfflineReason.AUTHENTICATION, e)
        } catch (e: IloqApiInvocationException) {
            // Other invocation failures are mapped by their cause. Causes with no mapping are
            // rethrown unchanged.
            val reason = toCommOfflineReason(e.cause)
            if (reason != null) throw CommOfflineReasonException(reason, e)
            else throw e
        }

        if (controllerState.connectionAttempts == 0) {
            logger.info(""
                    + controllerState.logPrefix
                    + "Connected."
            )
        }
        // ControllerState gets the api and converter only after a successful login, so a failed
        // attempt leaves the previous values in place.
        controllerState.api = api
        controllerState.domain2api = Domain2Iloq(controllerState.logPrefix)
    }

    // Ends the remote session when a controller is dropped. Failures are logged and never thrown,
    // so removal continues.
    override fun onControllerStateRemoved(controllerState: ControllerState) {
        val api = controllerState.api ?: return
        try {
            api.killSession()
            logger.info(""
                    + controllerState.logPrefix
                    + "onControllerStateRemoved: killed iLOQ session"
            )
        } catch (e: Exception) {
            logger.warn(""
                    + controllerState.logPrefix
                    + "onControllerStateRemoved: unable to kill session: "
                    + e
            )
        }
    }

    // The login is not refreshed or checked between calls.
    override fun doMaintainConnect(controllerState: ControllerState) {
        // nothing to do here
    }

    // Builds a complete new cache and only then assigns it, so readers never see a half-loaded
    // cache. If a fetch throws, the previous cache stays.
    override fun doLoadCache(controllerState: ControllerState) {
        val cache = IloqApiCache()
        cache.load(controllerState.api!!)
        controllerState.cache = cache

        logger.info(""
                + controllerState.logPrefix
                + "doLoadCache"
        )
        // Every Lock, Key and Person is logged at info level, one line each.
        for (lock in cache.getAllLock()) {
            logger.info(""
                    + controllerState.logPrefix
                    + " Lock: "
                    + lock
            )
        }
        for (key in cache.getAllKey()) {
            logger.info(""
                    + controllerState.logPrefix
                    + " Key: "
                    + key
            )
        }
        for (person in cache.getAllPerson()) {
            logger.info(""
                    + controllerState.logPrefix
                    + " Person: "
                    + person
            )
        }
    }

    // Runs after doLoadCache; importRemoteLocks reads controllerState.cache.
    override fun doConnectSync(
        controllerState: ControllerState,
    ) {
        logger.info(""
                + controllerState.logPrefix
                + "doConnectSync"
        )

        // Imports Doors first so that Locks exist locally before events start arriving through the
        // webhook.
        importRemoteLocks(controllerState)

        // Webhook failures are logged and swallowed, so a broken webhook setup does not fail the
        // connect sync; polling stays off only if webhooks are configured.
        try {
            registerWebhook(controllerState)
        } catch (e: Exception) {
            logger.error(""
                    + controllerState.logPrefix
                    + "registerWebhook: "
                    + e
                    , e)
        }

        logger.info(""
                + controllerState.logPrefix
                + "doConnectSync complete."
        )
    }

    /**
     * Auto-create Door Devs in the local DB for any remote iLOQ Locks that
     * are not yet mapped.
     *
     * Matching is by Dev.externalId == lockId, platform == ILOQ, devType == DOOR.
     */
    private fun importRemoteLocks(controllerState: ControllerState) {
        val cache = controllerState.cache!!
        val remoteLocks = cache.getAllLock()
        logger.info(""
                + controllerState.logPrefix
                + "importRemoteLocks: "
                + remoteLocks.size
                + " remote locks"
        )

        // All Doors are created in one transaction that commits at the end. An exception before
        // the commit leaves none of them saved.
        val session = dbFacade.openSessionNoCache()
        try {
            DbFacade.beginTransactionIfNotActive(session)
            for (lock in remoteLocks) {
                // Locks without an ID are ignored because the ID is the match key.
                val lockId = lock.FLock_ID ?: continue

                val existingDev = DbFacade.findDevByExternalId(
                    session, lockId, DevPlatform.ILOQ, DevType.DOOR
                )
                if (existingDev != null) {
                    if (logger.isDebugEnabled) {
                        logger.debug(""
                                + controllerState.logPrefix
                                + "importRemoteLocks: Door already exists for lockId="
                                + lockId
                                + ": "
                                + DevRef(existingDev)
                        )
                    }
                    continue
                }

                logger.info(""
                        + controllerState.logPrefix
                        + "importRemoteLocks: creating Door for lockId="
                        + lockId
                        + " description="
                        + lock.Description
                )

                // The controller is loaded again for each new Door. If it no longer exists, that
                // Lock is skipped.
                val controller = session.get(Controller::class.java, controllerState.controllerUnid) ?: continue
                val door = Door()
                door.name = lock.Description ?: "iLOQ Lock"
                door.externalId = lockId
                door.devPlatform = DevPlatform.ILOQ
                door.devMod = DevMod.DOOR_ILOQ
                // The subtype comes from the devMod set just above, so these two lines must stay
                // in this order.
                door.devSubType = door.devMod.devSubType
                door.enabled = true
                door.physicalParent = controller
                door.node = controller.node
                door.account = controller.account
                session.save(door)
                logger.info(""
                        + controllerState.logPrefix
                        + "importRemoteLocks: created "
                        + DoorRef(door)
                        + " for lockId="
                        + lockId
                )
            }
            DbFacade.flushAndCommit(session)
        } finally {
            DbFacade.closeSession(logger, session)
        }
    }

    // Fills apiUpdate for executeSyncTaskElement. For CRED that is an iLOQ Key, for SCHED and PRIV
    // it is a Set of Cred unids, and for DEV it is the Dev itself. Unsupported types leave it
    // null, so the execute step only logs them.
    override fun domain2ApiUpdate(
        controllerState: ControllerState,
        taskElement: ApiSyncTaskElement,
        session: Session,
    ) {
        val syncObjType = taskElement.syncObjType
        val domain2api = controllerState.domain2api!!
        val cache = controllerState.cache!!

        when (syncObjType) {
            SyncObjType.CRED -> {
                val cred = taskElement.getObj() as Cred
                // A disabled Cred throws SkipDomainObjectException, so no Key is built or changed
                // for it here.
                if (cred.enabled == false) {
                    throw SkipDomainObjectException("cred not enabled: " + CredRef(cred))
                }

                // Ensure the CredHolder's Person is synced to iLOQ first
                val credHolder = cred.credHolder
                var personId: String? = null
                if (credHolder != null) {
                    // This already calls iLOQ during the mapping phase, so that the Person ID
                    // exists before the Key that references it is built. A Cred without a
                    // CredHolder gets a null personId.
                    personId = ensurePersonSynced(controllerState, credHolder, session)
                }

                val remoteTag = taskElement.syncStateElement.remoteTag
                // New Keys are attached to the first RealEstate in the cache, or to none if the
                // cache holds none.
                val realEstateId = cache.getAllRealEstate().firstOrNull()?.RealEstate_ID

                // A remoteTag whose Key is missing from the cache is treated as absent, so a new
                // Key is built instead of updating one that no longer exists.
                if (remoteTag != null) {
                    val existingKey = cache.getKey(remoteTag)
                    if (existingKey != null) {
                        // Update existing iLOQ Key
                        val updatedKey = domain2api.toUpdatedKey(cred, existingKey, personId)
                        taskElement.apiUpdate = updatedKey
                    } else {
                        // Key not found in cache (may have been deleted), create new
                        val newKey = domain2api.toNewKey(cred, personId, realEstateId)
                        taskElement.apiUpdate = newKey
                    }
                } else {
                    // No remoteTag -- create new Key
                    val newKey = domain2api.toNewKey(cred, personId, realEstateId)
                    taskElement.apiUpdate = newKey
                }

                // Compute the remote SecurityAccessList from PrivBindings
                taskElement.syncStateElement.remoteExtra =
                    buildSecurityAccessList(controllerState.logPrefix, cred, cache)
            }

            SyncObjType.SCHED -> {
                // When a Sched changes, all Creds using it (via Priv) may need updated time limits.
                // Mark all affected Creds for re-sync.
                val sched = taskElement.getObj() as Sched
                // Find Creds that have Privs using this Sched
                val credUnids = credUnidsReferencedBySched(sched)
                taskElement.apiUpdate = credUnids
            }

            SyncObjType.PRIV -> {
                // Priv changed -- mark associated Creds for re-sync
                val priv = taskElement.getObj() as DoorAccessPriv
                val credUnids = credUnidsReferencedByPriv(priv)
                taskElement.apiUpdate = credUnids
            }

            // No mapping is needed; executeSyncTaskElementDev reads the Dev directly.
            SyncObjType.DEV -> {
                // Dev sync only populates the remoteTag from the iLOQ Lock ID.
                taskElement.apiUpdate = taskElement.getObj()
            }

            else -> {
                logger.warn(""
                        + controllerState.logPrefix
                        + "domain2ApiUpdate: unsupported syncObjType="
                        + syncObjType
                )
            }
        }
        if (logger.isDebugEnabled) {
            logger.debug(""
                    + controllerState.logPrefix
                    + "domain2ApiUpdate: "
                    + taskElement.syncObjType
                    + ": "
                    + taskElement.apiUpdate
            )
        }
    }

    // Only CRED and SCHED deletes produce work. For other types, apiDelete stays null and
    // executeSyncTaskElement only logs them.
    override fun domain2ApiDelete(
        controllerState: ControllerState,
        taskElement: ApiSyncTaskElement,
        session: Session,
    ) {
        val syncObjType = taskElement.syncObjType
        val remoteTag = taskElement.syncStateElement.remoteTag

        when (syncObjType) {
            SyncObjType.CRED -> {
                // Cred was deleted -- apiDelete must be set so that
                // deleteKey() can be called on the iLOQ API in executeSyncTaskElement().
                if (remoteTag != null) {
                    // A Cred that never got a remoteTag has no remote Key, so nothing is
                    // scheduled.
                    taskElement.apiDelete = remoteTag
                }
            }
            SyncObjType.SCHED -> {
                // Sched was deleted -- all Creds need re-sync since their
                // SecurityAccessList may change if the Sched was referenced.
                // Re-sync all Creds since removing a Sched
                // could affect any Cred's computed security accesses.
                val credUnids = session
                    .createQuery("SELECT DISTINCT c.unid FROM Cred c")
                    .list() as List<Int>
                // If there are no Creds, apiDelete stays null and the task is skipped rather than
                // given an empty set.
                if (credUnids.isNotEmpty()) {
                    taskElement.apiDelete = credUnids.toSet()
                }
            }
            else -> {
                if (logger.isDebugEnabled) {
                    logger.debug(""
                            + controllerState.logPrefix
                            + "domain2ApiDelete: unsupported syncObjType="
                            + syncObjType
                    )
                }
            }
        }
    }

    // apiUpdate is checked first, so a task carrying both values is logged as an update. The CRED
    // handler, however, still runs the delete first.
    override fun executeSyncTaskElement(controllerState: ControllerState, taskElement: ApiSyncTaskElement) {
        val logPrefix = controllerState.logPrefix
        if (taskElement.apiUpdate != null) {
            logger.info(""
                    + logPrefix
                    + "executeSyncTaskElement: syncObjType="
                    + taskElement.syncObjType
                    + ", apiUpdate: "
                    + taskElement.apiUpdate
                    + ", syncUpdateSpec="
                    + taskElement.syncUpdateSpec
            )
        } else if (taskElement.apiDelete != null) {
            logger.info(""
                    + logPrefix
                    + "executeSyncTaskElement: syncObjType="
                    + taskElement.syncObjType
                    + ", apiDelete: "
                    + taskElement.apiDelete
            )
        } else {
            logger.info(""
                    + logPrefix
                    + "executeSyncTaskElement: syncObjType="
                    + taskElement.syncObjType
                    + ", apiUpdate and apiDelete both null"
            )
            // A task with neither value makes no remote call and dispatches to no handler.
            return
        }

        when (taskElement.syncObjType) {
            SyncObjType.CRED -> executeSyncTaskElementCred(controllerState, taskElement)
            SyncObjType.SCHED -> executeSyncTaskElementSched(controllerState, taskElement)
            SyncObjType.PRIV -> executeSyncTaskElementPriv(controllerState, taskElement)
            SyncObjType.DEV -> executeSyncTaskElementDev(controllerState, taskElement)
            else -> {
                // no-op
            }
        }
    }

    /**
     * Execute a CRED sync task element:
     * - If apiDelete is set, delete (return) the Key with that ID.
     * - If apiUpdate is a Key and the Key for the remoteTag is cached, update it if changed.
     * - Otherwise create, provision and order a new Key.
     * - Sync SecurityAccesses and TimeLimits for the Key.
     */
    private fun executeSyncTaskElementCred(
        controllerState: ControllerState,
        taskElement: ApiSyncTaskElement,
    ) {
        // Expects apiUpdate to hold the Key built by domain2ApiUpdate, or apiDelete to hold the
        // Key ID from domain2ApiDelete.
        val api = controllerState.api!!
        val cache = controllerState.cache!!
        val logPrefix = controllerState.logPrefix

        val cred = taskElement.getObj() as? Cred
        val remoteTag = taskElement.syncStateElement.remoteTag

        // Read as a comma-separated string of Lock IDs. A missing or non-String value becomes
        // null, which produces no SecurityAccesses and no main Zone.
        val desiredLockIdsStr = taskElement.syncUpdateSpec?.remoteExtra as? String

        // Handle delete
        if (taskElement.apiDelete != null) {
            // A delete ends the task, so a stale apiUpdate on the same element is ignored.
            val keyId = taskElement.apiDelete as String
            deleteKey(controllerState, api, cache, keyId)
            return
        }

        // Handle create/update
        val apiUpdate = taskElement.apiUpdate ?: return
        // Anything other than a Key is silently dropped.
        if (apiUpdate !is Key) return

        var keyId: String?
        if (remoteTag != null) {
            // Try to update existing
            val existingKey = cache.getKey(remoteTag)
            if (existingKey != null) {
                // The cached Key carries the remote ID, so the built Key gets the same ID before
                // the equality check. Otherwise every comparison would differ and every sync would
                // send an update.
                val updatedKey = apiUpdate.copy(FNKey_ID = remoteTag)
                if (updatedKey != existingKey) {
                    logger.info(""
                            + logPrefix
                            + "executeSyncTaskElement_CRED: updating Key remoteTag="
                            + remoteTag
                    )
                    api.updateKey(updatedKey)
                    // The cache is updated only after the API call returns, so a failed update
                    // leaves the cached copy as it was.
                    cache.updateKey(updatedKey)
                } else {
                    logger.info(""
                            + logPrefix
                            + "executeSyncTaskElement_CRED: Key unchanged, skipping update"
                    )
                }
                keyId = remoteTag
                // Accesses and time limits are resent even when the Key itself was unchanged, and
                // the Key is then re-ordered if iLOQ allows it.
                syncKeyAccessAndTimeLimits(controllerState, api, keyId, desiredLockIdsStr, cred)
                reorderKeyIfNeeded(controllerState, api, keyId)
            } else {
                logger.info(""
                        + logPrefix
                        + "executeSyncTaskElement_CRED: Key with remoteTag="
                        + remoteTag
                        + " not found, creating new"
                )
                // A cached miss for the remoteTag goes through the same creation path as a Cred
                // with no remoteTag.
                keyId = createProvisionAndOrderKey(
                    controllerState, api, cache, apiUpdate, desiredLockIdsStr, cred
                )
            }
        } else {
            // No remoteTag -- create new Key via provision
            keyId = createProvisionAndOrderKey(
                controllerState, api, cache, apiUpdate, desiredLockIdsStr, cred
            )
        }

        // Tell the sync framework the remote ID so it can track it
        taskElement.syncUpdateSpec?.remoteTag = keyId
    }

    /**
     * Create a new Key (via provision), then set PhoneRegistration (for mobile Keys),
     * MainZone, SecurityAccesses and TimeLimits, and order the Key.
     */
    private fun createProvisionAndOrderKey(
        controllerState: ControllerState,
        api: IloqApi,
        cache: IloqApiCache,
        key: Key,
        desiredLockIdsStr: String?,
        cred: Cred?,
    ): String {
        // The steps must run in this order: later calls need the ID that insertKey returns, and
        // ordering comes last so the ordered Key includes its registration, Zone and accesses.
        val logPrefix = controllerState.logPrefix

        // Step 1: Provision the Key
        val createdKey = api.insertKey(key)
        // The ID comes from the Key that iLOQ returns, not from the Key that was sent.
        val keyId = createdKey.FNKey_ID!!
        cache.createKey(createdKey)
        logger.info(""
                + logPrefix
                + "createProvisionAndOrderKey: created Key id="
                + keyId
                + " (KeyTypeMask="
                + key.KeyTypeMask
                + ")"
        )

        // Step 2: Set PhoneRegistration for mobile Keys
        val isPhoneKey = (key.KeyTypeMask ?: 0) and KeyTypeMask.PHONE_KEY != 0
        // Infix and binds tighter than !=, so this masks first and then compares. A null
        // KeyTypeMask counts as 0, which is not a phone Key.
        if (isPhoneKey) {
            setKeyPhoneRegistration(controllerState, api, keyId, cred)
        }

        // Step 3: Set MainZone -- find the Zone for the first matching Lock
        try {
            val canUpdateMainZone = api.canUpdateMainZone(keyId)
            // The Zone is set only when the check returns 0; any other value is logged at debug
            // level and skipped.
            if (canUpdateMainZone == 0) {
                val zoneId = resolveMainZone(cache, desiredLockIdsStr)
                if (zoneId != null) {
                    api.updateMainZone(keyId, zoneId)
                    logger.info(""
                            + logPrefix
                            + "createProvisionAndOrderKey: set main zone="
                            + zoneId
                            + " for Key id="
                            + keyId
                    )
                } else {
                    logger.warn(""
                            + logPrefix
                            + "createProvisionAndOrderKey: no zone resolved for Key id="
                            + keyId
                    )
                }
            } else {
                logger.debug(""
                        + logPrefix
                        + "createProvisionAndOrderKey: canUpdateMainZone="
                        + canUpdateMainZone
                        + " for Key id="
                        + keyId
                        + ", skipping"
                )
            }
        } catch (e: Exception) {
            // A main-zone failure is logged and creation continues, so the Key is still given
            // accesses and ordered.
            logger.warn(""
                    + logPrefix
                    + "createProvisionAndOrderKey: unable to set main zone for Key id="
                    + keyId
                    + ": "
                    + e
            )
        }

        // Step 4: Set SecurityAccesses from PrivBindings and TimeLimits from Sched
        syncKeyAccessAndTimeLimits(controllerState, api, keyId, desiredLockIdsStr, cred)

        // Step 5: Order the Key if iLOQ allows it
        if (api.canOrderKey(keyId)) {
            // canOrderKey and orderKey are not wrapped in try here, so a failure propagates out of
            // the CRED task, unlike reorderKeyIfNeeded.
            api.orderKey(keyId)
            logger.info(""
                    + logPrefix
                    + "createProvisionAndOrderKey: ordered Key id="
                    + keyId
            )
        } else {
            logger.warn(""
                    + logPrefix
                    + "createProvisionAndOrderKey: cannot order Key id="
                    + keyId
            )
        }

        return keyId
    }

    /**
     * Resolve the main Zone for a Key by finding the Zone of the first
     * matching Lock (from the Key's SecurityAccesses / desired accesses).
     */
    private fun resolveMainZone(cache: IloqApiCache, desiredLockIdsStr: String?): String? {
        // Returns the Zone of the first Lock, in string order, that is cached and has a Zone_ID.
        // For example, with "L1,L2", where L1 is not cached and L2 is in Zone Z, the result is Z.
        // Entries are not trimmed, so " L2" would not match.
        if (desiredLockIdsStr.isNullOrBlank()) return null
        val lockIds = desiredLockIdsStr.split(",")
        for (lockId in lockIds) {
            val lock = cache.getLock(lockId)
            if (lock?.Zone_ID != null) {
                return lock.Zone_ID
            }
        }
        return null
    }

    /**
     * Set PhoneRegistration for a mobile Key by assigning an email address or phone number.
     */
    private fun setKeyPhoneRegistration(
        controllerState: ControllerState,
        api: IloqApi,
        keyId: String,
        cred: Cred?,
    ) {
        val logPrefix = controllerState.logPrefix

        val credHolder = cred?.credHolder
        // Only the first phone and the first email of the CredHolder are considered.
        val phone = credHolder?.phones?.firstOrNull()?.phoneNumber
        val email = credHolder?.emails?.firstOrNull()?.emailAddress

        if (phone == null && email == null) {
            logger.warn(""
                    + logPrefix
                    + "setKeyPhoneRegistration: no phone or email for Key id="
                    + keyId
                    + ", skipping"
            )
            return
        }

        try {
            // Prefer email if available, else phone
            val param = if (email != null) {
                UpdateKeyPhoneParam(
                    FNKey_ID = keyId,
                    Email = email,
                    OptionMask = FNKeyPhoneOptionMask.USE_EMAIL,
                )
            } else {
                UpdateKeyPhoneParam(
                    FNKey_ID = keyId,
                    PhoneNo = phone,
                )
            }
            api.updateKeyPhone(param)
            logger.info(""
                    + logPrefix
                    + "setKeyPhoneRegistration: set "
                    + (if (email != null) "email=$email" else "phone=$phone")
                    + " for Key id="
                    + keyId
            )
        } catch (e: Exception) {
            // A registration failure is logged and does not stop the Key from being set up or
            // ordered.
            logger.warn(""
                    + logPrefix
                    + "setKeyPhoneRegistration: unable to set phone registration for Key id="
                    + keyId
                    + ": "
                    + e
            )
        }
    }

    /**
     * Re-order a Key for its new revision, if iLOQ allows it.
     */
    private fun reorderKeyIfNeeded(
        controllerState: ControllerState,
        api: IloqApi,
        keyId: String,
    ) {
        val logPrefix = controllerState.logPrefix
        // Every failure, including in the canOrderKey check itself, is logged and swallowed, so an
        // update still counts as done.
        try {
            if (api.canOrderKey(keyId)) {
                api.orderKey(keyId)
                logger.info(""
                        + logPrefix
                        + "reorderKeyIfNeeded: re-ordered Key id="
                        + keyId
                )
            }
        } catch (e: Exception) {
            logger.warn(""
                    + logPrefix
                    + "reorderKeyIfNeeded: unable to re-order Key id="
                    + keyId
                    + ": "
                    + e
            )
        }
    }

    /**
     * Delete (return) an iLOQ Key and remove it from cache.
     */
    private fun deleteKey(
        controllerState: ControllerState,
        api: IloqApi,
        cache: IloqApiCache,
        keyId: String,
    ) {
        // Tries to return the Key first and falls back to a plain delete. The cache entry is
        // removed only after a remote call succeeds.
        val logPrefix = controllerState.logPrefix
        logger.info(""
                + logPrefix
                + "deleteKey: keyId="
                + keyId
        )

        var returned = false
        try {
            // canReturnKey is checked first - if true, return (which also deletes)
            // iLOQ device keys (physical keys) cannot be modified/deleted via API
            if (api.canReturnKey(keyId)) {
                api.returnKey(keyId)
                cache.deleteKey(keyId)
                logger.info(""
                        + logPrefix
                        + "deleteKey: returned (and deleted) Key id="
                        + keyId
                )
                returned = true
            } else {
                // Detect if this is a physical key vs mobile key
                val cachedKey = cache.getKey(keyId)
                // A Key counts as physical when its mask has ILOQ_KEY set and both PHONE_KEY and
                // EXTERNAL_KEY clear. A Key missing from the cache is never treated as physical.
                // The result only adds a warning; the delete attempt below still runs.
                val isPhysicalKey = cachedKey?.let { k ->
                    val mask = k.KeyTypeMask ?: 0
                    (mask and KeyTypeMask.ILOQ_KEY) != 0 &&
                    (mask and KeyTypeMask.PHONE_KEY) == 0 &&
                    (mask and KeyTypeMask.EXTERNAL_KEY) == 0
                } ?: false
                if (isPhysicalKey) {
                    logger.warn(""
                            + logPrefix
                            + "deleteKey: Key id="
                            + keyId
                            + " is a physical key (KeyTypeMask="
                            + (cachedKey?.KeyTypeMask ?: "0")
                            + ") -- cannot return/delete via API. Manual return required in iLOQ Manager."
                    )
                }
            }
        } catch (e: Exception) {
            // A failure anywhere in the return branch, including canReturnKey, leaves returned
            // false, so the delete fallback is still tried.
            logger.warn(""
                    + logPrefix
                    + "deleteKey: unable to return Key id="
                    + keyId
                    + ": "
                    + e
            )
        }

        if (!returned) {
            // If we couldn't return, still try to delete
            try {
                if (api.canDeleteKey(keyId)) {
                    api.deleteKey(keyId)
                    cache.deleteKey(keyId)
                    logger.info(""
                            + logPrefix
                            + "deleteKey: deleted Key id="
                            + keyId
                    )
                } else {
                    logger.warn(""
                            + logPrefix
                            + "deleteKey: cannot delete Key id="
                            + keyId
                            + " -- may require manual intervention in iLOQ Manager"
                    )
                }
            } catch (e: Exception) {
                logger.warn(""
                        + logPrefix
                        + "deleteKey: unable to delete Key id="
                        + keyId
                        + ": "
                        + e
                )
            }
        }
    }

    /**
     * Collect the iLOQ Lock IDs (Door externalIds) reachable through the Cred's and
     * CredHolder's PrivBindings as a comma-separated string, or null if there are none.
     */
    private fun buildSecurityAccessList(logPrefix: String, cred: Cred, cache: IloqApiCache): String? {
        // Collects Lock IDs from a binding's DoorAccessPriv elements and from its directly bound
        // device. Only iLOQ devices with a non-blank externalId count.
        fun collectFromBinding(lockIds: MutableSet<String>, binding: PrivBinding) {
            // Try the priv relationship first
            val doorAccessPriv = binding.priv?.let { ObjectModel.proxySafeCast(it, DoorAccessPriv::class.java) }
            if (doorAccessPriv != null) {
                for (element in doorAccessPriv.elements) {
                    val door = element.door
                    if (door != null && door.devPlatform == DevPlatform.ILOQ && !NullSafe.isNullOrBlank(door.externalId)) {
                        lockIds.add(door.externalId!!)
                    }
                }
            }

            // Also check devAsDoorAccessPriv, which references the device directly
            val directDoor = binding.devAsDoorAccessPriv
            if (directDoor != null && directDoor.devPlatform == DevPlatform.ILOQ && !NullSafe.isNullOrBlank(directDoor.externalId)) {
                lockIds.add(directDoor.externalId!!)
            }
        }

        // A LinkedHashSet drops duplicates but keeps first-seen order, with the Cred's own
        // bindings before the CredHolder's. For example, a Cred priv with doors L1 and L2, plus a
        // CredHolder binding directly to L2, yields "L1,L2".
        val lockIds = LinkedHashSet<String>()
        logger.debug(""
                + logPrefix
                + "buildSecurityAccessList: cred.privBindings.size="
                + cred.privBindings.size
        )
        for (privBinding in cred.privBindings) {
            collectFromBinding(lockIds, privBinding)
        }

        val credHolder = cred.credHolder
        if (credHolder != null) {
            logger.debug(""
                    + logPrefix
                    + "buildSecurityAccessList: credHolder.privBindings.size="
                    + credHolder.privBindings.size
            )
            for (privBinding in credHolder.privBindings) {
                logger.debug(""
                        + logPrefix
                        + "buildSecurityAccessList: privBinding priv="
                        + privBinding.priv?.javaClass?.simpleName
                        + " devAsDoorAccessPriv="
                        + privBinding.devAsDoorAccessPriv?.name
                        + " externalId="
                        + privBinding.devAsDoorAccessPriv?.externalId
                        + " devPlatform="
                        + privBinding.devAsDoorAccessPriv?.devPlatform
                )
                collectFromBinding(lockIds, privBinding)
            }
        } else {
            logger.debug(""
                    + logPrefix
                    + "buildSecurityAccessList: credHolder is null"
            )
        }

        logger.debug(""
                + logPrefix
                + "buildSecurityAccessList: lockIds="
                + lockIds
        )
        // Null rather than an empty string when nothing was found.
        return if (lockIds.isEmpty()) null else lockIds.joinToString(",")
    }

    /**
     * Replace the Key's SecurityAccesses and TimeLimit slots with the ones
     * computed from the desired Lock IDs and the Cred's Scheds.
     */
    private fun syncKeyAccessAndTimeLimits(
        controllerState: ControllerState,
        api: IloqApi,
        keyId: String,
        desiredLockIdsStr: String?,
        cred: Cred?,
    ) {
        // Both lists are computed before the call and sent even when empty. A failed update is
        // logged but not thrown, so the Key sync still counts as done.
        val securityAccessIds = computeSecurityAccessIds(api, desiredLockIdsStr)
        val timeLimitSlots = computeTimeLimitSlots(controllerState, cred)
        try {
            api.updateKeySecurityAccesses(keyId, securityAccessIds, timeLimitSlots)
            logger.info(""
                    + controllerState.logPrefix
                    + "syncKeyAccessAndTimeLimits: updated keyId="
                    + keyId
                    + " with "
                    + securityAccessIds.size
                    + " security accesses and "
                    + timeLimitSlots.size
                    + " time-limit slots"
            )
        } catch (e: Exception) {
            logger.warn(""
                    + controllerState.logPrefix
                    + "syncKeyAccessAndTimeLimits: unable to update keyId="
                    + keyId
                    + ": "
                    + e
            )
        }
    }

    /**
     * Collect the distinct API_ACCESS type SecurityAccess IDs for the desired Locks.
     * Locks whose SecurityAccesses cannot be fetched are skipped.
     */
    private fun computeSecurityAccessIds(api: IloqApi, desiredLockIdsStr: String?): List<String> {
        // Example: "L1,L2" with L1 returning API_ACCESS accesses A and B and L2 returning A gives [A,
        // B]. A Lock whose lookup fails contributes nothing.
        val desiredLockIds: List<String> =
            if (desiredLockIdsStr.isNullOrBlank()) emptyList() else desiredLockIdsStr.split(",")
        val securityAccessIds = ArrayList<String>()
        for (lockId in desiredLockIds) {
            val lockSecurityAccesses = try {
                api.getLockSecurityAccesses(lockId)
            } catch (e: Exception) {
                emptyList<SecurityAccess>()
            }
            for (sa in lockSecurityAccesses) {
                val saId = sa.SecurityAccess_ID ?: continue
                // Only API_ACCESS entries are kept. The contains check keeps each ID once, in
                // first-seen order.
                if (sa.Type == PniSecurityAccessType.API_ACCESS && !securityAccessIds.contains(saId)) {
                    securityAccessIds.add(saId)
                }
            }
        }
        return securityAccessIds
    }

    /**
     * Build the Key's TimeLimit slot from the Scheds that apply to the Cred
     * on its iLOQ Doors, reloading the Cred in a fresh session.
     */
    private fun computeTimeLimitSlots(controllerState: ControllerState, cred: Cred?): List<KeyTimeLimitSlot> {
        // A null Cred, or a Cred no longer in the database, yields no slots.
        if (cred == null) return emptyList()
        val domain2api = controllerState.domain2api!!
        val timeLimitDataList = ArrayList<KeyTimeLimitData>()

        // A fresh session lets the Cred's bindings, privs and doors load outside the sync session.
        val session = dbFacade.openSession()
        try {
            val freshCred = session.get(Cred::class.java, cred.unid) ?: return emptyList()

            for (privBinding in freshCred.privBindings) {
                val priv = privBinding.priv
                // The Cred's own bindings are matched with a plain is-check and cover only priv
                // elements. The CredHolder's bindings below use proxySafeCast and also cover
                // directly bound devices.
                if (priv is DoorAccessPriv) {
                    for (element in priv.elements) {
                        val door = element.door
                        if (door != null && door.devPlatform == DevPlatform.ILOQ) {
                            // A Door with no applicable Sched adds nothing; the loop moves on to
                            // the next element.
                            val sched = domain2api.resolveSchedForCredAndDoor(freshCred, door) ?: continue
                            for (entry in domain2api.toKeyTimeLimitDataList(sched)) {
                                // Entries are deduplicated by equality, so Doors sharing a Sched
                                // contribute its entries once.
                                if (!timeLimitDataList.contains(entry)) {
                                    timeLimitDataList.add(entry)
                                }
                            }
                        }
                    }
                }
            }

            val credHolder = freshCred.credHolder
            if (credHolder != null) {
                for (privBinding in credHolder.privBindings) {
                    val doorAccessPriv = privBinding.priv?.let { ObjectModel.proxySafeCast(it, DoorAccessPriv::class.java) }
                    if (doorAccessPriv != null) {
                        for (element in doorAccessPriv.elements) {
                            val door = element.door
                            if (door != null && door.devPlatform == DevPlatform.ILOQ) {
                                val sched = domain2api.resolveSchedForCredAndDoor(freshCred, door) ?: continue
                                for (entry in domain2api.toKeyTimeLimitDataList(sched)) {
                                    if (!timeLimitDataList.contains(entry)) {
                                        timeLimitDataList.add(entry)
                                    }
                                }
                            }
                        }
                    }

                    val directDev = privBinding.devAsDoorAccessPriv
                    if (directDev != null && directDev.devPlatform == DevPlatform.ILOQ) {
                        // A direct device that is not a Door skips the rest of this binding; its
                        // priv elements were already handled above.
                        val directDoor = ObjectModel.proxySafeCast(directDev, Door::class.java) ?: continue
                        val sched = domain2api.resolveSchedForCredAndDoor(freshCred, directDoor) ?: continue
                        for (entry in domain2api.toKeyTimeLimitDataList(sched)) {
                            if (!timeLimitDataList.contains(entry)) {
                                timeLimitDataList.add(entry)
                            }
                        }
                    }
                }
            }
        } finally {
            DbFacade.closeSession(logger, session)
        }

        if (timeLimitDataList.isEmpty()) return emptyList()
        // All collected entries go into a single TIME_LIMIT_TITLE slot. No entries yields an empty
        // list rather than an empty slot.
        return listOf(KeyTimeLimitSlot(KeyTimeLimitSlotNo.TIME_LIMIT_TITLE, TimeLimitData = timeLimitDataList))
    }

    /**
     * Create or update the iLOQ Person for the CredHolder and return its Person ID.
     */
    private fun ensurePersonSynced(
        controllerState: ControllerState,
        credHolder: CredHolder,
        session: Session,
    ): String? {
        val api = controllerState.api!!
        val cache = controllerState.cache!!
        val domain2api = controllerState.domain2api!!

        // The CredHolder's uuid is used as the cache key for its iLOQ Person. A null uuid, or one
        // not in the cache, leads to creating a new Person.
        val personId = credHolder.uuid
        val existingPerson = if (personId != null) cache.getPerson(personId) else null
        if (existingPerson != null) {
            val updatedPerson = domain2api.toUpdatedPerson(credHolder, existingPerson)
            // The API is called only when the mapped Person differs from the cached one.
            if (updatedPerson != existingPerson) {
                api.updatePerson(updatedPerson)
                cache.updatePerson(updatedPerson)
                logger.info(""
                        + controllerState.logPrefix
                        + "ensurePersonSynced: updated Person id="
                        + personId
                )
            }
            return personId
        }

        val newPerson = domain2api.toNewPerson(credHolder)
        val createdPerson = api.insertPerson(newPerson)
        cache.createPerson(createdPerson)
        logger.info(""
                + controllerState.logPrefix
                + "ensurePersonSynced: created Person id="
                + createdPerson.Person_ID
        )
        // Returns the ID iLOQ assigned to the created Person, which the new or updated Key then
        // references.
        return createdPerson.Person_ID
    }

    /**
     * Execute a SCHED sync task element. SCHED changes are handled by rewinding
     * the object versions of the affected Creds to force their re-sync.
     * The actual time limit updates happen in executeSyncTaskElementCred.
     */
    private fun executeSyncTaskElementSched(
        controllerState: ControllerState,
        taskElement: ApiSyncTaskElement,
    ) {
        // A SCHED update carries its Cred unids in apiUpdate, and a SCHED delete carries them in
        // apiDelete. Both are Sets of Int, so the cast holds for either path.
        val credUnids = (taskElement.apiUpdate ?: taskElement.apiDelete) as Set<Int>
        logger.info(""
                + controllerState.logPrefix
                + "executeSyncTaskElement_SCHED: credUnids.size="
                + credUnids.size
        )
        // Re-sync affected Creds by rewinding their sync state to force re-processing
        rewindObjVersionToForceSync(controllerState, SyncObjType.CRED, credUnids)
    }

    /**
     * Execute a PRIV sync task element. PRIV changes mean the SecurityAccessList
     * on each Cred's Key needs updating. Mark affected Creds for re-sync.
     */
    private fun executeSyncTaskElementPriv(
        controllerState: ControllerState,
        taskElement: ApiSyncTaskElement,
    ) {
        // Only apiUpdate is read, because domain2ApiDelete produces no work for PRIV.
        val credUnids = taskElement.apiUpdate as Set<Int>
        logger.info(""
                + controllerState.logPrefix
                + "executeSyncTaskElement_PRIV: credUnids.size="
                + credUnids.size
        )
        rewindObjVersionToForceSync(controllerState, SyncObjType.CRED, credUnids)
    }

    /**
     * Execute a DEV sync task element. For a Door Dev with an externalId,
     * report that externalId (the iLOQ Lock ID) as the remoteTag.
     */
    private fun executeSyncTaskElementDev(
        controllerState: ControllerState,
        taskElement: ApiSyncTaskElement,
    ) {
        // A non-Dev object is ignored.
        val dev = taskElement.getObj() as? Dev ?: return

        // When a Door Dev is synced, set its remoteTag to the iLOQ Lock ID.
        // postExecuteSyncTaskElements writes it back to Dev.externalId.
        if (dev.devType == DevType.DOOR && !NullSafe.isNullOrBlank(dev.externalId)) {
            // A Door without an externalId leaves remoteTag as the framework set it.
            taskElement.syncUpdateSpec?.remoteTag = dev.externalId
        }

    }

    /**
     * After sync task elements are executed, write the remoteTag of DEV task
     * elements back to the Door's externalId where it is not yet set.
     */
    override fun postExecuteSyncTaskElements(controllerState: ControllerState, taskElements: List<ApiSyncTaskElement>) {
        // A no-cache session begins a transaction only when an externalId is actually written, and
        // commits only if one began.
        val session = dbFacade.openSessionNoCache()
        try {
            for (taskElement in taskElements) {
                when (taskElement.syncObjType) {
                    SyncObjType.DEV -> {
                        // Update Door.externalId to the iLOQ Lock ID
                        val remoteTag = taskElement.syncUpdateSpec?.remoteTag
                        // Only DEV tasks that went through domain2ApiUpdate and still hold a Dev
                        // are handled.
                        if (
                        taskElement.apiUpdate != null
                        && taskElement.getObj() != null
                        && taskElement.getObj() is Dev
                        ) {
                            val dev = ObjectModel.proxySafeCast(taskElement.getObj(), Door::class.java)
                            // An existing externalId is never overwritten.
                            if (dev.externalId == null) {
                                if (remoteTag == null) {
                                    logger.warn(""
                                            + controllerState.logPrefix
                                            + "postExecuteSyncTaskElements: remoteTag"
                                            + " is null, unable to update "
                                            + DoorRef(dev)
                                            + " externalId"
                                    )
                                } else {
                                    if (!DbFacade.transactionActive(session)) {
                                        DbFacade.beginTransactionIfNotActive(session)
                                    }
                                    // The Door is reloaded in this session so the update applies
                                    // to a managed instance rather than the task's object. A Door
                                    // deleted in the meantime is skipped.
                                    val domainDev = session.get(Door::class.java, dev.unid)
                                    if (domainDev != null) {
                                        logger.info(""
                                                + controllerState.logPrefix
                                                + "postExecuteSyncTaskElements: updating "
                                                + DoorRef(domainDev)
                                                + " to have externalId="
                                                + remoteTag
                                        )
                                        domainDev.externalId = remoteTag
                                        session.update(domainDev)
                                    }
                                }
                            }
                        }
                    }
                    else -> {
                        // no-op
                    }
                }
            }
            if (DbFacade.transactionActive(session)) {
                DbFacade.flushAndCommit(session)
            }
        } finally {
            DbFacade.closeSession(logger, session)
        }
    }

    // Each run fetches lock logs from the end of the previous window, minus the overlap, up to
    // now. It converts each log with Domain2Iloq and saves the ones that are not duplicates. The
    // window advances only inside the try; any failure resets it.
    override fun pollEvts(controllerState: ControllerState) {
        // When webhooks are enabled, skip polling -- we rely solely on webhooks/callbacks
        if (isWebhooksEnabled()) {
            // Polling is off whenever isWebhooksEnabled is true, even if webhook registration
            // failed at connect time.
            if (logger.isTraceEnabled) {
                logger.trace(""
                        + controllerState.logPrefix
                        + "pollEvts: skipping - webhooks enabled"
                )
            }
            return
        }

        // Created lazily and reset to null on failure, so a poll after an error starts over from
        // one day back.
        if (controllerState.pollEvtsIterator == null) {
            controllerState.pollEvtsIterator = IloqPollEvtsIterator()
        }
        val pollEvtsIterator = controllerState.pollEvtsIterator!!
        val logPrefix = controllerState.logPrefix
        val api = controllerState.api!!
        val cache = controllerState.cache!!
        val domain2api = controllerState.domain2api!!

        if (logger.isTraceEnabled) {
            logger.trace(logPrefix + "pollEvts")
        }

        val session = dbFacade.openSessionNoCache()
        try {
            DbFacade.beginTransactionIfNotActive(session)

            // Fetch new Lock Logs since last check, overlapping the previous window
            val lastPollEnd = pollEvtsIterator.fromDate
            // For example, if the last poll ended at 12:00:00, this poll starts at 11:59:00. With
            // no previous poll, it starts one day before now.
            val fromDate = if (lastPollEnd != null) {
                Date(lastPollEnd.getTime() - POLL_OVERLAP_MS)
            } else {
                // First poll: start one day back
                DateTime().minusDays(1).toDate()
            }
            val toDate = Date()

            // Times are sent in UTC, to whole seconds, without a zone suffix.
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            sdf.timeZone = TimeZone.getTimeZone("UTC")

            val param = GetLockLogDataParam(
                sdf.format(fromDate),
                sdf.format(toDate),
            )
            val lockLogs = api.getLockLogDataByGoingDates(param)
            if (logger.isDebugEnabled) {
                logger.debug(""
                        + logPrefix
                        + "pollEvts: "
                        + lockLogs.size
                        + " lock logs"
                )
            }

            for (lockLog in lockLogs) {
                val evtBuilder: EvtBuilder? = try {
                    domain2api.toEvtBuilder(
                        lockLog,
                        session,
                        cache,
                        controllerState.controllerRef,
                        controllerState.accountRef,
                    )
                } catch (e: SkipDomainObjectException) {
                    logger.info(""
                            + logPrefix
                            + "pollEvts: toEvtBuilder: "
                            + e
                    )
                    null
                } catch (e: UnconvertableDomainObjectException) {
                    logger.warn(""
                            + logPrefix
                            + "pollEvts: toEvtBuilder: "
                            + e
                    )
                    null
                }

                if (evtBuilder != null) {
                    // The controller's account is applied only when the converter left it unset,
                    // as the callback publisher also does.
                    if (evtBuilder.evt.evtAccountRef == null && controllerState.accountRef != null) {
                        evtBuilder.evtAccountRef(controllerState.accountRef)
                    }
                    // Check for duplicate evt
                    val existingEvt = DbFacade.findDuplicateEvt(session, evtBuilder.evt)
                    if (existingEvt == null) {
                        logger.info(""
                                + logPrefix
                                + "pollEvts: saving Evt: "
                                + Logging.evtToString(evtBuilder.evt)
                        )
                        dbFacade.saveEvt(logPrefix, session, evtBuilder)
                    }
                }
            }

            // Advanced before the commit; if the commit throws, the catch resets the iterator, so
            // the window is fetched again.
            pollEvtsIterator.fromDate = toDate

            if (DbFacade.transactionActive(session)) {
                DbFacade.flushAndCommit(session)
            }
        } catch (e: Exception) {
            controllerState.pollEvtsIterator = null
            if (isCommonException(e)) {
                logger.info(""
                        + controllerState.logPrefix
                        + "pollEvts: "
                        + e
                )
            } else {
                logger.warn(""
                        + controllerState.logPrefix
                        + "pollEvts: "
                        + e
                        , e)
            }
        } finally {
            DbFacade.closeSession(logger, session)
        }
    }

    // Refreshes the lock cache from the remote list, then sets the communication state of each
    // local Door that this controller parents.
    override fun pollDevState(controllerState: ControllerState) {
        val logPrefix = controllerState.logPrefix
        val api = controllerState.api!!
        val cache = controllerState.cache!!

        // If fetching fails, the method returns before touching the cache or any Door.
        val remoteLocks = try {
            api.getAllLocks()
        } catch (e: Exception) {
            if (isCommonException(e)) {
                logger.info(""
                        + logPrefix
                        + "pollDevState: unable to fetch locks: "
                        + e
                )
            } else {
                logger.warn(""
                        + logPrefix
                        + "pollDevState: unable to fetch locks: "
                        + e
                        , e)
            }
            return
        }

        // Update cache
        cache.load_locks(remoteLocks)

        // Map physical state -> CommState and update Dev rows
        val session = dbFacade.openSessionNoCache()
        // Each lock is handled in its own try, so one bad Door does not stop the others. All
        // changes commit together at the end.
        try {
            DbFacade.beginTransactionIfNotActive(session)
            for (lock in remoteLocks) {
                val lockId = lock.FLock_ID ?: continue
                try {
                    val dev = DbFacade.findDevByExternalId(
                        session, lockId, DevPlatform.ILOQ, DevType.DOOR
                    )
                    // A device found under the Lock ID that is not a Door is treated like a
                    // missing one and skipped.
                    val door = if (dev == null) null else ObjectModel.proxySafeCast(dev, Door::class.java)
                    if (door == null) {
                        if (logger.isDebugEnabled) {
                            logger.debug(""
                                    + logPrefix
                                    + "pollDevState: no local Door for lockId="
                                    + lockId
                            )
                        }
                        continue
                    }

                    // Only process if this is ours (matches controller)
                    if (!NullSafe.equals(door.physicalParent?.unid, controllerState.controllerUnid)) {
                        // Doors parented by another controller are skipped, even when their
                        // externalId matches a Lock seen by this controller.
                        continue
                    }

                    val physicalState = lock.PhysicalState
                    var commState: CommState? = null
                    // INSTALLED means online. NOT_IN_USE, HIDDEN and PLANNING mean offline. Any
                    // other value leaves the state null.
                    when (physicalState) {
                        PniFLockState.INSTALLED.value -> {
                            commState = CommState.ONLINE
                        }
                        PniFLockState.NOT_IN_USE.value -> {
                            commState = CommState.OFFLINE
                        }
                        PniFLockState.HIDDEN.value -> {
                            commState = CommState.OFFLINE
                        }
                        PniFLockState.PLANNING.value -> {
                            commState = CommState.OFFLINE
                        }
                        else -> {
                            // unknown state: null
                        }
                    }

                    // The encryption state is ENCRYPTED only when online and null otherwise, so
                    // both aspects change together.
                    dbFacade.changeDevAspectState(
                        logPrefix, session, door,
                        CommStateDelta(commState),
                        CommEncryptionStateDelta(
                            if (commState == CommState.ONLINE)
                                CommEncryptionState.ENCRYPTED
                            else
                                null
                        ),
                    )
                } catch (e: Exception) {
                    if (isCommonException(e)) {
                        logger.info(""
                                + logPrefix
                                + "pollDevState: lockId="
                                + lockId + ": "
                                + e
                        )
                    } else {
                        logger.warn(""
                                + logPrefix
                                + "pollDevState: lockId="
                                + lockId + ": "
                                + e
                                , e)
                    }
                }
            }
            DbFacade.flushAndCommit(session)
        } finally {
            DbFacade.closeSession(logger, session)
        }
    }

    /**
     * Returns true if the callback publisher is running with an http(s) callbackUrl,
     * in which case events arrive via webhooks instead of polling.
     */
    private fun isWebhooksEnabled(): Boolean {
        val config = daemonGlobals.daemonConfig.iloqCallbackPublisherConfig ?: return false
        if (!config.isRun) return false
        val callbackUrl = config.callbackUrl
        if (callbackUrl.isNullOrBlank()) return false
        if (!callbackUrl.startsWith("http://") && !callbackUrl.startsWith("https://")) return false
        return true
    }

    /**
     * Register a webhook with iLOQ, pointed at our own CallbackPublisher endpoint
     * `<callbackUrl>/iloq/callback/<controllerUuid>`.
     *
     * Existing subscriptions with this controller's subscription ID or a
     * /iloq/callback/ endpoint are deleted first, even when registering is disabled.
     */
    private fun registerWebhook(controllerState: ControllerState) {
        if (logger.isDebugEnabled) {
            logger.debug(""
                    + controllerState.logPrefix
                    + "registerWebhook"
            )
        }

        // With no publisher config, the defaults are used, so cleanup of old subscriptions still
        // runs.
        val config = daemonGlobals.daemonConfig.iloqCallbackPublisherConfig ?: IloqCallbackPublisherConfig()
        var callbackUrl = config.callbackUrl

        // If callbackPublisherConfig says it's disabled or no callbackUrl, don't register but still clean up
        var pendingRegister = true
        if (!config.isRun) {
            logger.info(""
                    + controllerState.logPrefix
                    + "registerWebhook: callbackPublisherConfig.isRun=false, not registering webhook"
            )
            pendingRegister = false
        } else if (callbackUrl.isNullOrBlank()) {
            logger.warn(""
                    + controllerState.logPrefix
                    + "registerWebhook: callbackUrl is blank, not registering webhook"
            )
            pendingRegister = false
        } else if (!callbackUrl.startsWith("http://") && !callbackUrl.startsWith("https://")) {
            logger.warn(""
                    + controllerState.logPrefix
                    + "registerWebhook: callbackUrl does not start with http:// or https://, not registering webhook"
            )
            pendingRegister = false
        }

        // Build per-controller endpoint URL
        val controllerUuid = controllerState.controllerUuid
            ?: controllerState.controllerUnid.toString() // fallback to unid
        // A numeric unid fallback matches the path handlePostCallback reads as a unid. The result
        // is used only when pendingRegister is true.
        callbackUrl = "${callbackUrl}/iloq/callback/${controllerUuid}"
        val api = controllerState.api!!
        // The same signKey that IloqCallbackPublisher uses to verify deliveries, so both sides
        // compute the same HMAC.
        val signKey = config.signKey

        // Generate deterministic subscription ID for this controller
        val subscriptionId = computeSubscriptionId(controllerState)

        // Delete any existing iLOQ webhook subscriptions on this account
        // that reference /iloq/callback/ in their endpoint URL OR whose
        // subscriptionId matches what we'd compute for this controller.
        val existingSubscriptions = api.getWebhookSubscriptions()
        if (logger.isDebugEnabled) {
            logger.debug(""
                    + controllerState.logPrefix
                    + "registerWebhook: existingSubscriptions="
                    + existingSubscriptions.size
            )
        }
        val toDelete = mutableSetOf<String>()
        // Subscriptions without an ID cannot be deleted and are ignored.
        for (s in existingSubscriptions) {
            val subId = s.SubscriptionId ?: continue
            if (subId == subscriptionId) {
                toDelete.add(subId)
                continue
            }
            val targetEndpointUri = s.TargetEndpointUri
            // Any endpoint containing /iloq/callback/ is deleted, whichever controller it targets.
            if (targetEndpointUri != null && targetEndpointUri.contains("/iloq/callback/")) {
                // stray /iloq/callback/ subscription -- delete
                logger.info(""
                        + controllerState.logPrefix
                        + "registerWebhook: stray /iloq/callback/ subscription, will delete: "
                        + s
                )
                toDelete.add(subId)
            }
        }
        // Each delete is tried on its own; a failure is logged and the rest still run.
        for (subscriptionIdToDelete in toDelete) {
            logger.info(""
                    + controllerState.logPrefix
                    + "registerWebhook: deleting subscription: "
                    + subscriptionIdToDelete
            )
            try {
                api.deleteWebhookSubscription(subscriptionIdToDelete)
            } catch (e: Exception) {
                logger.warn(""
                        + controllerState.logPrefix
                        + "registerWebhook: unable to delete subscription "
                        + subscriptionIdToDelete
                        + ": "
                        + e
                )
            }
        }

        if (pendingRegister) {
            logger.info(""
                    + controllerState.logPrefix
                    + "registerWebhook: creating subscription id="
                    + subscriptionId
                    + " endpointUrl="
                    + callbackUrl)
            try {
                // Both timestamps are taken from one UTC instant, which formatUtcDateTime
                // requires.
                val now = DateTime.now(DateTimeZone.UTC)
                // Subscribe to device_log_arrived events, valid for one year from now
                val sub = WebhookSubscription(
                    subscriptionId,
                    null,
                    null,
                    formatUtcDateTime(now.plusYears(1)),
                    null,
                    signKey,
                    formatUtcDateTime(now),
                    null,
                    callbackUrl,
                    WebhookEventType.DEVICE_LOG_ARRIVED,
                )
                api.addWebhookSubscription(sub)
                logger.info(""
                        + controllerState.logPrefix
                        + "registerWebhook: created subscription")
            } catch (e: Exception) {
                logger.error(""
                        + controllerState.logPrefix
                        + "registerWebhook: unable to create subscription: "
                        + e
                        , e
                )
                // Rethrown so doConnectSync logs it as a registration failure.
                throw e
            }
        }
    }

    /**
     * Compute a deterministic subscription ID for this controller.
     * Use the controller's UUID if set, otherwise a name-based UUID
     * derived from the controller unid. This ensures stable IDs across restarts.
     */
    private fun computeSubscriptionId(controllerState: ControllerState): String {
        // nameUUIDFromBytes gives a type-3 UUID that depends only on the input. For example, unid
        // 42 always hashes the UTF-8 bytes of "iloq-webhook-42" to the same ID, so a restart
        // replaces its own subscription instead of adding another.
        val uuid = controllerState.controllerUuid
        return if (uuid.isNullOrBlank()) {
            UUID.nameUUIDFromBytes(
                ("iloq-webhook-" + controllerState.controllerUnid).toByteArray()
            ).toString()
        } else {
            uuid
        }
    }

    // The 'Z' is a literal, not a zone offset, so the DateTime must already be in UTC, as both
    // callers' values are.
    private fun formatUtcDateTime(dt: DateTime): String {
        return dt.toString("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    }
}
