/*
 * Synchronous client for the iLOQ Cloud v2 REST API that plain threads can call: each request
 * waits on a shared rate limiter, runs a Ktor call inside runBlocking and parses the reply with
 * Gson. Connecting has a fixed order: resolveUrl stores baseUrl, createSession uses it to store
 * sessionId, and setLockgroup selects a lock group for that session; connect chains the three.
 * Entity methods build paths and JSON bodies and pass them to private helpers, which prefix
 * baseUrl, add the SessionId and x-api-key headers, check the status and decode. Outside
 * killSession, transport failures surface as IloqApiInvocationException and unexpected statuses as
 * HttpStatusCodeException carrying the response body.
 */
package z9.drivers.iloq.api

import org.apache.logging.log4j.Logger
import z9.util.UnobfuscatedLoggerFactory
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.lang.reflect.Type
import kotlinx.coroutines.runBlocking
import z9.drivers.iloq.api.om.CanOperationResponse
import z9.drivers.iloq.api.om.CreateSessionRequest
import z9.drivers.iloq.api.om.CreateSessionResponse
import z9.drivers.iloq.api.om.CreateSessionResult
import z9.drivers.iloq.api.om.GetLockLogDataParam
import z9.drivers.iloq.api.om.GetUrlRequest
import z9.drivers.iloq.api.om.GetUrlResponse
import z9.drivers.iloq.api.om.IloqJson
import z9.drivers.iloq.api.om.InsertKeyTimeLimitSlotParam
import z9.drivers.iloq.api.om.Key
import z9.drivers.iloq.api.om.KeyLocationReportingResult
import z9.drivers.iloq.api.om.KeyPhone
import z9.drivers.iloq.api.om.KeyTimeLimitSlot
import z9.drivers.iloq.api.om.Lock
import z9.drivers.iloq.api.om.LockGroup
import z9.drivers.iloq.api.om.LockLogData
import z9.drivers.iloq.api.om.Person
import z9.drivers.iloq.api.om.RealEstate
import z9.drivers.iloq.api.om.SecurityAccess
import z9.drivers.iloq.api.om.SetKeyLocationReportingParam
import z9.drivers.iloq.api.om.SetLockgroupRequest
import z9.drivers.iloq.api.om.SetLockgroupResponse
import z9.drivers.iloq.api.om.TimeLimitTitle
import z9.drivers.iloq.api.om.TimeLimitTitleWithData
import z9.drivers.iloq.api.om.UpdateKeyPhoneParam
import z9.drivers.iloq.api.om.WebhookEvent
import z9.drivers.iloq.api.om.WebhookSubscription
import z9.drivers.iloq.api.om.Zone
import z9.webserver.HttpStatusCodeException

/**
 * Top-level and internal, so the resolvedUrl extension function in this package logs through the
 * same logger.
 */
internal val logger: Logger = UnobfuscatedLoggerFactory.getLogger(IloqApi::class.java, "z9.drivers.iloq.api", "IloqApi")

/**
 * iLOQ Cloud API v2 client.
 *
 * This client is long-lived and NOT coroutine-scoped -- it creates
 * runBlocking calls internally so it can be called from non-coroutine code.
 *
 * Rate limiting: requests are spaced at least [rateLimitIntervalMs] apart (300ms by default).
 *
 * @param client a long-lived [HttpClient] instance
 * @param logPrefix prefix for all log messages
 */
class IloqApi(
    internal val client: HttpClient,
    val logPrefix: String = "",
) {
    // This one Gson instance serializes every request body and parses every response, both here
    // and in resolvedUrl.
    internal val gson: Gson = IloqJson.buildGson()

    // --- State ---
    var baseUrl: String? = null
        // Only resolveUrl writes this. It strips trailing slashes, so the helpers can append paths
        // that start with '/' without doubling the slash.
        private set
    // createSession sets this and killSession clears it. While it is null, requests go out without
    // a SessionId header and isConnected reports false.
    var sessionId: String? = null
        private set
    // Optional. When set, it is sent as x-api-key on every request, including the URL lookup and
    // CreateSession, which run before any session exists.
    var apiKey: String? = null

    // --- Rate limiting ---
    var rateLimitIntervalMs: Long = 300
    // Time the previous request was released. The initial 0 makes the elapsed time huge, so the
    // first call never sleeps.
    private var lastRequestTimeMs: Long = 0
    // Guards lastRequestTimeMs, so concurrent callers are released one interval apart instead of
    // racing on the timestamp.
    private val rateLimitLock = Any()

    // Sleeps just long enough that request starts are at least rateLimitIntervalMs apart. Example:
    // interval 300, last release at 1000, now 1120, so elapsed is 120 and it sleeps 180. The lock
    // is held during the sleep, so other threads queue behind it and each waits its own full gap.
    // An interval of 0 or less never sleeps.
    private fun enforceRateLimit() {
        synchronized(rateLimitLock) {
            val now = System.currentTimeMillis()
            val elapsed = now - lastRequestTimeMs
            if (elapsed < rateLimitIntervalMs) {
                val sleepTime = rateLimitIntervalMs - elapsed
                if (logger.isTraceEnabled()) logger.trace(logPrefix + "enforceRateLimit: sleeping ${sleepTime}ms")
                Thread.sleep(sleepTime)
            }
            // Read after the sleep, so the next caller measures from the actual release time
            // rather than from before the wait.
            lastRequestTimeMs = System.currentTimeMillis()
        }
    }

    // ============================================================
    // Auth
    // ============================================================

    /**
     * Resolve the API base URL for a customer code.
     * POST {managerServerUrl}/api/v2/GetUrl
     *
     * @param managerServerUrl base URL of the manager server
     * @param customerCode the customer code for lookup
     * @return the customer server base URL to use for all subsequent API calls
     */
    fun resolveUrl(managerServerUrl: String, customerCode: String): String {
        // Built from managerServerUrl rather than baseUrl, because baseUrl is the value this call
        // is about to set.
        val u = "$managerServerUrl/api/v2/GetUrl"
        val requestBody = gson.toJson(GetUrlRequest(customerCode))
        logger.info(logPrefix + "resolveUrl($managerServerUrl, customerCode=$customerCode)")
        enforceRateLimit()

        val resolvedUrl = runBlocking {
            // Transport errors are wrapped so callers can tell them apart from HTTP status
            // failures, which are thrown below with the response body.
            val r = try {
                client.post(u) {
                    applyApiKeyHeader()
                    contentType(ContentType.Application.Json)
                    setBody(requestBody)
                }
            } catch (e: Exception) {
                logger.info(logPrefix + "Unable to invoke $u: $e")
                throw IloqApiInvocationException(e)
            }

            // Only 200 counts as success. The body is read once and used for both the log and the
            // exception.
            if (r.status.value != 200) {
                val responseBody = r.body<String>()
                logErrors("POST", u, requestBody, r, responseBody)
                throw HttpStatusCodeException(r.status.value, r.status.description, responseBody)
            }

            val jsonBody = r.body<String>()
            val response = gson.fromJson(jsonBody, GetUrlResponse::class.java)
            // A 200 reply without a Url also fails. Because the exception is thrown inside
            // runBlocking, any earlier baseUrl stays in place.
            response.Url ?: throw IloqApiException("iLOQ GetUrl returned null URL")
        }
        // trimEnd drops every trailing slash, so a value ending in '//' is stored without either
        // slash.
        baseUrl = resolvedUrl.trimEnd('/')

        logger.info(logPrefix + "resolveUrl: resolved to $baseUrl")
        return baseUrl!!
    }

    /**
     * Create a server-side API session.
     * POST {baseUrl}/api/v2/CreateSession
     *
     * @param customerCode customer code
     * @param userName API user name
     * @param password API user password
     * @return SessionID string
     */
    fun createSession(customerCode: String, userName: String, password: String): String {
        // The request body holds the password, so the info log below names only the customer code
        // and the user.
        val requestBody = gson.toJson(
            CreateSessionRequest(
                userName,
                password,
                customerCode,
            )
        )
        logger.info(logPrefix + "createSession(customerCode=$customerCode, userName=$userName)")
        enforceRateLimit()

        // sessionId changes only if the block returns a value. Any exception keeps the previous
        // session id.
        sessionId = runBlocking {
            // Throws IllegalStateException if resolveUrl has not succeeded. Unlike transport
            // errors, this exception is not wrapped.
            val u = "${requireBaseUrl()}/api/v2/CreateSession"
            val r = try {
                client.post(u) {
                    // Sends only the API key header: CreateSession goes out without SessionId even
                    // when an older session is stored.
                    applyApiKeyHeader()
                    contentType(ContentType.Application.Json)
                    setBody(requestBody)
                }
            } catch (e: Exception) {
                logger.info(logPrefix + "Unable to invoke $u: $e")
                throw IloqApiInvocationException(e)
            }

            if (r.status.value != 200) {
                val responseBody = r.body<String>()
                // A placeholder replaces the request body in the warning log, because that body
                // carries the password.
                logErrors("POST", u, "(credentials)", r, responseBody)
                throw HttpStatusCodeException(r.status.value, r.status.description, responseBody)
            }

            val jsonBody = r.body<String>()
            val response = gson.fromJson(jsonBody, CreateSessionResponse::class.java)
            // A 200 reply without a SessionID is a login rejection, not an HTTP error. The Result
            // code picks the message, and a null or unknown code falls through to the generic one.
            // The code is kept on IloqAuthenticationException for callers.
            response.SessionID
                ?: run {
                    val result = response.Result
                    val msg = when (result) {
                        CreateSessionResult.INVALID_CREDENTIALS.value ->
                            "iLOQ login rejected: invalid credentials (Result=$result)"
                        CreateSessionResult.CREDENTIALS_LOCKED.value ->
                            "iLOQ login rejected: credentials locked (Result=$result)"
                        else ->
                            "iLOQ CreateSession returned null SessionID (Result=$result)"
                    }
                    throw IloqAuthenticationException(result, msg)
                }
        }

        logger.info(logPrefix + "createSession: session created")
        return sessionId!!
    }

    /**
     * Select the active lock group for the session.
     * POST {baseUrl}/api/v2/SetLockgroup
     *
     * @param lockGroupId lock group ID to select
     * @return RightsMask from the server
     */
    fun setLockgroup(lockGroupId: String): Long {
        val requestBody = gson.toJson(SetLockgroupRequest(lockGroupId))
        logger.info(logPrefix + "setLockgroup($lockGroupId)")
        enforceRateLimit()

        return runBlocking {
            val u = "${requireBaseUrl()}/api/v2/SetLockgroup"
            val r = try {
                client.post(u) {
                    // Relies on the session from createSession. Without one, the SessionId header
                    // is simply left out.
                    applySessionHeaders()
                    contentType(ContentType.Application.Json)
                    setBody(requestBody)
                }
            } catch (e: Exception) {
                logger.info(logPrefix + "Unable to invoke $u: $e")
                throw IloqApiInvocationException(e)
            }

            if (r.status.value != 200) {
                val responseBody = r.body<String>()
                logErrors("POST", u, requestBody, r, responseBody)
                throw HttpStatusCodeException(r.status.value, r.status.description, responseBody)
            }

            val jsonBody = r.body<String>()
            val response = gson.fromJson(jsonBody, SetLockgroupResponse::class.java)
            // A missing RightsMask becomes 0, so an absent mask and an empty mask look the same to
            // callers.
            val rightsMask = response.RightsMask ?: 0L
            logger.info(logPrefix + "setLockgroup: RightsMask=$rightsMask")
            rightsMask
        }
    }

    /**
     * Convenience method: resolve URL, create session, and set lock group in one call.
     *
     * @return RightsMask from SetLockgroup
     */
    fun connect(
        managerServerUrl: String,
        customerCode: String,
        userName: String,
        password: String,
        lockGroupId: String,
    ): Long {
        // Order matters: createSession needs baseUrl, and setLockgroup needs the session. A
        // failure at any step throws and skips the remaining steps, while state set by earlier
        // steps stays in place.
        resolveUrl(managerServerUrl, customerCode)
        createSession(customerCode, userName, password)
        return setLockgroup(lockGroupId)
    }

    /**
     * Kill the active session. Best-effort -- errors are logged but not thrown.
     * GET {baseUrl}/api/v2/KillSession
     */
    fun killSession() {
        // Returns at once when there is no session, so it also skips the rate-limit wait.
        if (sessionId == null) return
        logger.info(logPrefix + "killSession()")
        enforceRateLimit()

        runBlocking {
            val u = "${requireBaseUrl()}/api/v2/KillSession"
            // Transport errors and non-200 replies are only logged, so logging out never throws
            // for server problems.
            try {
                val r = client.get(u) {
                    applySessionHeaders()
                }
                if (r.status.value != 200) {
                    logger.warn(logPrefix + "killSession: received ${r.status.value}")
                }
            } catch (e: Exception) {
                logger.warn(logPrefix + "killSession: $e")
            }
        }

        // Cleared whatever the server answered, so isConnected turns false even when the
        // KillSession call failed.
        sessionId = null
    }

    /** Returns true if a session currently exists */
    val isConnected: Boolean get() = sessionId != null

    // ============================================================
    // Entity Methods
    // ============================================================

    // --- Entity: LockGroup ---

    /** Get all lock groups visible to this session */
    fun getAllLockGroups(): List<LockGroup> {
        // The anonymous TypeToken subclass keeps the List<LockGroup> element type at runtime, and
        // getList passes it to Gson. Each list method builds its token the same way.
        val listType = object : TypeToken<List<LockGroup>>() {}.type
        return getList("/api/v2/LockGroups", listType, "LockGroups")
    }

    // --- Entity: Lock ---

    /** Get all locks for the lock group */
    fun getAllLocks(): List<Lock> {
        val listType = object : TypeToken<List<Lock>>() {}.type
        return getList("/api/v2/Locks", listType, "Locks")
    }

    /** Get a single lock by ID. Returns null on 404 */
    fun getLock(id: String): Lock? {
        // getSingle maps 404 to null. Any other non-200 status throws.
        return getSingle("/api/v2/Locks/$id", Lock::class.java, "Locks/$id")
    }

    /** Get access rights assigned to a lock */
    fun getLockSecurityAccesses(
        lockId: String,
        mode: String = "0",
    ): List<SecurityAccess> {
        // mode is inserted into the query string exactly as given, with a default of "0".
        val u = "/api/v2/Locks/$lockId/SecurityAccesses?mode=$mode"
        val listType = object : TypeToken<List<SecurityAccess>>() {}.type
        return getList(u, listType, "Locks/$lockId/SecurityAccesses")
    }

    /** Update security access IDs assigned to a lock. PUT returns 204 No Content */
    fun updateLockSecurityAccesses(lockId: String, securityAccessIds: List<String>) {
        // Sent as {"SecurityAccessIds": [...]}. An empty list goes out as an empty array.
        val body = mapOf("SecurityAccessIds" to securityAccessIds)
        putNoContent("/api/v2/Locks/$lockId/SecurityAccesses", gson.toJson(body), "Locks/$lockId/SecurityAccesses")
    }

    // --- Entity: Key ---

    /** Get all keys for the lock group */
    fun getAllKeys(): List<Key> {
        val listType = object : TypeToken<List<Key>>() {}.type
        return getList("/api/v2/Keys", listType, "Keys")
    }

    /** Get a single key by ID. Returns null on 404 */
    fun getKey(id: String): Key? {
        return getSingle("/api/v2/Keys/$id", Key::class.java, "Keys/$id")
    }

    /**
     * Insert a new key. Returns the created Key.
     * POST body wraps key data in a "Key" wrapper.
     */
    fun insertKey(
        key: Key,
        securityAccessIds: List<String>? = null,
        zoneIds: List<String>? = null,
    ): Key {
        // Optional lists become body fields only when non-null. Passing null omits the field,
        // while an empty list sends [].
        val body = mutableMapOf<String, Any?>("Key" to key)
        if (securityAccessIds != null) body["SecurityAccessIds"] = securityAccessIds
        if (zoneIds != null) body["ZoneIds"] = zoneIds
        // postReturning accepts 200 or 201 and decodes the reply as the created Key.
        return postReturning("/api/v2/Keys", gson.toJson(body), Key::class.java, "Keys")
    }

    /** Update an existing key. PUT returns 204 No Content */
    fun updateKey(key: Key) {
        // Uses the same "Key" wrapper as insertKey. The path carries no id, so only the serialized
        // key identifies the target.
        val body = mapOf("Key" to key)
        putNoContent("/api/v2/Keys", gson.toJson(body), "Keys")
    }

    /** Delete a key by ID. DELETE returns 204 No Content */
    fun deleteKey(id: String) {
        // delete accepts 200 or 204. Unlike getSingle, it throws on a 404.
        delete("/api/v2/Keys/$id", "Keys/$id")
    }

    /** Check if a key can be deleted */
    fun canDeleteKey(id: String): Boolean {
        // getBoolean accepts a bare true/false or a JSON object with CanDo, and answers false for
        // anything it cannot parse.
        return getBoolean("/api/v2/Keys/$id/CanDelete", "Keys/$id/CanDelete")
    }

    /** Check if a key can be ordered */
    fun canOrderKey(id: String): Boolean {
        return getBoolean("/api/v2/Keys/$id/CanOrder", "Keys/$id/CanOrder")
    }

    /** Check if a key can be updated to main zone. Returns the numeric result */
    fun canUpdateMainZone(id: String): Int {
        // The reply must be a bare integer; anything else makes getInt throw
        // NumberFormatException.
        return getInt("/api/v2/Keys/$id/CanUpdateMainZone", "Keys/$id/CanUpdateMainZone")
    }

    /** Update key main zone. POST returns empty on success */
    fun updateMainZone(id: String, zoneId: String) {
        val body = mapOf("Zone_ID" to zoneId)
        // The zone id travels under the field name Zone_ID.
        postNoContent("/api/v2/Keys/$id/UpdateMainZone", gson.toJson(body), "Keys/$id/UpdateMainZone")
    }

    /** Order a key. POST returns empty on success */
    fun orderKey(id: String) {
        // A null body makes postNoContent send no body and no Content-Type.
        postNoContent("/api/v2/Keys/$id/Order", null, "Keys/$id/Order")
    }

    /** Check if a key can be returned */
    fun canReturnKey(id: String): Boolean {
        return getBoolean("/api/v2/Keys/$id/CanReturn", "Keys/$id/CanReturn")
    }

    /** Return a key. POST returns empty on success */
    fun returnKey(id: String) {
        postNoContent("/api/v2/Keys/$id/Return", null, "Keys/$id/Return")
    }

    /** Get all key access rights. GET /api/v2/Keys/{id}/SecurityAccesses */
    fun getKeySecurityAccesses(
        keyId: String,
        mode: String = "0",
    ): List<SecurityAccess> {
        // Same mode query as getLockSecurityAccesses, applied to a key's access rights.
        val u = "/api/v2/Keys/$keyId/SecurityAccesses?mode=$mode"
        val listType = object : TypeToken<List<SecurityAccess>>() {}.type
        return getList(u, listType, "Keys/$keyId/SecurityAccesses")
    }

    /** Can add key security access */
    fun canAddKeySecurityAccess(keyId: String): Boolean {
        return getBoolean("/api/v2/Keys/$keyId/SecurityAccesses/CanAdd", "Keys/$keyId/SecurityAccesses/CanAdd")
    }

    /** Insert key access right */
    fun insertKeySecurityAccess(keyId: String, securityAccessId: String) {
        // Adds a single access right, named by SecurityAccess_ID. The bulk form is
        // updateKeySecurityAccesses.
        val body = mapOf("SecurityAccess_ID" to securityAccessId)
        postNoContent("/api/v2/Keys/$keyId/SecurityAccesses", gson.toJson(body), "Keys/$keyId/SecurityAccesses")
    }

    /** Can delete key security access */
    fun canDeleteKeySecurityAccess(keyId: String, securityAccessId: String): Boolean {
        return getBoolean(
            "/api/v2/Keys/$keyId/SecurityAccesses/$securityAccessId/CanDelete",
            "Keys/$keyId/SecurityAccesses/$securityAccessId/CanDelete",
        )
    }

    /** Update key security accesses (bulk). PUT returns 204 No Content */
    fun updateKeySecurityAccesses(
        keyId: String,
        securityAccessIds: List<String>,
        timeLimitSlots: List<KeyTimeLimitSlot> = emptyList(),
    ) {
        // Both fields are always sent. With the default, TimeLimitSlots goes out as an empty
        // array.
        val body = mapOf("SecurityAccessIds" to securityAccessIds, "TimeLimitSlots" to timeLimitSlots)
        putNoContent("/api/v2/Keys/$keyId/SecurityAccesses", gson.toJson(body), "Keys/$keyId/SecurityAccesses")
    }

    /** Delete key security access. DELETE returns 204 No Content */
    fun deleteKeySecurityAccess(keyId: String, securityAccessId: String) {
        delete("/api/v2/Keys/$keyId/SecurityAccesses/$securityAccessId", "Keys/$keyId/SecurityAccesses/$securityAccessId")
    }

    /** Get key phone settings */
    fun getKeyPhone(keyId: String): KeyPhone? {
        return getSingle("/api/v2/Keys/$keyId/KeyPhone", KeyPhone::class.java, "Keys/$keyId/KeyPhone")
    }

    /** Update key phone. PUT returns 204 No Content */
    fun updateKeyPhone(param: UpdateKeyPhoneParam) {
        // The parameter object is sent unwrapped, to the KeyPhones collection rather than under
        // Keys/{id}.
        putNoContent("/api/v2/KeyPhones", gson.toJson(param), "KeyPhones")
    }

    /** Re-register key phone for update. POST returns 204 No Content */
    fun reRegisterKeyPhone(keyId: String) {
        postNoContent("/api/v2/KeyPhones/$keyId/ReRegister", null, "KeyPhones/$keyId/ReRegister")
    }

    /** Get locking location reporting */
    fun getKeyLocationReporting(keyId: String): KeyLocationReportingResult? {
        return getSingle(
            "/api/v2/Keys/$keyId/LocationReporting",
            KeyLocationReportingResult::class.java,
            "Keys/$keyId/LocationReporting",
        )
    }

    /** Set locking location reporting. PUT returns 204 No Content */
    fun setKeyLocationReporting(keyId: String, enabled: Boolean) {
        // The flag is wrapped in SetKeyLocationReportingParam and serialized as is.
        val param = SetKeyLocationReportingParam(enabled)
        putNoContent("/api/v2/Keys/$keyId/LocationReporting", gson.toJson(param), "Keys/$keyId/LocationReporting")
    }

    // --- Entity: Person ---

    /** Get all persons for the lock group */
    fun getAllPersons(): List<Person> {
        val listType = object : TypeToken<List<Person>>() {}.type
        return getList("/api/v2/Persons", listType, "Persons")
    }

    /** Get a single person by ID. Returns null on 404 */
    fun getPerson(id: String): Person? {
        return getSingle("/api/v2/Persons/$id", Person::class.java, "Persons/$id")
    }

    /**
     * Insert a new person. Returns the created Person.
     * The person is wrapped in a "Person" wrapper.
     */
    fun insertPerson(
        person: Person,
        zoneIds: List<String>? = null,
    ): Person {
        // The person goes under a "Person" wrapper. ZoneIds is added only when non-null.
        val body = mutableMapOf<String, Any?>("Person" to person)
        if (zoneIds != null) body["ZoneIds"] = zoneIds
        return postReturning("/api/v2/Persons", gson.toJson(body), Person::class.java, "Persons")
    }

    /** Update an existing person. PUT returns 204 No Content */
    fun updatePerson(person: Person) {
        val body = mapOf("Person" to person)
        putNoContent("/api/v2/Persons", gson.toJson(body), "Persons")
    }

    /** Delete a person by ID. DELETE returns 204 No Content */
    fun deletePerson(id: String) {
        delete("/api/v2/Persons/$id", "Persons/$id")
    }

    // --- Entity: SecurityAccess ---

    /** Get all access rights for the lock group */
    fun getAllSecurityAccesses(): List<SecurityAccess> {
        val listType = object : TypeToken<List<SecurityAccess>>() {}.type
        return getList("/api/v2/SecurityAccesses", listType, "SecurityAccesses")
    }

    /** Get a single access right by ID. Returns null on 404 */
    fun getSecurityAccess(id: String): SecurityAccess? {
        return getSingle("/api/v2/SecurityAccesses/$id", SecurityAccess::class.java, "SecurityAccesses/$id")
    }

    /** Insert new access right. Returns created access right */
    fun insertSecurityAccess(securityAccess: SecurityAccess): SecurityAccess {
        // Wrapped under "SecurityAccess". The created record is decoded from a 200 or 201 reply.
        val body = mapOf("SecurityAccess" to securityAccess)
        return postReturning(
            "/api/v2/SecurityAccesses",
            gson.toJson(body),
            SecurityAccess::class.java,
            "SecurityAccesses",
        )
    }

    /** Update access right. PUT returns 204 No Content */
    fun updateSecurityAccess(securityAccess: SecurityAccess) {
        val body = mapOf("SecurityAccess" to securityAccess)
        putNoContent("/api/v2/SecurityAccesses", gson.toJson(body), "SecurityAccesses")
    }

    /** Delete access right. DELETE returns 204 No Content */
    fun deleteSecurityAccess(id: String) {
        delete("/api/v2/SecurityAccesses/$id", "SecurityAccesses/$id")
    }

    // --- Entity: Zone ---

    /** Get all zones for the lock group */
    fun getAllZones(): List<Zone> {
        val listType = object : TypeToken<List<Zone>>() {}.type
        return getList("/api/v2/Zones", listType, "Zones")
    }

    // --- Entity: RealEstate ---

    /** Get all real estates for the lock group */
    fun getAllRealEstates(): List<RealEstate> {
        val listType = object : TypeToken<List<RealEstate>>() {}.type
        return getList("/api/v2/RealEstates", listType, "RealEstates")
    }

    // --- Entity: TimeLimitTitle ---

    /** Get all time limit titles for the lock group */
    fun getAllTimeLimitTitles(): List<TimeLimitTitle> {
        val listType = object : TypeToken<List<TimeLimitTitle>>() {}.type
        return getList("/api/v2/TimeLimitTitles", listType, "TimeLimitTitles")
    }

    /** Get a single time limit title by ID */
    fun getTimeLimitTitle(id: String): TimeLimitTitle? {
        // Returns null on a 404 through getSingle, like the other single lookups.
        return getSingle("/api/v2/TimeLimitTitles/$id", TimeLimitTitle::class.java, "TimeLimitTitles/$id")
    }

    /** Insert a time limit title. POST returns 204 No Content */
    fun insertTimeLimitTitle(data: TimeLimitTitleWithData) {
        // Sent unwrapped. postNoContent accepts 200 or 204 and ignores any reply body.
        postNoContent("/api/v2/TimeLimitTitles", gson.toJson(data), "TimeLimitTitles")
    }

    /** Update a time limit title. PUT returns 204 No Content */
    fun updateTimeLimitTitle(data: TimeLimitTitleWithData) {
        putNoContent("/api/v2/TimeLimitTitles", gson.toJson(data), "TimeLimitTitles")
    }

    /** Get key time limits */
    fun getKeyTimeLimits(keyId: String): List<KeyTimeLimitSlot> {
        // Key time limits live under the key's TimeLimitTitles path and decode as
        // KeyTimeLimitSlot.
        val listType = object : TypeToken<List<KeyTimeLimitSlot>>() {}.type
        return getList("/api/v2/Keys/$keyId/TimeLimitTitles", listType, "Keys/$keyId/TimeLimitTitles")
    }

    /** Insert key time limit slot. POST returns 204 No Content */
    fun insertKeyTimeLimitSlot(keyId: String, param: InsertKeyTimeLimitSlotParam) {
        postNoContent("/api/v2/Keys/$keyId/TimeLimitTitles", gson.toJson(param), "Keys/$keyId/TimeLimitTitles")
    }

    /** Update key time limit slot. PUT returns 204 No Content */
    fun updateKeyTimeLimitSlot(keyId: String, timeLimitTitleId: String, slot: KeyTimeLimitSlot) {
        // The slot is wrapped under "TimeLimitSlot". The key id and the time limit title id in the
        // path select which slot is updated.
        val body = mapOf("TimeLimitSlot" to slot)
        putNoContent("/api/v2/Keys/$keyId/TimeLimitTitles/$timeLimitTitleId", gson.toJson(body), "Keys/$keyId/TimeLimitTitles/$timeLimitTitleId")
    }

    /** Delete key time limit slot. DELETE returns 204 No Content */
    fun deleteKeyTimeLimitSlot(keyId: String, timeLimitTitleId: String) {
        delete("/api/v2/Keys/$keyId/TimeLimitTitles/$timeLimitTitleId", "Keys/$keyId/TimeLimitTitles/$timeLimitTitleId")
    }

    // --- Lock Logs ---

    /** Get lock logs with optional filters. POST /api/v2/LockLogs */
    fun getLockLogs(request: GetLockLogDataParam): List<LockLogData> {
        // Serialized once so the same JSON is both logged and sent. postList accepts only 200.
        val requestBody = gson.toJson(request)
        logger.info(logPrefix + "getLockLogs: $requestBody")
        val listType = object : TypeToken<List<LockLogData>>() {}.type
        return postList("/api/v2/LockLogs", requestBody, listType, "LockLogs")
    }

    /** Get lock log data by going dates. POST /api/v2/LockLogs/GetLockLogDataByGoingDates */
    fun getLockLogDataByGoingDates(request: GetLockLogDataParam): List<LockLogData> {
        // Takes the same filter type and returns the same result type as getLockLogs; only the
        // endpoint differs.
        val requestBody = gson.toJson(request)
        logger.info(logPrefix + "getLockLogDataByGoingDates: $requestBody")
        val listType = object : TypeToken<List<LockLogData>>() {}.type
        return postList("/api/v2/LockLogs/GetLockLogDataByGoingDates", requestBody, listType, "LockLogs/GetLockLogDataByGoingDates")
    }

    // --- Webhooks ---

    /** Get available webhook events */
    fun getWebhookEvents(): List<WebhookEvent> {
        val listType = object : TypeToken<List<WebhookEvent>>() {}.type
        return getList("/api/v2/Webhooks/Events", listType, "Webhooks/Events")
    }

    /** Get webhook subscriptions */
    fun getWebhookSubscriptions(): List<WebhookSubscription> {
        val listType = object : TypeToken<List<WebhookSubscription>>() {}.type
        return getList("/api/v2/Webhooks/Subscriptions", listType, "Webhooks/Subscriptions")
    }

    /** Add webhook subscription. POST returns 204 No Content */
    fun addWebhookSubscription(subscription: WebhookSubscription) {
        // The subscription is serialized unwrapped as the request body.
        postNoContent("/api/v2/Webhooks/Subscriptions", gson.toJson(subscription), "Webhooks/Subscriptions")
    }

    /** Delete webhook subscription. DELETE returns 204 No Content */
    fun deleteWebhookSubscription(id: String) {
        delete("/api/v2/Webhooks/Subscriptions/$id", "Webhooks/Subscriptions/$id")
    }

    // ============================================================
    // Internal helpers
    // ============================================================

    private fun requireBaseUrl(): String = baseUrl
        ?: throw IllegalStateException("baseUrl not set -- call resolveUrl() first")

    // Adds SessionId only when a session exists, then the API key. Every call made after login
    // uses this.
    private fun HttpRequestBuilder.applySessionHeaders() {
        sessionId?.let { header("SessionId", it) }
        applyApiKeyHeader()
    }

    // Internal so the resolvedUrl extension can add the same header.
    internal fun HttpRequestBuilder.applyApiKeyHeader() {
        apiKey?.let { header("x-api-key", it) }
    }

    // Generic list GET. T is not checked at runtime, so listType must describe List<T>; a mismatch
    // shows up only later, as a ClassCastException. Parse errors are logged with at most 500
    // characters of the body and rethrown unwrapped.
    private fun <T> getList(path: String, listType: Type, label: String): List<T> {
        enforceRateLimit()
        return runBlocking {
            // Resolved inside runBlocking after the rate-limit wait. A missing baseUrl throws
            // IllegalStateException here.
            val u = "${requireBaseUrl()}$path"
            val r = try {
                client.get(u) {
                    applySessionHeaders()
                }
            } catch (e: Exception) {
                logger.info(logPrefix + "Unable to invoke $u: $e")
                throw IloqApiInvocationException(e)
            }

            if (r.status.value != 200) {
                val responseBody = r.body<String>()
                logErrors("GET", u, null, r, responseBody)
                throw HttpStatusCodeException(r.status.value, r.status.description, responseBody)
            }

            val jsonBody = r.body<String>()
            // take(500) keeps trace lines short when lists are large.
            if(logger.isTraceEnabled()) logger.trace(logPrefix + "getList($label): ${jsonBody.take(500)}")
            try {
                val result: List<T> = gson.fromJson(jsonBody, listType)
                logger.info(logPrefix + "getList($label): ${result.size} items")
                result
            } catch (e: Exception) {
                logger.warn(logPrefix + "getList($label): parse error, JSON: ${jsonBody.take(500)}")
                throw e
            }
        }
    }

    // Single-object GET: a 404 returns null, a 200 decodes clazz, and other statuses throw. An
    // empty 200 body also yields null, since Gson returns null for empty input.
    private fun <T> getSingle(path: String, clazz: Class<T>, label: String): T? {
        enforceRateLimit()
        return runBlocking {
            val u = "${requireBaseUrl()}$path"
            val r = try {
                client.get(u) {
                    applySessionHeaders()
                }
            } catch (e: Exception) {
                logger.info(logPrefix + "Unable to invoke $u: $e")
                throw IloqApiInvocationException(e)
            }

            // The labeled return leaves only the runBlocking lambda, whose null then becomes
            // getSingle's result.
            if (r.status.value == 404) return@runBlocking null

            if (r.status.value != 200) {
                val responseBody = r.body<String>()
                logErrors("GET", u, null, r, responseBody)
                throw HttpStatusCodeException(r.status.value, r.status.description, responseBody)
            }

            val jsonBody = r.body<String>()
            if(logger.isTraceEnabled()) logger.trace(logPrefix + "getSingle($label): $jsonBody")
            try {
                gson.fromJson(jsonBody, clazz)
            } catch (e: Exception) {
                logger.warn(logPrefix + "getSingle($label): parse error, JSON: $jsonBody")
                throw e
            }
        }
    }

    // Tolerant boolean reader that tries three forms in order. First, a trimmed literal true or
    // false, ignoring case, so ' TRUE\n' gives true. Second, an object whose CanDo must be exactly
    // true. Third, if parsing fails, false with a warning. A null or missing CanDo also gives
    // false.
    private fun getBoolean(path: String, label: String): Boolean {
        enforceRateLimit()
        return runBlocking {
            val u = "${requireBaseUrl()}$path"
            val r = try {
                client.get(u) {
                    applySessionHeaders()
                }
            } catch (e: Exception) {
                logger.info(logPrefix + "Unable to invoke $u: $e")
                throw IloqApiInvocationException(e)
            }

            if (r.status.value != 200) {
                val responseBody = r.body<String>()
                logErrors("GET", u, null, r, responseBody)
                throw HttpStatusCodeException(r.status.value, r.status.description, responseBody)
            }

            val jsonBody = r.body<String>()
            if(logger.isTraceEnabled()) logger.trace(logPrefix + "getBoolean($label): $jsonBody")
            jsonBody.trim().let { body ->
                when {
                    body.equals("true", ignoreCase = true) -> true
                    body.equals("false", ignoreCase = true) -> false
                    else -> {
                        try {
                            // Try parsing as JSON object with CanDo field
                            val resp = gson.fromJson(jsonBody, CanOperationResponse::class.java)
                            resp.CanDo == true
                        } catch (e: Exception) {
                            logger.warn(logPrefix + "getBoolean($label): unexpected response: $jsonBody")
                            false
                        }
                    }
                }
            }
        }
    }

    // Parses the trimmed body as a plain integer, so ' 2\n' gives 2. A quoted value or an object
    // throws NumberFormatException, which is not wrapped.
    private fun getInt(path: String, label: String): Int {
        enforceRateLimit()
        return runBlocking {
            val u = "${requireBaseUrl()}$path"
            val r = try {
                client.get(u) {
                    applySessionHeaders()
                }
            } catch (e: Exception) {
                logger.info(logPrefix + "Unable to invoke $u: $e")
                throw IloqApiInvocationException(e)
            }

            if (r.status.value != 200) {
                val responseBody = r.body<String>()
                logErrors("GET", u, null, r, responseBody)
                throw HttpStatusCodeException(r.status.value, r.status.description, responseBody)
            }

            val jsonBody = r.body<String>()
            if(logger.isTraceEnabled()) logger.trace(logPrefix + "getInt($label): $jsonBody")
            jsonBody.trim().toInt()
        }
    }

    // POST that expects the created entity back. It logs the full body at info, accepts 200 or
    // 201, and decodes the reply as clazz. A 204 counts as an error here.
    private fun <T> postReturning(path: String, requestBody: String, clazz: Class<T>, label: String): T {
        logger.info(logPrefix + "postReturning($label): $requestBody")
        enforceRateLimit()
        return runBlocking {
            val u = "${requireBaseUrl()}$path"
            val r = try {
                client.post(u) {
                    applySessionHeaders()
                    contentType(ContentType.Application.Json)
                    setBody(requestBody)
                }
            } catch (e: Exception) {
                logger.info(logPrefix + "Unable to invoke $u: $e")
                throw IloqApiInvocationException(e)
            }

            if (r.status.value != 200 && r.status.value != 201) {
                val responseBody = r.body<String>()
                logErrors("POST", u, requestBody, r, responseBody)
                throw HttpStatusCodeException(r.status.value, r.status.description, responseBody)
            }

            val jsonBody = r.body<String>()
            if(logger.isTraceEnabled()) logger.trace(logPrefix + "postReturning($label): $jsonBody")
            try {
                gson.fromJson(jsonBody, clazz)
            } catch (e: Exception) {
                logger.warn(logPrefix + "postReturning($label): parse error, JSON: $jsonBody")
                throw e
            }
        }
    }

    // POST with a JSON filter that returns a list. As in getList, T is unchecked, only 200
    // succeeds, and at most 500 characters of the body are logged.
    private fun <T> postList(path: String, requestBody: String, listType: Type, label: String): List<T> {
        enforceRateLimit()
        return runBlocking {
            val u = "${requireBaseUrl()}$path"
            val r = try {
                client.post(u) {
                    applySessionHeaders()
                    contentType(ContentType.Application.Json)
                    setBody(requestBody)
                }
            } catch (e: Exception) {
                logger.info(logPrefix + "Unable to invoke $u: $e")
                throw IloqApiInvocationException(e)
            }

            if (r.status.value != 200) {
                val responseBody = r.body<String>()
                logErrors("POST", u, requestBody, r, responseBody)
                throw HttpStatusCodeException(r.status.value, r.status.description, responseBody)
            }

            val jsonBody = r.body<String>()
            if(logger.isTraceEnabled()) logger.trace(logPrefix + "postList($label): ${jsonBody.take(500)}")
            try {
                val result: List<T> = gson.fromJson(jsonBody, listType)
                logger.info(logPrefix + "postList($label): ${result.size} items")
                result
            } catch (e: Exception) {
                logger.warn(logPrefix + "postList($label): parse error, JSON: ${jsonBody.take(500)}")
                throw e
            }
        }
    }

    // POST whose reply is ignored; 200 or 204 succeed. With a null body, the Content-Type header
    // and the body are left out entirely.
    private fun postNoContent(path: String, requestBody: String?, label: String) {
        if (requestBody != null) logger.info(logPrefix + "postNoContent($label): $requestBody")
        else logger.info(logPrefix + "postNoContent($label)")
        enforceRateLimit()
        runBlocking {
            val u = "${requireBaseUrl()}$path"
            val r = try {
                client.post(u) {
                    applySessionHeaders()
                    if (requestBody != null) {
                        contentType(ContentType.Application.Json)
                        setBody(requestBody)
                    }
                }
            } catch (e: Exception) {
                logger.info(logPrefix + "Unable to invoke $u: $e")
                throw IloqApiInvocationException(e)
            }

            if (r.status.value != 200 && r.status.value != 204) {
                val responseBody = r.body<String>()
                logErrors("POST", u, requestBody, r, responseBody)
                throw HttpStatusCodeException(r.status.value, r.status.description, responseBody)
            }
        }
    }

    // PUT that always sends a JSON body and ignores the reply; 200 or 204 succeed.
    private fun putNoContent(path: String, requestBody: String, label: String) {
        logger.info(logPrefix + "putNoContent($label): $requestBody")
        enforceRateLimit()
        runBlocking {
            val u = "${requireBaseUrl()}$path"
            val r = try {
                client.put(u) {
                    applySessionHeaders()
                    contentType(ContentType.Application.Json)
                    setBody(requestBody)
                }
            } catch (e: Exception) {
                logger.info(logPrefix + "Unable to invoke $u: $e")
                throw IloqApiInvocationException(e)
            }

            if (r.status.value != 200 && r.status.value != 204) {
                val responseBody = r.body<String>()
                logErrors("PUT", u, requestBody, r, responseBody)
                throw HttpStatusCodeException(r.status.value, r.status.description, responseBody)
            }
        }
    }

    // DELETE with session headers and no body. 200 or 204 succeed, and any other status, 404
    // included, throws.
    private fun delete(path: String, label: String) {
        logger.info(logPrefix + "delete($label)")
        enforceRateLimit()
        runBlocking {
            val u = "${requireBaseUrl()}$path"
            val r = try {
                client.delete(u) {
                    applySessionHeaders()
                }
            } catch (e: Exception) {
                logger.info(logPrefix + "Unable to invoke $u: $e")
                throw IloqApiInvocationException(e)
            }

            if (r.status.value != 200 && r.status.value != 204) {
                val responseBody = r.body<String>()
                logErrors("DELETE", u, null, r, responseBody)
                throw HttpStatusCodeException(r.status.value, r.status.description, responseBody)
            }
        }
    }

    // Internal so resolvedUrl can reuse it. Logs the status line, then the request and response
    // bodies when they are non-null.
    internal fun logErrors(method: String, urlString: String, requestBody: String?, r: HttpResponse, responseBody: String?) {
        logger.warn(logPrefix + "received status code " + r.status.value + " invoking $method on $urlString")
        if (requestBody != null) logger.warn(logPrefix + "requestBody: $requestBody")
        if (responseBody != null) logger.warn(logPrefix + "responseBody: $responseBody")
    }

    companion object {
        /**
         * Create a new HttpClient configured for iLOQ Cloud API.
         * The caller is responsible for closing this when done.
         */
        fun createHttpClient(): HttpClient = HttpClient(CIO) {
            engine {
                // In milliseconds, so 30 seconds per request. A timeout surfaces as
                // IloqApiInvocationException through the helpers' catch blocks.
                requestTimeout = 30_000
                https {
                    // default TLS settings
                }
            }
        }
    }
}
