/*
 * Exercises the iLOQ driver end to end with the publisher off. Each test builds its own
 * IloqTestFixture, may arrange state at iLOQ through a second logged-in client, adds a Controller
 * and starts the drivers, then polls the database or the stub until the driver's background work
 * shows. Covered: login and lock import with webhook cleanup, a refused password, a Cred's whole
 * life as an iLOQ Key, and lock logs polled into Evts.
 */
package z9.drivers.iloq

import java.math.BigInteger
import java.sql.Time
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import org.hibernate.Session
import org.junit.jupiter.api.Test
import z9.drivers.iloq.api.om.Key
import z9.drivers.iloq.api.om.KeyTimeLimitData
import z9.drivers.iloq.api.om.WebhookSubscription
import z9.om.cred.Cred
import z9.om.cred.CredTechnology
import z9.om.cred.CredTemplate
import z9.om.cred.priv.DoorAccessPriv
import z9.om.cred.priv.DoorAccessPrivElement
import z9.om.cred.priv.PrivBinding
import z9.om.credholder.CredHolder
import z9.om.credholder.Email
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.evt.Evt
import z9.om.evt.EvtCodeAndSubCode
import z9.om.sched.Sched
import z9.om.sched.SchedDay
import z9.om.sched.SchedElement
import z9.om.sync.SyncObjType
import z9.om.sync.SyncStateElement

class IloqDriverTest {
    /**
     * Milliseconds per minute, the unit of KeyTimeLimitData times.
     */
    private val minute = 60_000

    /**
     * All Doors keyed by externalId, the iLOQ lock id; on a repeated id the last one wins.
     */
    private fun doors(f: IloqTestFixture) =
        f.tx { s -> s.createQuery("from Door", Door::class.java).list() }.associateBy { it.externalId }

    /**
     * The Cred's sync record; uniqueResult gives null when there is none and throws if there are
     * several.
     */
    private fun credState(f: IloqTestFixture, credUnid: Int): SyncStateElement? = f.tx { s ->
        s.createQuery("from SyncStateElement where syncObjType = :t and objUnid = :u", SyncStateElement::class.java)
            .setParameter("t", SyncObjType.CRED).setParameter("u", credUnid).uniqueResult()
    }

    @Test
    fun `controller logs in, imports the locks as Doors with their state and removes stale webhooks`() {
        IloqTestFixture().use { f ->
            val remote = f.remoteApi()
            val event = "device_log_arrived"
            // Arranged before the drivers start: one subscription to an /iloq/callback/ path, one
            // to another URL.
            remote.addWebhookSubscription(WebhookSubscription("stale", TargetEndpointUri = "http://old/iloq/callback/x", WebhookEventId = event))
            remote.addWebhookSubscription(WebhookSubscription("other", TargetEndpointUri = "http://other/hook", WebhookEventId = event))
            val unid = f.addController()
            f.startDrivers()
            f.await("controller ONLINE") { f.tx { it.get(Controller::class.java, unid).commState } == CommState.ONLINE }
            // Lock states come after ONLINE, so a second wait checks each Door's commState; all is
            // true on an empty map, so this wait counts on the Doors being imported by the time
            // the controller is ONLINE.
            f.await("lock states") { doors(f).values.all { it.commState != null } }
            val doors = doors(f)
            // The stub's three locks; only L-1 is online, and it is encrypted.
            assertEquals(setOf("L-1", "L-2", "L-3"), doors.keys)
            assertEquals(CommState.ONLINE, doors["L-1"]!!.commState)
            assertEquals(CommEncryptionState.ENCRYPTED, doors["L-1"]!!.commEncryptionState)
            assertEquals(CommState.OFFLINE, doors["L-2"]!!.commState)
            assertEquals(CommState.OFFLINE, doors["L-3"]!!.commState)
            // Publisher off: the /iloq/callback/ subscription is deleted, none is registered.
            assertEquals(listOf("other"), remote.getWebhookSubscriptions().map { it.SubscriptionId })
        }
    }

    @Test
    fun `a wrong password leaves the controller OFFLINE for AUTHENTICATION`() {
        IloqTestFixture().use { f ->
            val unid = f.addController(password = "wrong")
            f.startDrivers()
            // The login is refused, so the offline reason becomes AUTHENTICATION and no Doors are
            // imported.
            f.await("offline reason") {
                f.tx { it.get(Controller::class.java, unid).commOfflineReason } == CommOfflineReason.AUTHENTICATION
            }
            assertEquals(CommState.OFFLINE, f.tx { it.get(Controller::class.java, unid).commState })
            assertEquals(emptyMap(), doors(f))
        }
    }

    /** A CredHolder with an ILOQ_RFID Cred (credNum 255) granted the door on MON+WED 08:14-17:59. */
    private fun addCred(s: Session, door: Door): Cred {
        // Times are off the quarter hour on purpose: the Key's time limit comes out as 08:00 to
        // 17:45.
        val sched = Sched().apply {
            name = "Office"
            elements.add(SchedElement().apply {
                schedDays.addAll(listOf(SchedDay.MON, SchedDay.WED))
                start = Time.valueOf("08:14:00"); stop = Time.valueOf("17:59:00")
            })
        }
        val priv = DoorAccessPriv().apply {
            name = "Main"
            elements.add(DoorAccessPrivElement().apply { this.door = door; this.sched = sched })
        }
        val holder = CredHolder().apply { first = "Ann"; last = "Lee"; emails.add(Email().apply { emailAddress = "ann@x.org" }) }
        val template = CredTemplate().apply { name = "RFID"; cardPinTemplate.credTechnology = CredTechnology.ILOQ_RFID }
        val cred = Cred().apply {
            name = "Ann's tag"; enabled = true; credHolder = holder; credTemplate = template
            cardPin.credNum = BigInteger.valueOf(255)
        }
        val binding = PrivBinding().apply { this.cred = cred; this.priv = priv }
        // Referenced objects are persisted first: priv needs sched, cred needs holder and
        // template, binding needs cred and priv.
        listOf(sched, priv, holder, template, cred, binding).forEach { s.persist(it) }
        return cred
    }

    @Test
    fun `a Cred becomes an ordered Key that follows the Cred and its Sched, and goes with the Cred`() {
        IloqTestFixture().use { f ->
            val remote = f.remoteApi()
            // A Key never ordered, left by a Cred that is gone: it can't be returned, so it is deleted.
            remote.insertKey(Key(FNKey_ID = "K-0", Description = "never ordered", KeyTypeMask = 384))
            val unid = f.addController()
            // A sync record links Cred 999999, which doesn't exist, to K-0, so on start the driver
            // finds K-0 with no Cred behind it.
            f.tx {
                it.persist(SyncStateElement().apply {
                    controllerUnid = unid; syncObjType = SyncObjType.CRED; objUnid = 999_999; objVer = 1; remoteTag = "K-0"
                })
            }
            f.startDrivers()
            // Door L-1 exists only after the lock import, and the Cred's privilege needs it.
            f.await("Door L-1") { doors(f)["L-1"] != null }
            val cred = f.tx { s -> addCred(s, s.createQuery("from Door where externalId = 'L-1'", Door::class.java).singleResult) }
            val keyId = cred.uuid
            // Synced once the record holds a remote tag.
            f.await("Cred synced") { credState(f, cred.unid)?.remoteTag != null }

            // The Key id is the Cred's uuid, stored as the record's remoteTag.
            assertEquals(keyId, credState(f, cred.unid)!!.remoteTag)
            val key = remote.getKey(keyId)!!
            // credNum 255 becomes TagKey "FF" and the RFID template gives mask 384; the holder
            // becomes a Person whose id is the holder's uuid.
            assertEquals("FF", key.TagKey)
            assertEquals(384, key.KeyTypeMask)
            assertEquals("Z-1", key.MainZone)
            assertEquals(cred.credHolder.uuid, key.Person_ID)
            assertEquals("Lee", remote.getPerson(cred.credHolder.uuid)!!.LastName)
            assertEquals(listOf("SA-1"), remote.getKeySecurityAccesses(keyId).map { it.SecurityAccess_ID })
            // MON + WED give day mask 5 (1 + 4); 08:14 rounds down to 08:00 and 17:59 to 17:45.
            assertEquals(listOf(KeyTimeLimitData(5, 8 * 60 * minute, (17 * 60 + 45) * minute)),
                remote.getKeyTimeLimits(keyId).single().TimeLimitData)
            // false here means the Key is ordered.
            assertFalse(remote.canOrderKey(keyId), "Key ordered")
            assertNull(remote.getKey("K-0"))

            f.tx { it.get(Cred::class.java, cred.unid).name = "Renamed" }
            // The rename raises the Cred's objVer; the sync is done when the record's objVer
            // catches up.
            f.await("rename synced") { credState(f, cred.unid)?.objVer == f.tx { it.get(Cred::class.java, cred.unid).objVer } }
            assertEquals("Renamed", remote.getKey(keyId)?.Description)

            // Only the Sched changes, not the Cred: 10:05 and 16:40 round down to 10:00 and 16:30,
            // and the day mask stays 5.
            f.tx { s ->
                s.createQuery("from Sched", Sched::class.java).singleResult.apply {
                    name = "Late"
                    elements.single().start = Time.valueOf("10:05:00")
                    elements.single().stop = Time.valueOf("16:40:00")
                }
            }
            f.await("time limits updated") {
                remote.getKeyTimeLimits(keyId).singleOrNull()?.TimeLimitData ==
                    listOf(KeyTimeLimitData(5, 10 * 60 * minute, (16 * 60 + 30) * minute))
            }

            // Bindings go first, since they reference the Cred.
            f.tx { s ->
                s.createMutationQuery("delete from PrivBinding").executeUpdate()
                s.remove(s.get(Cred::class.java, cred.unid))
            }
            // An ordered Key can't be deleted in iLOQ, only returned.
            f.await("Key returned") { remote.getKey(keyId) == null }
            // Once the Key is returned, the sync record goes too.
            f.await("sync state dropped") { credState(f, cred.unid) == null }
        }
    }

    @Test
    fun `lock logs are polled into one Evt each`() {
        IloqTestFixture().use { f ->
            f.addController()
            f.startDrivers()
            f.await("Door L-1") { doors(f)["L-1"] != null }
            // Access mask 4 is granted and 1 denied; the returned DeviceLog_ID becomes the Evt's
            // externalId.
            val granted = f.addLockLog("L-1", 4)
            val denied = f.addLockLog("L-2", 1)
            // A lambda, so each call queries afresh.
            val evts = { f.tx { s -> s.createQuery("from Evt", Evt::class.java).list() } }
            // At least two first; exactly two after the pause shows that a reread log doesn't add
            // an Evt.
            f.await("Evts") { evts().size >= 2 }
            // Polls run every 5 s and start 60 s before the previous end, so the next ones read both logs again.
            Thread.sleep(8_000)

            val byLog = evts().associateBy { it.externalId }
            assertEquals(2, evts().size)
            assertEquals(setOf(granted, denied), byLog.keys)
            assertEquals(EvtCodeAndSubCode.DOOR_ACCESS_GRANTED, byLog[granted]!!.evtCode)
            assertEquals(EvtCodeAndSubCode.DOOR_ACCESS_DENIED, byLog[denied]!!.evtCode)
            assertEquals(doors(f)["L-1"]!!.unid, byLog[granted]!!.evtDevRef.unid)
            assertEquals(doors(f)["L-2"]!!.unid, byLog[denied]!!.evtDevRef.unid)
        }
    }
}
