/*
 * Runs IloqApi over real HTTP against one IloqApiStub server, started once for the class on a free
 * port and loaded from iloq-data.json. Each test builds its own IloqApi on the shared client and
 * logs in through connected(). The server keeps its state across tests, so each test changes only
 * ids it creates itself.
 */
package z9.drivers.iloq.api

import iloqstub.IloqApiStub
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import z9.drivers.iloq.api.om.FNKeyPhoneOptionMask.USE_EMAIL
import z9.drivers.iloq.api.om.FNKeyPhoneOptionMask.WAITING_FOR_REGISTRATION
import z9.drivers.iloq.api.om.GetLockLogDataParam
import z9.drivers.iloq.api.om.InsertKeyTimeLimitSlotParam
import z9.drivers.iloq.api.om.Key
import z9.drivers.iloq.api.om.KeyPhone
import z9.drivers.iloq.api.om.KeyTimeLimitData
import z9.drivers.iloq.api.om.KeyTimeLimitSlot
import z9.drivers.iloq.api.om.Person
import z9.drivers.iloq.api.om.SecurityAccess
import z9.drivers.iloq.api.om.UpdateKeyPhoneParam
import z9.webserver.HttpStatusCodeException

/** IloqApi against the iLOQ stand-in; every test uses its own new ids, so they share one stand-in. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class IloqApiTest {
    private lateinit var stub: IloqApiStub
    private val client = IloqApi.createHttpClient()
    /**
     * A getter, not a stored value, because the real port is known only after start() has bound
     * port 0.
     */
    private val url get() = "http://localhost:${stub.port}"

    @BeforeAll
    fun start() {
        stub = IloqApiStub("stubs/iloqstub/iloq-data.json", 0).start()
    }

    @AfterAll
    fun stop() {
        stub.stop()
        client.close()
    }

    private fun api() = IloqApi(client).apply { rateLimitIntervalMs = 0 }
    /**
     * The server accepts only a user listed for DEMO in the data file and a lock group it holds.
     */
    private fun connected() = api().apply { connect(url, "DEMO", "api", "secret", "LG-1") }
    /**
     * The server names the key with a new UUID; RE-1 must be a DEMO real estate, or it answers
     * 400.
     */
    private fun IloqApi.newKey(mask: Int) = insertKey(Key(Description = "k", KeyTypeMask = mask, RealEstate_ID = "RE-1")).FNKey_ID!!

    @Test
    fun `persons - insert, get, update, delete, unknown id is null, deleting it again is a 404`() {
        val api = connected()
        // With no Person_ID sent, the server makes one and sets State to ACTIVE, which is why the
        // returned person equals a later get.
        val p = api.insertPerson(Person(FirstName = "Ann", LastName = "Lee"), listOf("Z-1"))
        val id = p.Person_ID!!
        assertEquals(p, api.getPerson(id))
        api.updatePerson(p.copy(LastName = "Lee-Smith"))
        assertEquals("Lee-Smith", api.getPerson(id)?.LastName)
        api.deletePerson(id)
        // The server answers 404 for an unknown person; getPerson turns that into null, while a
        // second delete lets it through as an exception.
        assertNull(api.getPerson(id))
        assertEquals(404, assertFailsWith<HttpStatusCodeException> { api.deletePerson(id) }.statusCode)
    }

    @Test
    fun `security accesses - list, get, insert, update, delete`() {
        val api = connected()
        assertTrue(api.getAllSecurityAccesses().map { it.SecurityAccess_ID }.containsAll(listOf("SA-1", "SA-2", "SA-3", "SA-4")))
        assertEquals(1, api.getSecurityAccess("SA-4")?.Type)
        val sa = api.insertSecurityAccess(SecurityAccess(Name = "Night", Type = 3, Zone_ID = "Z-2"))
        api.updateSecurityAccess(sa.copy(Name = "Night shift"))
        assertEquals(sa.copy(Name = "Night shift"), api.getSecurityAccess(sa.SecurityAccess_ID!!))
        api.deleteSecurityAccess(sa.SecurityAccess_ID!!)
        assertNull(api.getSecurityAccess(sa.SecurityAccess_ID!!))
    }

    @Test
    fun `key phone - none yet, update then get, re-register`() {
        val api = connected()
        val id = api.newKey(6)
        assertNull(api.getKeyPhone(id))
        api.updateKeyPhone(UpdateKeyPhoneParam(id, Email = "ann@example.com", OptionMask = USE_EMAIL))
        assertEquals(KeyPhone(id, null, "ann@example.com", USE_EMAIL), api.getKeyPhone(id))
        api.reRegisterKeyPhone(id)
        // Re-registering clears the REGISTERED bit and sets WAITING_FOR_REGISTRATION, keeping
        // USE_EMAIL.
        assertEquals(USE_EMAIL or WAITING_FOR_REGISTRATION, api.getKeyPhone(id)?.OptionMask)
    }

    @Test
    fun `key time limit slots - insert, get, update, delete`() {
        val api = connected()
        val id = api.newKey(384)
        // Update and delete below find this slot by its title TLT-1, not by slot number 2.
        val slot = KeyTimeLimitSlot(2, null, "TLT-1", listOf(KeyTimeLimitData(31, 28_800_000, 57_600_000)))
        api.insertKeyTimeLimitSlot(id, InsertKeyTimeLimitSlotParam(slot))
        assertEquals(listOf(slot), api.getKeyTimeLimits(id))
        val changed = slot.copy(TimeLimitData = listOf(KeyTimeLimitData(96, 0, 43_200_000)))
        api.updateKeyTimeLimitSlot(id, "TLT-1", changed)
        assertEquals(listOf(changed), api.getKeyTimeLimits(id))
        api.deleteKeyTimeLimitSlot(id, "TLT-1")
        assertEquals(emptyList(), api.getKeyTimeLimits(id))
    }

    @Test
    fun `key security accesses one by one`() {
        val api = connected()
        val id = api.newKey(384)
        // True while DEMO has at least one security access the key does not hold.
        assertTrue(api.canAddKeySecurityAccess(id))
        api.insertKeySecurityAccess(id, "SA-1")
        assertEquals(listOf("SA-1"), api.getKeySecurityAccesses(id).map { it.SecurityAccess_ID })
        assertTrue(api.canDeleteKeySecurityAccess(id, "SA-1"))
        // Only whether the key holds that access is checked; SA-2 exists but is not on the key.
        assertFalse(api.canDeleteKeySecurityAccess(id, "SA-2"))
        api.deleteKeySecurityAccess(id, "SA-1")
        assertEquals(emptyList(), api.getKeySecurityAccesses(id))
    }

    @Test
    fun `key location reporting - set then get`() {
        val api = connected()
        val id = api.newKey(384)
        assertEquals(false, api.getKeyLocationReporting(id)?.LocationReportingInAuditTrail)
        api.setKeyLocationReporting(id, true)
        assertEquals(true, api.getKeyLocationReporting(id)?.LocationReportingInAuditTrail)
    }

    @Test
    fun `lock logs filtered by going date`() {
        val api = connected()
        // Both bounds are inclusive, so the two windows share 09:00:00 and neither seeded log may
        // sit exactly there.
        val late = api.getLockLogs(GetLockLogDataParam("2025-01-15T09:00:00Z", "2025-01-15T23:59:59Z"))
        assertEquals(listOf("LOG-2"), late.map { it.DeviceLog_ID })
        val early = api.getLockLogDataByGoingDates(GetLockLogDataParam("2025-01-15T00:00:00Z", "2025-01-15T09:00:00Z"))
        assertEquals(listOf("LOG-1"), early.map { it.DeviceLog_ID })
    }

    @Test
    fun `lookups - webhook events, lock groups, lock, time limit title`() {
        val api = connected()
        assertEquals(listOf("device_log_arrived", "key_added"), api.getWebhookEvents().map { it.Name })
        assertEquals(listOf("LG-1"), api.getAllLockGroups().map { it.LockGroup_ID })
        assertEquals(2, api.getLock("L-2")?.PhysicalState)
        assertNull(api.getLock("L-9"))
        assertEquals("Office hours", api.getTimeLimitTitle("TLT-1")?.Name)
    }

    @Test
    fun `login failures`() {
        // A wrong password gets a CreateSession answer with no SessionID and a failing result
        // code.
        val wrongPassword = assertFailsWith<IloqAuthenticationException> { api().connect(url, "DEMO", "api", "wrong", "LG-1") }
        assertEquals(5, wrongPassword.resultCode)
        // For an unknown customer the server's GetUrl answers a null Url and CreateSession fails;
        // only the base exception type is pinned.
        assertFailsWith<IloqApiException> { api().connect(url, "NOPE", "api", "secret", "LG-1") }
        // A never-connected client must throw IllegalStateException, while the killed session at
        // the end of the last test still reaches the server and gets 401.
        assertFailsWith<IllegalStateException> { api().getAllLocks() }
        // Nothing is expected to listen on port 1, so the connection error must surface as
        // IloqApiInvocationException.
        assertFailsWith<IloqApiInvocationException> { api().connect("http://localhost:1", "DEMO", "api", "secret", "LG-1") }
    }

    @Test
    fun `can-order before and after ordering, main zone check, unknown key, killed session`() {
        val api = connected()
        val id = api.newKey(384)
        assertTrue(api.canOrderKey(id))
        assertEquals(0, api.canUpdateMainZone(id))
        api.orderKey(id)
        assertFalse(api.canOrderKey(id))
        // Ordering clears the pending changes, so a second order gets 409.
        assertEquals(409, assertFailsWith<HttpStatusCodeException> { api.orderKey(id) }.statusCode)
        assertNull(api.getKey("K-unknown"))

        api.killSession()
        assertFalse(api.isConnected)
        // The server dropped the session, so the next call still goes out and is rejected with
        // 401.
        assertEquals(401, assertFailsWith<HttpStatusCodeException> { api.getAllLocks() }.statusCode)
    }
}
