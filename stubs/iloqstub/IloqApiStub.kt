/*
 * Stand-in for the iLOQ cloud API (v2), for local runs and tests; the real service cannot be
 * reached from here. It is a small Javalin server that serves every endpoint IloqApi calls, both
 * as manager server (GetUrl) and as customer API server, with real in-memory state loaded from a
 * JSON data file (see iloq-data.json and IloqStubData.kt). Nothing is persisted.
 *
 * Start: iloqstub.IloqApiStub.main(dataFile [port, default 8085]); port 0 picks a free port.
 * Control route (not part of iLOQ): POST /control/lockLog
 *   {"CustomerCode", "FLock_ID", "FNKey_ID" (optional), "AccessTypeMask", "DeviceLogTypeMask"}
 * adds a lock log "now" and POSTs a signed device_log_arrived payload to each active subscription.
 */
package iloqstub

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.gson.reflect.TypeToken
import io.javalin.Javalin
import io.javalin.config.RoutesConfig
import io.javalin.http.Context
import io.javalin.http.HandlerType
import org.apache.logging.log4j.LogManager
import z9.drivers.iloq.api.om.CreateSessionResponse
import z9.drivers.iloq.api.om.CreateSessionResult
import z9.drivers.iloq.api.om.DeviceLogArrivedData
import z9.drivers.iloq.api.om.FNKeyPhoneOptionMask
import z9.drivers.iloq.api.om.GetUrlResponse
import z9.drivers.iloq.api.om.IloqJson
import z9.drivers.iloq.api.om.Key
import z9.drivers.iloq.api.om.KeyLocationReportingResult
import z9.drivers.iloq.api.om.KeyPhone
import z9.drivers.iloq.api.om.KeyState
import z9.drivers.iloq.api.om.KeyTimeLimitSlot
import z9.drivers.iloq.api.om.KeyTypeMask
import z9.drivers.iloq.api.om.Lock
import z9.drivers.iloq.api.om.LockLogData
import z9.drivers.iloq.api.om.Person
import z9.drivers.iloq.api.om.PniLogicalState
import z9.drivers.iloq.api.om.PniPersonState
import z9.drivers.iloq.api.om.SecurityAccess
import z9.drivers.iloq.api.om.SetLockgroupResponse
import z9.drivers.iloq.api.om.TimeLimitData
import z9.drivers.iloq.api.om.TimeLimitTitle
import z9.drivers.iloq.api.om.WebhookEventType
import z9.drivers.iloq.api.om.WebhookPayload
import z9.drivers.iloq.api.om.WebhookSubscription
import z9.drivers.iloq.api.om.WebhookSubscriptionState
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit
import java.util.HexFormat
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class IloqApiStub(private val dataFile: String, port: Int) {
    private val requestedPort = port
    private val gson: Gson = IloqJson.buildGson()
    /** For the two answers whose null fields must appear on the wire ({"Url": null}, {"SessionID": null}). */
    private val gsonNulls: Gson = gson.newBuilder().serializeNulls().create()
    private val customers = LinkedHashMap<String, CustomerState>()
    private val sessions = HashMap<String, StubSession>()
    /** One lock guards all state; webhook deliveries run outside it. */
    private val stateLock = Any()
    private val httpClient: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build()
    private var app: Javalin? = null

    /** The actual port once started (the requested one before). */
    val port: Int get() = app?.port() ?: requestedPort

    init {
        loadData()
    }

    fun start(): IloqApiStub {
        check(app == null) { "already started" }
        app = Javalin.create { cfg ->
            cfg.startup.showJavalinBanner = false
            addRoutes(cfg.routes)
            cfg.routes.exception(StubError::class.java) { e, ctx ->
                ctx.status(e.status).contentType("text/plain").result(e.message ?: "")
            }
            cfg.routes.exception(JsonParseException::class.java) { e, ctx ->
                ctx.status(400).contentType("text/plain").result("Malformed JSON: ${e.message}")
            }
            // Wrong JSON value types (a list where a string belongs, text where a number belongs).
            for (type in listOf(IllegalStateException::class.java, UnsupportedOperationException::class.java,
                    IllegalArgumentException::class.java)) {
                cfg.routes.exception(type) { e, ctx ->
                    ctx.status(400).contentType("text/plain").result("Malformed request: ${e.message}")
                }
            }
        }.start(requestedPort)
        logger.info("iLOQ API stand-in listening on port $port with data from $dataFile")
        return this
    }

    fun stop() {
        app?.stop()
        app = null
    }

    // ============================================================
    // Data loading
    // ============================================================

    private fun loadData() {
        val data = gson.fromJson(File(dataFile).readText(), StubDataFile::class.java)
            ?: throw IllegalArgumentException("empty data file: $dataFile")
        for (cd in data.customers) {
            require(cd.customerCode.isNotBlank()) { "customer without customerCode in $dataFile" }
            val cs = CustomerState(cd)
            cd.locks.forEach { cs.locks[requireNotNull(it.FLock_ID) { "lock without FLock_ID" }] = it }
            cd.securityAccesses.forEach {
                cs.securityAccesses[requireNotNull(it.SecurityAccess_ID) { "security access without id" }] = it
            }
            cd.lockSecurityAccesses.forEach { (lockId, ids) -> cs.lockSecurityAccesses[lockId] = ids.toMutableList() }
            cd.timeLimitTitles.forEach {
                cs.timeLimitTitles[requireNotNull(it.TimeLimitTitle_ID) { "time limit title without id" }] =
                    TimeLimitTitleEntry(it, emptyList())
            }
            cd.persons.forEach { cs.persons[requireNotNull(it.Person_ID) { "person without id" }] = it }
            cd.keys.forEach {
                val e = KeyEntry(it)
                if (it.State == KeyState.HANDED_OVER) {
                    e.everOrdered = true
                    e.pendingChanges = false
                }
                cs.keys[requireNotNull(it.FNKey_ID) { "key without FNKey_ID" }] = e
            }
            cs.lockLogs.addAll(cd.lockLogs)
            cs.goingCounter = cd.lockLogs.maxOfOrNull { it.GoingCounter ?: 0 } ?: 0
            customers[cd.customerCode] = cs
        }
    }

    // ============================================================
    // Routes
    // ============================================================

    private fun addRoutes(r: RoutesConfig) {
        val GET = HandlerType.GET
        val POST = HandlerType.POST
        val PUT = HandlerType.PUT
        val DELETE = HandlerType.DELETE
        val v2 = "/api/v2"

        // --- Manager server and session ---
        r.post("$v2/GetUrl") { getUrl(it) }
        r.post("$v2/Url/GetUrl") { getUrl(it) }
        r.post("$v2/CreateSession") { createSession(it) }
        api(r, POST, "$v2/SetLockgroup", needsLockGroup = false) { c ->
            val id = c.body().str("LockGroup_ID")
            if (c.cust.data.lockGroups.none { it.LockGroup_ID == id }) fail(404, "Unknown lock group: $id")
            c.session.lockGroupId = id
            c.json(SetLockgroupResponse(c.session.user.rightsMask))
        }
        api(r, GET, "$v2/KillSession", needsLockGroup = false) { c ->
            sessions.remove(c.session.id)
            c.ctx.status(200)
        }

        // --- Lock groups, locks, zones, real estates ---
        api(r, GET, "$v2/LockGroups") { c -> c.json(c.cust.data.lockGroups) }
        api(r, GET, "$v2/Zones") { c -> c.json(c.cust.data.zones) }
        api(r, GET, "$v2/RealEstates") { c -> c.json(c.cust.data.realEstates) }
        api(r, GET, "$v2/Locks") { c -> c.json(c.cust.locks.values) }
        api(r, GET, "$v2/Locks/{id}") { c -> c.json(c.lock(c.p("id"))) }
        api(r, GET, "$v2/Locks/{id}/SecurityAccesses") { c ->
            val lock = c.lock(c.p("id"))
            val ids = c.cust.lockSecurityAccesses[lock.FLock_ID] ?: emptyList<String>()
            c.json(ids.mapNotNull { c.cust.securityAccesses[it] })
        }
        api(r, PUT, "$v2/Locks/{id}/SecurityAccesses") { c ->
            val lock = c.lock(c.p("id"))
            val ids = c.body().strings("SecurityAccessIds") ?: fail(400, "Missing SecurityAccessIds")
            c.checkSecurityAccesses(ids)
            c.cust.lockSecurityAccesses[lock.FLock_ID!!] = ids.distinct().toMutableList()
            c.noContent()
        }

        // --- Keys ---
        api(r, GET, "$v2/Keys") { c -> c.json(c.cust.keys.values.map { it.key }) }
        api(r, GET, "$v2/Keys/{id}") { c -> c.json(c.key(c.p("id")).key) }
        api(r, POST, "$v2/Keys") { c -> insertKey(c) }
        api(r, PUT, "$v2/Keys") { c -> updateKey(c) }
        api(r, DELETE, "$v2/Keys/{id}") { c ->
            val e = c.key(c.p("id"))
            if (e.everOrdered) fail(409, "Key ${c.p("id")} has been ordered and cannot be deleted")
            c.cust.keys.remove(c.p("id"))
            c.noContent()
        }
        api(r, GET, "$v2/Keys/{id}/CanDelete") { c -> c.bool(!c.key(c.p("id")).everOrdered) }
        api(r, GET, "$v2/Keys/{id}/CanOrder") { c -> c.bool(c.key(c.p("id")).pendingChanges) }
        api(r, GET, "$v2/Keys/{id}/CanReturn") { c -> c.bool(canReturn(c.key(c.p("id")))) }
        api(r, GET, "$v2/Keys/{id}/CanUpdateMainZone") { c ->
            c.key(c.p("id"))
            // 0 = allowed; 1 = the lock group has no zone to make a main zone.
            c.ctx.contentType("application/json").result(if (c.cust.data.zones.isEmpty()) "1" else "0")
        }
        api(r, POST, "$v2/Keys/{id}/UpdateMainZone") { c ->
            val e = c.key(c.p("id"))
            val zoneId = c.body().str("Zone_ID") ?: fail(400, "Missing Zone_ID")
            c.checkZone(zoneId)
            c.changeKey(e, e.key.copy(MainZone = zoneId))
            c.noContent()
        }
        api(r, POST, "$v2/Keys/{id}/Order") { c ->
            val e = c.key(c.p("id"))
            if (!e.pendingChanges) fail(409, "Key ${c.p("id")} has no changes to order")
            e.key = e.key.copy(State = KeyState.HANDED_OVER, ProgrammingState = PniLogicalState.ORDERED)
            e.everOrdered = true
            e.pendingChanges = false
            c.noContent()
        }
        api(r, POST, "$v2/Keys/{id}/Return") { c ->
            val e = c.key(c.p("id"))
            if (!canReturn(e)) fail(409, "Key ${c.p("id")} cannot be returned")
            c.cust.keys.remove(c.p("id"))
            c.noContent()
        }

        // --- Key security accesses ---
        api(r, GET, "$v2/Keys/{id}/SecurityAccesses") { c ->
            val e = c.key(c.p("id"))
            c.json(e.securityAccessIds.mapNotNull { c.cust.securityAccesses[it] })
        }
        api(r, PUT, "$v2/Keys/{id}/SecurityAccesses") { c ->
            val e = c.key(c.p("id"))
            val b = c.body()
            val ids = (b.strings("SecurityAccessIds") ?: fail(400, "Missing SecurityAccessIds")).distinct()
            c.checkSecurityAccesses(ids)
            val slots: List<KeyTimeLimitSlot>? = b.nonNull("TimeLimitSlots")?.let { gson.fromJson(it, slotListType) }
            slots?.forEach { c.checkSlot(it) }
            var changed = false
            if (ids != e.securityAccessIds) {
                e.securityAccessIds.clear(); e.securityAccessIds.addAll(ids); changed = true
            }
            if (slots != null && slots != e.timeLimitSlots) {
                e.timeLimitSlots.clear(); e.timeLimitSlots.addAll(slots); changed = true
            }
            if (changed) e.pendingChanges = true
            c.noContent()
        }
        api(r, POST, "$v2/Keys/{id}/SecurityAccesses") { c ->
            val e = c.key(c.p("id"))
            val saId = c.body().str("SecurityAccess_ID") ?: fail(400, "Missing SecurityAccess_ID")
            if (!c.cust.securityAccesses.containsKey(saId)) fail(404, "Unknown security access: $saId")
            if (saId in e.securityAccessIds) fail(409, "Key already has security access $saId")
            e.securityAccessIds.add(saId)
            e.pendingChanges = true
            c.noContent()
        }
        api(r, GET, "$v2/Keys/{id}/SecurityAccesses/CanAdd") { c ->
            val e = c.key(c.p("id"))
            c.bool(c.cust.securityAccesses.keys.any { it !in e.securityAccessIds })
        }
        api(r, GET, "$v2/Keys/{id}/SecurityAccesses/{said}/CanDelete") { c ->
            c.bool(c.p("said") in c.key(c.p("id")).securityAccessIds)
        }
        api(r, DELETE, "$v2/Keys/{id}/SecurityAccesses/{said}") { c ->
            val e = c.key(c.p("id"))
            if (!e.securityAccessIds.remove(c.p("said"))) fail(404, "Key has no security access ${c.p("said")}")
            e.pendingChanges = true
            c.noContent()
        }

        // --- Key phone, location reporting ---
        api(r, GET, "$v2/Keys/{id}/KeyPhone") { c ->
            c.json(c.key(c.p("id")).phone ?: fail(404, "Key ${c.p("id")} has no phone"))
        }
        api(r, PUT, "$v2/KeyPhones") { c -> updateKeyPhone(c) }
        api(r, POST, "$v2/KeyPhones/{id}/ReRegister") { c ->
            val e = c.key(c.p("id"))
            val phone = e.phone ?: fail(404, "Key ${c.p("id")} has no phone")
            val mask = ((phone.OptionMask ?: 0) and FNKeyPhoneOptionMask.REGISTERED.inv()) or
                FNKeyPhoneOptionMask.WAITING_FOR_REGISTRATION
            e.phone = phone.copy(OptionMask = mask)
            c.noContent()
        }
        api(r, GET, "$v2/Keys/{id}/LocationReporting") { c ->
            c.json(KeyLocationReportingResult(c.key(c.p("id")).locationReporting))
        }
        api(r, PUT, "$v2/Keys/{id}/LocationReporting") { c ->
            val e = c.key(c.p("id"))
            val v = c.body().nonNull("LocationReportingInAuditTrail") ?: fail(400, "Missing LocationReportingInAuditTrail")
            e.locationReporting = v.asBoolean
            c.noContent()
        }

        // --- Key time limits ---
        api(r, GET, "$v2/Keys/{id}/TimeLimitTitles") { c -> c.json(c.key(c.p("id")).timeLimitSlots) }
        api(r, POST, "$v2/Keys/{id}/TimeLimitTitles") { c ->
            val e = c.key(c.p("id"))
            val slot = c.body().obj("TimeLimitSlot", KeyTimeLimitSlot::class.java) ?: fail(400, "Missing TimeLimitSlot")
            c.checkSlot(slot)
            if (e.timeLimitSlots.any { it.SlotNo == slot.SlotNo }) fail(409, "Key already has slot ${slot.SlotNo}")
            e.timeLimitSlots.add(slot)
            e.pendingChanges = true
            c.noContent()
        }
        api(r, PUT, "$v2/Keys/{id}/TimeLimitTitles/{tid}") { c ->
            val e = c.key(c.p("id"))
            val tid = c.p("tid")
            val i = e.timeLimitSlots.indexOfFirst { it.TimeLimitTitle_ID == tid }
            if (i < 0) fail(404, "Key has no slot with time limit title $tid")
            val body = c.body().obj("TimeLimitSlot", KeyTimeLimitSlot::class.java) ?: fail(400, "Missing TimeLimitSlot")
            val slot = if (body.TimeLimitTitle_ID == null) body.copy(TimeLimitTitle_ID = tid) else body
            c.checkSlot(slot)
            if (slot != e.timeLimitSlots[i]) {
                e.timeLimitSlots[i] = slot
                e.pendingChanges = true
            }
            c.noContent()
        }
        api(r, DELETE, "$v2/Keys/{id}/TimeLimitTitles/{tid}") { c ->
            val e = c.key(c.p("id"))
            if (!e.timeLimitSlots.removeIf { it.TimeLimitTitle_ID == c.p("tid") }) {
                fail(404, "Key has no slot with time limit title ${c.p("tid")}")
            }
            e.pendingChanges = true
            c.noContent()
        }

        // --- Persons ---
        api(r, GET, "$v2/Persons") { c -> c.json(c.cust.persons.values) }
        api(r, GET, "$v2/Persons/{id}") { c -> c.json(c.person(c.p("id"))) }
        api(r, POST, "$v2/Persons") { c ->
            val b = c.body()
            val p = b.obj("Person", Person::class.java) ?: fail(400, "Missing Person")
            b.strings("ZoneIds")?.forEach { c.checkZone(it) }
            val id = p.Person_ID?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
            if (c.cust.persons.containsKey(id)) fail(409, "Person $id already exists")
            val stored = p.copy(Person_ID = id, State = p.State ?: PniPersonState.ACTIVE)
            c.cust.persons[id] = stored
            c.json(stored)
        }
        api(r, PUT, "$v2/Persons") { c ->
            val p = c.body().obj("Person", Person::class.java) ?: fail(400, "Missing Person")
            val id = p.Person_ID ?: fail(400, "Missing Person_ID")
            val old = c.person(id)
            c.cust.persons[id] = p.copy(State = p.State ?: old.State)
            c.noContent()
        }
        api(r, DELETE, "$v2/Persons/{id}") { c ->
            val id = c.person(c.p("id")).Person_ID
            if (c.cust.keys.values.any { it.key.Person_ID == id }) fail(409, "Person $id still has keys")
            c.cust.persons.remove(id)
            c.noContent()
        }

        // --- Security accesses ---
        api(r, GET, "$v2/SecurityAccesses") { c -> c.json(c.cust.securityAccesses.values) }
        api(r, GET, "$v2/SecurityAccesses/{id}") { c -> c.json(c.securityAccess(c.p("id"))) }
        api(r, POST, "$v2/SecurityAccesses") { c ->
            val sa = c.body().obj("SecurityAccess", SecurityAccess::class.java) ?: fail(400, "Missing SecurityAccess")
            sa.Zone_ID?.let { c.checkZone(it) }
            val id = sa.SecurityAccess_ID?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
            if (c.cust.securityAccesses.containsKey(id)) fail(409, "Security access $id already exists")
            val stored = sa.copy(SecurityAccess_ID = id)
            c.cust.securityAccesses[id] = stored
            c.json(stored)
        }
        api(r, PUT, "$v2/SecurityAccesses") { c ->
            val sa = c.body().obj("SecurityAccess", SecurityAccess::class.java) ?: fail(400, "Missing SecurityAccess")
            val id = sa.SecurityAccess_ID ?: fail(400, "Missing SecurityAccess_ID")
            c.securityAccess(id)
            sa.Zone_ID?.let { c.checkZone(it) }
            c.cust.securityAccesses[id] = sa
            c.noContent()
        }
        api(r, DELETE, "$v2/SecurityAccesses/{id}") { c ->
            val id = c.securityAccess(c.p("id")).SecurityAccess_ID!!
            if (c.cust.keys.values.any { id in it.securityAccessIds }) fail(409, "Security access $id is used by keys")
            c.cust.securityAccesses.remove(id)
            c.cust.lockSecurityAccesses.values.forEach { it.remove(id) }
            c.noContent()
        }

        // --- Time limit titles ---
        api(r, GET, "$v2/TimeLimitTitles") { c -> c.json(c.cust.timeLimitTitles.values.map { it.title }) }
        api(r, GET, "$v2/TimeLimitTitles/{id}") { c ->
            c.json((c.cust.timeLimitTitles[c.p("id")] ?: fail(404, "Unknown time limit title: ${c.p("id")}")).title)
        }
        api(r, POST, "$v2/TimeLimitTitles") { c ->
            val b = c.body()
            val t = b.obj("TimeLimitTitle", TimeLimitTitle::class.java) ?: fail(400, "Missing TimeLimitTitle")
            val id = t.TimeLimitTitle_ID?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
            if (c.cust.timeLimitTitles.containsKey(id)) fail(409, "Time limit title $id already exists")
            c.cust.timeLimitTitles[id] = TimeLimitTitleEntry(t.copy(TimeLimitTitle_ID = id), timeLimitData(b, id))
            c.noContent()
        }
        api(r, PUT, "$v2/TimeLimitTitles") { c ->
            val b = c.body()
            val t = b.obj("TimeLimitTitle", TimeLimitTitle::class.java) ?: fail(400, "Missing TimeLimitTitle")
            val id = t.TimeLimitTitle_ID ?: fail(400, "Missing TimeLimitTitle_ID")
            if (!c.cust.timeLimitTitles.containsKey(id)) fail(404, "Unknown time limit title: $id")
            c.cust.timeLimitTitles[id] = TimeLimitTitleEntry(t, timeLimitData(b, id))
            c.noContent()
        }

        // --- Lock logs ---
        api(r, POST, "$v2/LockLogs") { c -> lockLogs(c) }
        api(r, POST, "$v2/LockLogs/GetLockLogDataByGoingDates") { c -> lockLogs(c) }

        // --- Webhooks ---
        api(r, GET, "$v2/Webhooks/Events") { c -> c.json(c.cust.data.webhookEvents) }
        api(r, GET, "$v2/Webhooks/Subscriptions") { c -> c.json(c.cust.subscriptions.values) }
        api(r, POST, "$v2/Webhooks/Subscriptions") { c ->
            val s = gson.fromJson(c.ctx.body(), WebhookSubscription::class.java) ?: fail(400, "Missing subscription")
            val uri = s.TargetEndpointUri
            if (uri == null || !(uri.startsWith("http://") || uri.startsWith("https://"))) {
                fail(400, "TargetEndpointUri must be an http(s) URL")
            }
            if (c.cust.data.webhookEvents.none { it.WebhookEventId == s.WebhookEventId || it.Name == s.WebhookEventId }) {
                fail(400, "Unknown WebhookEventId: ${s.WebhookEventId}")
            }
            val id = s.SubscriptionId?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
            if (c.cust.subscriptions.containsKey(id)) fail(409, "Subscription $id already exists")
            c.cust.subscriptions[id] = s.copy(
                SubscriptionId = id,
                Counter = s.Counter ?: 0,
                State = s.State ?: WebhookSubscriptionState.ACTIVE,
            )
            c.noContent()
        }
        api(r, DELETE, "$v2/Webhooks/Subscriptions/{id}") { c ->
            c.cust.subscriptions.remove(c.p("id")) ?: fail(404, "Unknown subscription: ${c.p("id")}")
            c.noContent()
        }

        // --- Control route of the stand-in ---
        r.post("/control/lockLog") { controlLockLog(it) }
    }

    // ============================================================
    // Session handling
    // ============================================================

    private fun checkApiKey(ctx: Context, cust: CustomerState) {
        val apiKey = cust.data.apiKey
        if (!apiKey.isNullOrEmpty() && ctx.header("x-api-key") != apiKey) fail(401, "Missing or wrong x-api-key")
    }

    private fun getUrl(ctx: Context) {
        synchronized(stateLock) {
            val cust = customers[parseObject(ctx.body()).str("CustomerCode")]
            if (cust != null) checkApiKey(ctx, cust)
            // For any known customer, GetUrl in this stub answers with its own localhost address.
            // The real iLOQ manager server answers with the URL of that customer's own API server.
            val url = if (cust != null) "http://localhost:$port" else null
            ctx.contentType("application/json").result(gsonNulls.toJson(GetUrlResponse(url)))
        }
    }

    private fun createSession(ctx: Context) {
        synchronized(stateLock) {
            val b = parseObject(ctx.body())
            val cust = customers[b.str("CustomerCode")]
            if (cust != null) checkApiKey(ctx, cust)
            val user = cust?.data?.users?.firstOrNull { it.userName == b.str("UserName") && it.password == b.str("Password") }
            val response = if (cust == null || user == null) {
                CreateSessionResponse(null, CreateSessionResult.INVALID_CREDENTIALS.value)
            } else {
                val id = UUID.randomUUID().toString()
                sessions[id] = StubSession(id, cust.code, user)
                CreateSessionResponse(id, CreateSessionResult.SUCCESS.value)
            }
            ctx.contentType("application/json").result(gsonNulls.toJson(response))
        }
    }

    /** Registers a route that needs a valid SessionId (and, unless said otherwise, a selected lock group). */
    private fun api(r: RoutesConfig, type: HandlerType, path: String, needsLockGroup: Boolean = true, block: (Call) -> Unit) {
        r.addHttpHandler(type, path) { ctx ->
            synchronized(stateLock) {
                val session = ctx.header("SessionId")?.let { sessions[it] } ?: fail(401, "Missing or unknown SessionId")
                val cust = customers.getValue(session.customerCode)
                checkApiKey(ctx, cust)
                if (needsLockGroup && session.lockGroupId == null) fail(403, "No lock group selected (SetLockgroup)")
                block(Call(ctx, session, cust))
            }
        }
    }

    /** One authenticated request: the session, its customer, and lookups that answer 404 for unknown ids. */
    private inner class Call(val ctx: Context, val session: StubSession, val cust: CustomerState) {
        fun p(name: String): String = ctx.pathParam(name)
        fun body(): JsonObject = parseObject(ctx.body())
        fun json(value: Any?) {
            ctx.status(200).contentType("application/json").result(gson.toJson(value))
        }
        fun bool(value: Boolean) {
            ctx.status(200).contentType("application/json").result(value.toString())
        }
        fun noContent() {
            ctx.status(204)
        }

        fun lock(id: String): Lock = cust.locks[id] ?: fail(404, "Unknown lock: $id")
        fun key(id: String): KeyEntry = cust.keys[id] ?: fail(404, "Unknown key: $id")
        fun person(id: String): Person = cust.persons[id] ?: fail(404, "Unknown person: $id")
        fun securityAccess(id: String): SecurityAccess =
            cust.securityAccesses[id] ?: fail(404, "Unknown security access: $id")

        fun checkZone(id: String) {
            if (cust.data.zones.none { it.Zone_ID == id }) fail(400, "Unknown zone: $id")
        }
        fun checkSecurityAccesses(ids: List<String>) {
            ids.firstOrNull { !cust.securityAccesses.containsKey(it) }?.let { fail(400, "Unknown security access: $it") }
        }
        fun checkSlot(slot: KeyTimeLimitSlot) {
            val tid = slot.TimeLimitTitle_ID
            if (tid != null && !cust.timeLimitTitles.containsKey(tid)) fail(400, "Unknown time limit title: $tid")
        }
        fun checkKeyRefs(k: Key) {
            k.Person_ID?.let { if (!cust.persons.containsKey(it)) fail(400, "Unknown person: $it") }
            k.RealEstate_ID?.let { id ->
                if (cust.data.realEstates.none { it.RealEstate_ID == id }) fail(400, "Unknown real estate: $id")
            }
            k.MainZone?.let { checkZone(it) }
        }
        /** Replaces the key and marks it as having unordered changes when anything differs. */
        fun changeKey(e: KeyEntry, newKey: Key) {
            if (newKey != e.key) {
                e.key = newKey
                e.pendingChanges = true
            }
        }
    }

    // ============================================================
    // Keys
    // ============================================================

    private fun isPhysicalKey(k: Key): Boolean {
        val mask = k.KeyTypeMask ?: 0
        return (mask and KeyTypeMask.ILOQ_KEY) != 0 &&
            (mask and KeyTypeMask.PHONE_KEY) == 0 &&
            (mask and KeyTypeMask.EXTERNAL_KEY) == 0
    }

    private fun canReturn(e: KeyEntry): Boolean = !isPhysicalKey(e.key) && e.everOrdered

    private fun insertKey(c: Call) {
        val b = c.body()
        val k = b.obj("Key", Key::class.java) ?: fail(400, "Missing Key")
        val id = k.FNKey_ID?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
        if (c.cust.keys.containsKey(id)) fail(409, "Key $id already exists")
        c.checkKeyRefs(k)
        val saIds = (b.strings("SecurityAccessIds") ?: emptyList()).distinct()
        c.checkSecurityAccesses(saIds)
        val zoneIds = b.strings("ZoneIds") ?: emptyList()
        zoneIds.forEach { c.checkZone(it) }
        val e = KeyEntry(
            k.copy(
                FNKey_ID = id,
                State = KeyState.PLANNING,
                ProgrammingState = PniLogicalState.PLANNING,
                IsProgrammed = false,
            )
        )
        e.securityAccessIds.addAll(saIds)
        e.zoneIds.addAll(zoneIds)
        c.cust.keys[id] = e
        c.json(e.key)
    }

    private fun updateKey(c: Call) {
        val k = c.body().obj("Key", Key::class.java) ?: fail(400, "Missing Key")
        val id = k.FNKey_ID ?: fail(400, "Missing FNKey_ID")
        val e = c.key(id)
        c.checkKeyRefs(k)
        // State, programming state and main zone are the server's; they change only through
        // Order and UpdateMainZone.
        c.changeKey(
            e,
            k.copy(
                State = e.key.State,
                ProgrammingState = e.key.ProgrammingState,
                IsProgrammed = e.key.IsProgrammed,
                MainZone = e.key.MainZone,
            )
        )
        c.noContent()
    }

    private fun updateKeyPhone(c: Call) {
        val b = c.body()
        val id = b.str("FNKey_ID") ?: fail(400, "Missing FNKey_ID")
        val e = c.key(id)
        if (((e.key.KeyTypeMask ?: 0) and KeyTypeMask.PHONE_KEY) == 0) fail(400, "Key $id is not a phone key")
        val phoneNo = b.str("PhoneNo")?.takeIf { it.isNotBlank() }
        val email = b.str("Email")?.takeIf { it.isNotBlank() }
        if (phoneNo == null && email == null) fail(400, "PhoneNo or Email required")
        val mask = b.nonNull("OptionMask")?.asInt
            ?: (FNKeyPhoneOptionMask.WAITING_FOR_REGISTRATION or
                (if (phoneNo == null) FNKeyPhoneOptionMask.USE_EMAIL else 0))
        val phone = KeyPhone(FNKey_ID = id, PhoneNo = phoneNo, Email = email, OptionMask = mask)
        if (phone != e.phone) {
            e.phone = phone
            e.pendingChanges = true
        }
        c.noContent()
    }

    private fun timeLimitData(b: JsonObject, titleId: String): List<TimeLimitData> {
        val list: List<TimeLimitData> = b.nonNull("TimeLimitData")?.let { gson.fromJson(it, timeLimitDataListType) }
            ?: emptyList()
        return list.map {
            it.copy(
                TimeLimitData_ID = it.TimeLimitData_ID ?: UUID.randomUUID().toString(),
                TimeLimitTitle_ID = titleId,
            )
        }
    }

    // ============================================================
    // Lock logs and webhooks
    // ============================================================

    private fun lockLogs(c: Call) {
        val b = c.body()
        val start = b.str("StartDateUtc")?.let { parseDate(it) }
        val end = b.str("EndDateUtc")?.let { parseDate(it) }
        val logs = c.cust.lockLogs
            .filter { it.LockGroup_ID == null || it.LockGroup_ID == c.session.lockGroupId }
            .mapNotNull { log -> log.GoingDate?.let { gd -> parseDateOrNull(gd)?.let { it to log } } }
            .filter { (t, _) -> (start == null || !t.isBefore(start)) && (end == null || !t.isAfter(end)) }
            .sortedBy { it.first }
            .map { it.second }
        c.json(logs)
    }

    private class Delivery(val subscriptionId: String, val uri: String, val body: String, val signKey: String?)

    private fun controlLockLog(ctx: Context) {
        val deliveries = ArrayList<Delivery>()
        val log: LockLogData
        synchronized(stateLock) {
            val b = parseObject(ctx.body())
            val cust = customers[b.str("CustomerCode")] ?: fail(404, "Unknown customer: ${b.str("CustomerCode")}")
            val lockId = b.str("FLock_ID") ?: fail(400, "Missing FLock_ID")
            val lock = cust.locks[lockId] ?: fail(404, "Unknown lock: $lockId")
            val keyId = b.str("FNKey_ID")?.takeIf { it.isNotBlank() }
            val accessTypeMask = b.nonNull("AccessTypeMask")?.asInt ?: 0
            val deviceLogTypeMask = b.nonNull("DeviceLogTypeMask")?.asInt ?: 0
            val now = nowUtc()
            val nowText = now.format(WIRE_DATE)

            log = LockLogData(
                DeviceLog_ID = UUID.randomUUID().toString(),
                AccessTypeMask = accessTypeMask,
                FLock_ID = lockId,
                FNKey_ID = keyId,
                GoingCounter = ++cust.goingCounter,
                GoingDate = nowText,
                LocationCode = lock.LocationCode,
                LockGroup_ID = cust.data.lockGroups.firstOrNull()?.LockGroup_ID,
                LockingObject = lock.LockingObject,
                ReadingDate = nowText,
                TimestampUtc = nowText,
            )
            cust.lockLogs.add(log)

            val key = keyId?.let { cust.keys[it] }
            val person = key?.key?.Person_ID?.let { cust.persons[it] }
            val data = DeviceLogArrivedData(
                DeviceLogTypeMask = deviceLogTypeMask,
                FLock_ID = lockId,
                FNKey_ID = keyId,
                GoingDateUtc = nowText + "Z",
                KeyTypeMask = key?.key?.KeyTypeMask,
                LanguageCode = person?.LanguageCode,
                LockSerialNumber = lock.SerialNumber,
                Person_ID = person?.Person_ID,
                PersonFullName = person?.let { listOfNotNull(it.FirstName, it.LastName).joinToString(" ").trim() },
                PhoneEmail = key?.phone?.Email,
                PhoneNo = key?.phone?.PhoneNo,
                RealEstate_ID = lock.RealEstate_Id,
            )
            val dataJson = gson.toJson(data)

            for (s in cust.subscriptions.values.toList()) {
                if (!isActiveDeviceLogSubscription(cust, s, now)) continue
                val counter = (s.Counter ?: 0) + 1
                cust.subscriptions[s.SubscriptionId!!] = s.copy(Counter = counter)
                val payload = WebhookPayload(
                    WebhookEventPayloadId = UUID.randomUUID().toString(),
                    Counter = counter,
                    CreatedUtc = nowText + "Z",
                    Data = JsonPrimitive(dataJson),
                    SubscriptionId = s.SubscriptionId,
                )
                deliveries.add(Delivery(s.SubscriptionId, s.TargetEndpointUri!!, gson.toJson(payload), s.SignKey))
            }
        }
        // Delivered before answering, so a caller sees the webhook calls done when this returns.
        for (d in deliveries) deliver(d)
        ctx.status(200).contentType("application/json").result(gson.toJson(log))
    }

    private fun isActiveDeviceLogSubscription(cust: CustomerState, s: WebhookSubscription, now: LocalDateTime): Boolean {
        if (s.State != WebhookSubscriptionState.ACTIVE || s.TargetEndpointUri == null) return false
        val event = cust.data.webhookEvents.firstOrNull { it.WebhookEventId == s.WebhookEventId || it.Name == s.WebhookEventId }
        if (event?.Name != WebhookEventType.DEVICE_LOG_ARRIVED && event?.WebhookEventId != WebhookEventType.DEVICE_LOG_ARRIVED) {
            return false
        }
        // Compared at whole seconds, as "now" is.
        val start = s.StartDateUtc?.let { parseDateOrNull(it)?.truncatedTo(ChronoUnit.SECONDS) }
        val end = s.EndDateUtc?.let { parseDateOrNull(it) }
        return (start == null || !now.isBefore(start)) && (end == null || !now.isAfter(end))
    }

    private fun deliver(d: Delivery) {
        try {
            val request = HttpRequest.newBuilder(URI.create(d.uri))
                .timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/json")
                .apply { if (!d.signKey.isNullOrBlank()) header("Webhook-Signature", sign(d.body, d.signKey)) }
                .POST(HttpRequest.BodyPublishers.ofString(d.body, Charsets.UTF_8))
                .build()
            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
            logger.info("webhook ${d.subscriptionId} -> ${d.uri}: ${response.statusCode()}")
        } catch (e: Exception) {
            logger.warn("webhook ${d.subscriptionId} -> ${d.uri} failed: $e")
        }
    }

    // ============================================================
    // Helpers
    // ============================================================

    private fun parseObject(text: String): JsonObject {
        if (text.isBlank()) return JsonObject()
        val e = JsonParser.parseString(text)
        if (!e.isJsonObject) fail(400, "JSON object expected")
        return e.asJsonObject
    }

    private fun JsonObject.nonNull(name: String): JsonElement? = get(name)?.takeUnless { it.isJsonNull }
    private fun JsonObject.str(name: String): String? = nonNull(name)?.asString
    private fun JsonObject.strings(name: String): List<String>? =
        nonNull(name)?.let { el -> if (el.isJsonArray) el.asJsonArray.map { it.asString } else fail(400, "$name must be a list") }
    private fun <T> JsonObject.obj(name: String, clazz: Class<T>): T? = nonNull(name)?.let { gson.fromJson(it, clazz) }

    private fun parseDate(text: String): LocalDateTime = parseDateOrNull(text) ?: fail(400, "Bad date: $text")

    companion object {
        private val logger = LogManager.getLogger(IloqApiStub::class.java)
        private val WIRE_DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
        private val slotListType = object : TypeToken<List<KeyTimeLimitSlot>>() {}.type
        private val timeLimitDataListType = object : TypeToken<List<TimeLimitData>>() {}.type

        private class StubError(val status: Int, message: String) : RuntimeException(message)

        private fun fail(status: Int, message: String): Nothing = throw StubError(status, message)

        private fun nowUtc(): LocalDateTime = LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS)

        /** UTC date with or without zone ("...Z", "+00:00") and fraction; null when unreadable. */
        private fun parseDateOrNull(text: String): LocalDateTime? = try {
            OffsetDateTime.parse(text).withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime()
        } catch (_: DateTimeParseException) {
            try {
                LocalDateTime.parse(text)
            } catch (_: DateTimeParseException) {
                null
            }
        }

        /** Lowercase hex HMAC-SHA256 of the body with the sign key. */
        private fun sign(body: String, signKey: String): String {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(signKey.toByteArray(Charsets.UTF_8), "HmacSHA256"))
            return HexFormat.of().formatHex(mac.doFinal(body.toByteArray(Charsets.UTF_8)))
        }

        /** args: dataFile [port, default 8085] */
        @JvmStatic
        fun main(args: Array<String>) {
            val dataFile = args.getOrNull(0) ?: "stubs/iloqstub/iloq-data.json"
            val port = args.getOrNull(1)?.toInt() ?: 8085
            val stub = IloqApiStub(dataFile, port).start()
            Runtime.getRuntime().addShutdownHook(Thread { stub.stop() })
            println("iLOQ API stand-in listening on http://localhost:${stub.port}")
        }
    }
}
