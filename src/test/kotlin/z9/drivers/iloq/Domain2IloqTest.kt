/*
 * Tests Domain2Iloq on hand-built objects with no database or server: Creds to iLOQ Keys, Scheds
 * to key time limits, iLOQ log masks to event codes, and the iLOQ door check. Each test also
 * checks which inputs throw SkipDomainObjectException or UnconvertableDomainObjectException.
 */
package z9.drivers.iloq

import java.math.BigInteger
import java.sql.Time
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import org.junit.jupiter.api.Test
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.iloq.api.om.Key
import z9.drivers.iloq.api.om.KeyTimeLimitData
import z9.om.cred.Cred
import z9.om.cred.CredTemplate
import z9.om.cred.CredTechnology
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.evt.EvtCodeAndSubCode.DOOR_ACCESS_DENIED
import z9.om.evt.EvtCodeAndSubCode.DOOR_ACCESS_GRANTED
import z9.om.evt.EvtCodeAndSubCode.DOOR_UNLOCKED
import z9.om.evt.EvtCodeAndSubCode.EXTERNAL
import z9.om.sched.Sched
import z9.om.sched.SchedDay
import z9.om.sched.SchedElement

class Domain2IloqTest {
    private val d2i = Domain2Iloq()

    /**
     * uuid K-1 and name Key become the Key's FNKey_ID and Description; a null tech leaves
     * credTemplate null and a null num leaves credNum null.
     */
    private fun cred(tech: CredTechnology?, num: Long? = null, enabled: Boolean = true) = Cred().apply {
        uuid = "K-1"; name = "Key"; this.enabled = enabled
        credTemplate = tech?.let { t -> CredTemplate().apply { cardPinTemplate.credTechnology = t } }
        cardPin.credNum = num?.let { BigInteger.valueOf(it) }
    }

    /**
     * No days, or a null start or stop, builds the incomplete elements the mapper must skip.
     */
    private fun element(start: String?, stop: String?, vararg days: SchedDay) = SchedElement().apply {
        schedDays = days.toMutableSet(); this.start = start?.let { Time.valueOf(it) }; this.stop = stop?.let { Time.valueOf(it) }
    }

    @Test
    fun `toNewKey maps the cred technology to a key type mask and skips creds it cannot send`() {
        // credNum 0xabc becomes TagKey "ABC", upper-case hex; RFID gives KeyTypeMask 384 and phone
        // 6, and the phone key gets no TagKey although credNum is 7.
        val rfid = d2i.toNewKey(cred(CredTechnology.ILOQ_RFID, 0xabcL), null, "RE-1")
        assertEquals(Key(FNKey_ID = "K-1", Description = "Key", KeyTypeMask = 384, RealEstate_ID = "RE-1", TagKey = "ABC"), rfid)
        val phone = d2i.toNewKey(cred(CredTechnology.ILOQ_PHONE, 7), "P-1", "RE-1")
        assertEquals(6, phone.KeyTypeMask)
        assertEquals("P-1", phone.Person_ID)
        assertNull(phone.TagKey)

        // Skipped: a phone cred with neither number nor person, a disabled cred, and a cred
        // without technology.
        assertFailsWith<SkipDomainObjectException> { d2i.toNewKey(cred(CredTechnology.ILOQ_PHONE), null, "RE-1") }
        assertFailsWith<SkipDomainObjectException> { d2i.toNewKey(cred(CredTechnology.ILOQ_RFID, enabled = false), null, null) }
        assertFailsWith<SkipDomainObjectException> { d2i.toNewKey(cred(null, 1), "P-1", null) }
    }

    @Test
    fun `toUpdatedKey keeps the existing mask and real estate and checks the person by that mask`() {
        val existing = Key(FNKey_ID = "K-1", KeyTypeMask = 384, RealEstate_ID = "RE-1", TagKey = "AA", Person_ID = "P-0")
        // A disabled phone-technology cred: neither is checked on update, the stored RFID mask stays.
        val updated = d2i.toUpdatedKey(cred(CredTechnology.ILOQ_PHONE, 5, enabled = false), existing, null)
        // Only Description and Person_ID change: mask 384, RealEstate_ID and TagKey AA stay
        // despite credNum 5.
        assertEquals(existing.copy(Description = "Key", Person_ID = null), updated)
        // Under the stored RFID mask the tag is rewritten: 255 becomes "FF".
        assertEquals("FF", d2i.toUpdatedKey(cred(CredTechnology.ILOQ_RFID, 255), existing, null).TagKey)
        assertFailsWith<SkipDomainObjectException> {
            // With the stored mask 6, the phone mask of toNewKey, a blank person is refused.
            d2i.toUpdatedKey(cred(CredTechnology.ILOQ_RFID, 255), existing.copy(KeyTypeMask = 6), " ")
        }
    }

    @Test
    fun `toKeyTimeLimitDataList gives weekday masks, rounds down to 15 minutes and skips incomplete elements`() {
        // All seven days give 127 and null gives 0; with 21 for MON, WED, FRI (1 + 4 + 16) and 66
        // for TUES, SUN (2 + 64) below, MON to SUN are bits 0 to 6.
        assertEquals(127, d2i.toWeekDayMask(SchedDay.values().toSet()))
        assertEquals(0, d2i.toWeekDayMask(null))
        val sched = Sched().apply {
            elements = mutableListOf(
                element("08:14:59", "17:59:00", SchedDay.MON, SchedDay.WED, SchedDay.FRI),
                element("09:00:00", "10:00:00"),
                element("09:00:00", null, SchedDay.SUN),
                element("00:00:00", "23:59:59", SchedDay.TUES, SchedDay.SUN),
            )
        }
        // The dayless and the stopless elements are dropped. Times are milliseconds since midnight
        // rounded down to 15 minutes: 08:14:59 to 8 h, 17:59 to 17 h 45, 23:59:59 to 85,500,000.
        assertEquals(
            listOf(KeyTimeLimitData(21, 8 * 3_600_000, 17 * 3_600_000 + 45 * 60_000), KeyTimeLimitData(66, 0, 85_500_000)),
            d2i.toKeyTimeLimitDataList(sched),
        )
        val backwards = Sched().apply { elements = mutableListOf(element("10:00:00", "09:00:00", SchedDay.MON)) }
        // A stop before its start throws instead of being skipped.
        assertFailsWith<UnconvertableDomainObjectException> { d2i.toKeyTimeLimitDataList(backwards) }
    }

    @Test
    fun `access type mask maps exact values only`() {
        // Only exact 1 and 4 have codes; 5, though it holds both bits, gives EXTERNAL like 2 and
        // 0.
        val expected = mapOf(1 to DOOR_ACCESS_DENIED, 2 to EXTERNAL, 4 to DOOR_ACCESS_GRANTED, 5 to EXTERNAL, 0 to EXTERNAL)
        assertEquals(expected, expected.mapValues { d2i.toEvtCodeAndSubCode(it.key) })
    }

    @Test
    fun `device log type mask bits map by precedence`() {
        // Bit 4 beats 1 and 0x2000; 0x2001 gives DOOR_UNLOCKED, so 0x2000 beats 1; 1 or 0x1000
        // without those deny; 2, 0x8000 and 0 give EXTERNAL.
        val expected = mapOf(
            4 to DOOR_ACCESS_GRANTED, 5 to DOOR_ACCESS_GRANTED, 0x2004 to DOOR_ACCESS_GRANTED,
            0x2001 to DOOR_UNLOCKED, 1 to DOOR_ACCESS_DENIED, 0x1001 to DOOR_ACCESS_DENIED,
            0x1000 to DOOR_ACCESS_DENIED, 2 to EXTERNAL, 0x8000 to EXTERNAL, 0 to EXTERNAL,
        )
        assertEquals(expected, expected.mapValues { d2i.toEvtCodeAndSubCode_DeviceLogTypeMask(it.key) })
    }

    @Test
    fun `checkIloqDoor accepts only iLOQ doors and, when asked, only with an external id`() {
        fun door(mod: DevMod? = DevMod.DOOR_ILOQ, id: String? = "L-1", platform: DevPlatform? = DevPlatform.ILOQ) =
            Door().apply { devMod = mod; externalId = id; devPlatform = platform }
        d2i.checkIloqDoor(door(), true)
        d2i.checkIloqDoor(door(id = " "), false)
        // Each rejected case changes one field of the accepted door, or swaps in a Controller with
        // the same fields, so the object's type counts too; a blank id passes only with the check
        // off.
        val rejected = listOf(
            door(id = " "), door(mod = null), door(mod = DevMod.IO_CONTROLLER_ILOQ_INTEGRATION), door(platform = null),
            Controller().apply { devMod = DevMod.DOOR_ILOQ; externalId = "L-1"; devPlatform = DevPlatform.ILOQ },
        )
        rejected.forEach { assertFailsWith<SkipDomainObjectException> { d2i.checkIloqDoor(it, true) } }
    }
}
