package z9.drivers.iloq

import java.math.BigInteger
import java.sql.Time
import java.util.Calendar
import java.util.UUID
import mu.KotlinLogging
import org.hibernate.Session
import org.joda.time.DateTime
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.drivers.SchedHardwareSupport
import z9.drivers.SkipDomainObjectException
import z9.drivers.access.DerivedDoorAccessRestrictions
import z9.drivers.access.DoorAccessTransaction
import z9.drivers.iloq.api.om.DeviceLogArrivedData
import z9.drivers.iloq.api.om.DeviceLogTypeMask
import z9.drivers.iloq.api.om.Key
import z9.drivers.iloq.api.om.KeyTimeLimitData
import z9.drivers.iloq.api.om.KeyTypeMask
import z9.drivers.iloq.api.om.LockLogData
import z9.drivers.iloq.api.om.Person
import z9.om.cred.Cred
import z9.om.cred.CredTechnology
import z9.om.credholder.CredHolder
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.types.Door
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtCodeAndSubCode
import z9.om.evt.EvtDevRef
import z9.om.sched.Sched
import z9.om.sched.SchedDay
import z9.om.sched.SchedElement
import z9.util.NullSafe
import z9.xml.CredRef
import z9.xml.DevRef

private val logger = KotlinLogging.logger {}

/**
 * Translates between Z9-5 domain model entities and iLOQ API entities.
 *
 * ## Materialization (domain → iLOQ)
 *
 * ```
 * CredHolder → Person
 * Cred       → Key (uuid, description, key type mask, person, tag key)
 *            → for ILOQ_RFID: credNum converted to an upper-case hex tagKey
 * Cred+Door  → Sched → KeyTimeLimitData list
 * ```
 *
 * ## CredTechnology → Key type mask
 *
 * - `ILOQ_PHONE` → 6, requires a person
 * - `ILOQ_RFID`  → 384
 * - other credential technologies → `SkipDomainObjectException`
 */
class Domain2Iloq(val logPrefix: String = "") {

    /**
     * Checks whether the dev is an iLOQ door:
     * - dev type
     * - platform
     * - dev mod - exact match or its parent
     * - whether the external id is present
     *
     * @param requireExternalId if true, throws SkipDomainObjectException if the external id is blank
     * @throws SkipDomainObjectException if the dev is not suitable
     */
    fun checkIloqDoor(dev: Dev, requireExternalId: Boolean) {
        // Checks run in this order, so the exception message names the first mismatch only.
        if (dev.devType != DevType.DOOR)
            throw SkipDomainObjectException("DevType ${dev.devType} for ${DevRef(dev)}")

        if (dev.devPlatform != DevPlatform.ILOQ)
            throw SkipDomainObjectException("DevPlatform ${dev.devPlatform} for ${DevRef(dev)}")

        val devMod = dev.devMod
            ?: throw SkipDomainObjectException("no devMod for ${DevRef(dev)}")
        // Accepts DOOR_ILOQ itself or a mod whose direct parent is DOOR_ILOQ; deeper descendants
        // are rejected.
        if (devMod != DevMod.DOOR_ILOQ && devMod.parentDevMod != DevMod.DOOR_ILOQ)
            throw SkipDomainObjectException("DevMod ${dev.devMod} for ${DevRef(dev)}")

        if(requireExternalId && NullSafe.isNullOrBlank(dev.externalId))
            throw SkipDomainObjectException("no externalId for ${DevRef(dev)}")
    }

    // ═══════════════════════════════════════════════════════
    // Materialization: domain → iLOQ
    // ═══════════════════════════════════════════════════════

    /**
     * Creates a new iLOQ Person from a Z9 CredHolder.
     *
     * If no UUID exists, a new one is generated. If the name is not present,
     * it is replaced with blank text. Only the first email and the first
     * phone number of the CredHolder are used.
     *
     * @param credHolder the Z9 cardholder entity
     * @return the new iLOQ Person
     */
    fun toNewPerson(credHolder: CredHolder): Person {
        val personId = credHolder.uuid ?: run {
            val auxUuid = UUID.randomUUID().toString()
            logger.warn("${logPrefix}toNewPerson: credHolder unid=${credHolder.unid} has no uuid, generating $auxUuid")
            auxUuid
        }

        val firstName = credHolder.first ?: ""
        // With no last name the full name is used as the last name.
        val lastName = credHolder.last ?: credHolder.name ?: ""
        val eMail = credHolder.emails?.firstOrNull()?.emailAddress
        val phone = credHolder.phones?.firstOrNull()?.phoneNumber
        // Falls back to the unid as text, then to an empty string. The update path has no unid
        // fallback.
        val personCode = credHolder.idNum ?: credHolder.unid?.toString() ?: ""

        // When the uuid was generated above, uuid_Id holds that generated value while
        // externalPersonId stays null.
        return Person(
            Person_ID = personId,
            FirstName = firstName,
            LastName = lastName,
            PersonCode = personCode,
            eMail = eMail,
            Phone1 = phone,
            ExternalPersonId = credHolder.uuid,
        )
    }

    /**
     * Updates an existing iLOQ Person with fields from a Z9 CredHolder.
     *
     * Only overwrites fields that the CredHolder provides; other fields
     * from `existing` are preserved.
     *
     * @param credHolder the Z9 cardholder entity
     * @param existing existing iLOQ Person to modify
     * @return the updated iLOQ Person
     */
    fun toUpdatedPerson(credHolder: CredHolder, existing: Person): Person {
        val firstName = credHolder.first ?: existing.FirstName
        // Same fallback as for a new person, ending with the value already stored.
        val lastName = credHolder.last ?: credHolder.name ?: existing.LastName
        val eMail = credHolder.emails?.firstOrNull()?.emailAddress ?: existing.eMail
        val phone = credHolder.phones?.firstOrNull()?.phoneNumber ?: existing.Phone1
        val personCode = credHolder.idNum ?: existing.PersonCode
        val externalPersonId = credHolder.uuid ?: existing.ExternalPersonId

        return existing.copy(
            FirstName = firstName,
            LastName = lastName,
            PersonCode = personCode,
            eMail = eMail,
            Phone1 = phone,
            ExternalPersonId = externalPersonId,
        )
    }

    /**
     * Creates a new iLOQ Key from a Z9 Cred.
     *
     * @param cred the Z9 credential entity
     * @param personId the Person UUID to associate with the key
     * @param realEstateId the RealEstate UUID to associate with the key
     * @return the new iLOQ Key
     * @throws SkipDomainObjectException if the cred is not enabled, if CredTechnology is not
     * ILOQ_RFID or ILOQ_PHONE, or if a phone key has no person
     */
    fun toNewKey(cred: Cred, personId: String?, realEstateId: String?): Key {
        // Runs before the uuid fallback, so a disabled cred is rejected without generating or
        // logging a uuid.
        checkCredValidity(cred)
        val keyId = cred.uuid ?: run {
            val auxKeyId = UUID.randomUUID().toString()
            logger.warn("${logPrefix}toNewKey: cred unid=${cred.unid} has no uuid, generating $auxKeyId")
            auxKeyId
        }
        val credTechnology = cred.credTemplate?.cardPinTemplate?.credTechnology
        val keyTypeMask = credTechnologyToKeyTypeMask(cred, credTechnology)
        checkPhoneKeyHasPerson(cred, personId, keyTypeMask)
        val credNum: BigInteger? = cred.cardPin?.credNum
        val description = cred.name ?: credNum?.toString() ?: ""
        // Only RFID creds with a number get a tag key. Example: credNum 255 gives "FF".
        val externalKey = if ((credTechnology == CredTechnology.ILOQ_RFID) && (credNum != null)) {
            credNum.toString(16).uppercase()  // iLOQ uses hex tag keys for RFID credentials
        } else {
            null
        }

        return Key(
            FNKey_ID = keyId,
            Description = description,
            KeyTypeMask = keyTypeMask,
            Person_ID = personId,
            RealEstate_ID = realEstateId,
            TagKey = externalKey,
        )
    }

    /**
     * Updates an existing iLOQ Key with fields from a Z9 Cred.
     *
     * @param cred the Z9 credential entity
     * @param existing existing iLOQ Key to modify
     * @param personId the Person UUID to associate with the key
     * @return the updated iLOQ Key
     */
    fun toUpdatedKey(cred: Cred, existing: Key, personId: String?): Key {
        val credTechnology = cred.credTemplate?.cardPinTemplate?.credTechnology
        // Uses the mask of the existing key, not one derived from the cred, so this path does not
        // reject a cred by its CredTechnology or its enabled flag. A phone key still needs a
        // person.
        checkPhoneKeyHasPerson(cred, personId, existing.KeyTypeMask)
        val credNum: BigInteger? = cred.cardPin?.credNum
        // Unlike a new key, the last fallback is the existing description instead of an empty
        // string.
        val description = cred.name ?: credNum?.toString() ?: existing.Description
        // When the cred is not RFID or has no number, the tag key already stored is kept.
        val tagKey = if ((credTechnology == CredTechnology.ILOQ_RFID) && (credNum != null)) {
            credNum.toString(16).uppercase()  // iLOQ uses hex tag keys for RFID credentials
        } else {
            existing.TagKey
        }

        // keyTypeMask and realEstateId are kept from the existing key. personId always replaces
        // the existing value, even when it is null.
        return existing.copy(
            Description = description,
            Person_ID = personId,
            TagKey = tagKey,
        )
    }

    /**
     * Maps a Z9 CredTechnology to an iLOQ key type mask.
     *
     * - [CredTechnology.ILOQ_PHONE] → 6
     * - [CredTechnology.ILOQ_RFID] → 384
     * - Other → throws SkipDomainObjectException
     */
    private fun credTechnologyToKeyTypeMask(cred: Cred, credTech: CredTechnology?): Int {
        return when (credTech) {
            CredTechnology.ILOQ_PHONE -> 6
            CredTechnology.ILOQ_RFID -> 384
            else -> throw SkipDomainObjectException(
                "iLOQ driver requires CredTechnology ILOQ_PHONE or ILOQ_RFID; got $credTech for ${CredRef(cred)}")
        }
    }

    private fun checkCredValidity(cred: Cred) {
        if(!cred.enabled) {
            throw SkipDomainObjectException("cred not enabled: ${CredRef(cred)}")
        }
    }

    private fun checkPhoneKeyHasPerson(cred: Cred, personId: String?, keyTypeMask: Int?) {
        // With no mask known there is nothing to test, so the person check is skipped.
        if(keyTypeMask == null) return
        val isPhoneKey = (keyTypeMask and KeyTypeMask.PHONE_KEY) != 0
        if (isPhoneKey && personId.isNullOrBlank()) {
            throw SkipDomainObjectException(
                "iLOQ phone key requires a Person_ID (a CredHolder linked via cred.credHolder); skipping ${CredRef(cred)}")
        }
    }

    // ═══════════════════════════════════════════════════════
    // Sync: iLOQ → domain (EvtBuilder construction)
    // ═══════════════════════════════════════════════════════

    /**
     * Creates an EvtBuilder from an iLOQ LockLog entry.
     *
     * Populates:
     * - externalId: from DeviceLog_ID
     * - hwDateTime: from GoingDate
     * - EvtAccountRef: from `accountRef`, if given
     * - EvtControllerRef: from `controllerRef`
     * - EvtCodeAndSubCode: from AccessTypeMask
     * - EvtDevRef: from the Lock → Dev lookup, the cached Lock, or controller ref as fallback
     * - Cred/CredHolder: from the key UUID lookup
     *
     * @param logEntry the iLOQ LockLog entry
     * @param session Hibernate session for entity lookups
     * @param cache iLOQ cache for Lock lookups
     * @param controllerRef EvtDevRef for the iLOQ controller
     * @param accountRef EvtAccountRef (may be null)
     */
    fun toEvtBuilder(
        logEntry: LockLogData,
        session: Session,
        cache: IloqApiCache,
        controllerRef: EvtDevRef,
        accountRef: EvtAccountRef?,
    ): EvtBuilder = EvtBuilder().apply {
        // externalId: iLOQ deviceLog id
        logEntry.DeviceLog_ID?.let { externalId(it) }

        // hwDateTime from GoingDate
        logEntry.GoingDate?.let { gd ->
            try {
                // If parsing fails the warning is logged and the event is built without a hardware
                // time.
                hwDateTime(DateTime(gd))
            } catch (e: Exception) {
                logger.warn("${logPrefix}toEvtBuilder: unable to parse GoingDate: $gd")
            }
        }

        // EvtAccountRef
        accountRef?.let { evtAccountRef(it) }

        // EvtControllerRef
        evtControllerRef(controllerRef)

        // EvtCodeAndSubCode from AccessTypeMask
        val accessType = logEntry.AccessTypeMask ?: 0
        evtCodeAndSubCode(toEvtCodeAndSubCode(accessType))

        // EvtDevRef: try Lock → Dev lookup first
        val lockId = logEntry.FLock_ID
        if (lockId != null) {
            // Dev lookup order: stored Dev by lock id, then a door ref built from the cached lock,
            // then the controller ref. An event therefore always gets a dev ref.
            val dev = DbFacade.findDevByExternalId(session, lockId, DevPlatform.ILOQ, DevType.DOOR)
            if (dev != null) {
                dev(dev)
            } else {
                // No Dev for this lock — use a temporary EvtDevRef from cache
                val lock = cache.getLock(lockId)
                if (lock != null) {
                    val evtDevRef = EvtDevRef().apply {
                        externalId = lockId
                        name = lock.Description
                        devType = DevType.DOOR
                        devPlatform = DevPlatform.ILOQ
                    }
                    evtDevRef(evtDevRef)
                } else {
                    evtDevRef(controllerRef)
                }
            }
        } else {
            // With no lock id the controller stands in as the event dev.
            evtDevRef(controllerRef)
        }

        // Cred/CredHolder from Key UUID
        val keyId = logEntry.FNKey_ID
        if (!NullSafe.isNullOrBlank(keyId)) {
            // Non-null after the blank check above.
            val cred = DbFacade.findByUuid(session, Cred::class.java, keyId!!)
            if (cred != null) {
                credAndCredHolder(cred)
            } else {
                // A key unknown locally leaves the event without cred and cred holder.
                logger.debug("${logPrefix}toEvtBuilder: cred not found for uuid: $keyId")
            }
        }
    }

    /**
     * Creates an EvtBuilder from an iLOQ push-webhook DeviceLog entry.
     */
    fun toEvtBuilder(
        data: DeviceLogArrivedData,
        session: Session,
        cache: IloqApiCache,
        controllerRef: EvtDevRef,
        accountRef: EvtAccountRef?,
    ): EvtBuilder = EvtBuilder().apply {
        // Webhook entries set no externalId, unlike lock log entries.
        accountRef?.let { evtAccountRef(it) }
        evtControllerRef(controllerRef)

        // hwDateTime
        data.GoingDateUtc?.let { date ->
            try {
                hwDateTime(DateTime(date))
            } catch (e: Exception) {
                logger.warn("${logPrefix}toEvtBuilder(webhook): unable to parse GoingDateUtc: $date")
            }
        }

        // EvtCodeAndSubCode from DeviceLogTypeMask
        val logTypeMask = data.DeviceLogTypeMask ?: 0
        evtCodeAndSubCode(toEvtCodeAndSubCode_DeviceLogTypeMask(logTypeMask))

        // EvtDevRef
        val lockId = data.FLock_ID
        if (lockId != null) {
            val dev = DbFacade.findDevByExternalId(session, lockId, DevPlatform.ILOQ, DevType.DOOR)
            if (dev != null) {
                dev(dev)
            } else {
                val lock = cache.getLock(lockId)
                if (lock != null) {
                    val evtDevRef = EvtDevRef().apply {
                        externalId = lockId
                        name = lock.Description
                        devType = DevType.DOOR
                        devPlatform = DevPlatform.ILOQ
                    }
                    evtDevRef(evtDevRef)
                } else {
                    evtDevRef(controllerRef)
                }
            }
        } else {
            evtDevRef(controllerRef)
        }

        // Cred/CredHolder
        val keyId = data.FNKey_ID
        if (!NullSafe.isNullOrBlank(keyId)) {
            val cred = DbFacade.findByUuid(session, Cred::class.java, keyId!!)
            if (cred != null) {
                // A missing cred is not logged on this path.
                credAndCredHolder(cred)
            }
        }
    }

    /**
     * Maps an iLOQ AccessTypeMask to a Z9 [EvtCodeAndSubCode].
     */
    fun toEvtCodeAndSubCode(accessTypeMask: Int): EvtCodeAndSubCode = when (accessTypeMask) {
        // Only exact values match here, so a combined mask such as 5 maps to EXTERNAL, unlike the
        // bit-flag mapping used for webhook entries.
        1 -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED
        2 -> EvtCodeAndSubCode.EXTERNAL
        4 -> EvtCodeAndSubCode.DOOR_ACCESS_GRANTED
        else -> EvtCodeAndSubCode.EXTERNAL
    }

    /**
     * Maps iLOQ DeviceLogTypeMask bit flags to Z9 EvtCodeAndSubCode.
     *
     * AccessSucceeded=4 → DOOR_ACCESS_GRANTED
     * AccessFailed=1 → DOOR_ACCESS_DENIED
     * TriggeredByUnknownKey=4096 → DOOR_ACCESS_DENIED
     * LockProgrammed=2 → EXTERNAL
     * KeyProgrammed=32768 → EXTERNAL
     * SnapOpen=8192 → DOOR_UNLOCKED
     */
    fun toEvtCodeAndSubCode_DeviceLogTypeMask(deviceLogTypeMask: Int): EvtCodeAndSubCode {
        val accessSucceeded = (deviceLogTypeMask and DeviceLogTypeMask.OPEN_SUCCEEDED) != 0
        val accessFailed = (deviceLogTypeMask and DeviceLogTypeMask.OPEN_FAILED) != 0
        val lockProgrammed = (deviceLogTypeMask and DeviceLogTypeMask.LOCK_PROGRAMMING) != 0
        val keyProgrammed = (deviceLogTypeMask and DeviceLogTypeMask.KEY_PROGRAMMING_TASK) != 0
        val snapOpen = (deviceLogTypeMask and DeviceLogTypeMask.SNAP_OPEN_KEY) != 0
        val unknownKey = (deviceLogTypeMask and DeviceLogTypeMask.UNKNOWN_KEY) != 0

        // Order decides combined masks: access succeeded wins over everything, so 5 (4|1) gives
        // DOOR_ACCESS_GRANTED and 0x2001 gives DOOR_UNLOCKED. Unknown key alone (0x1000 without
        // bit 1) gives DOOR_ACCESS_DENIED.
        return when {
            accessSucceeded -> EvtCodeAndSubCode.DOOR_ACCESS_GRANTED
            snapOpen -> EvtCodeAndSubCode.DOOR_UNLOCKED
            unknownKey -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED
            accessFailed -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED
            lockProgrammed -> EvtCodeAndSubCode.EXTERNAL
            keyProgrammed -> EvtCodeAndSubCode.EXTERNAL
            else -> EvtCodeAndSubCode.EXTERNAL
        }
    }

    // ── Schedule materialization ───────────────────────────────────────

    /**
     * Resolves the effective [Sched] for a (Cred, Door) pair via
     * [DoorAccessTransaction.computeDerivedDoorAccessRestrictions].
     *
     * @return the resolved Sched, or null if resolution yields no restriction,
     * an empty one or a "never" one
     */
    fun resolveSchedForCredAndDoor(cred: Cred, door: Door): Sched? {
        val derivedDarsAccum = DerivedDoorAccessRestrictions()
        DoorAccessTransaction.computeDerivedDoorAccessRestrictions(cred, door, derivedDarsAccum)
        // No restriction, an empty one and a never one all give null, so callers cannot tell them
        // apart.
        val schedRestriction = derivedDarsAccum.schedRestriction ?: return null
        if (schedRestriction.isEmpty()) return null
        if (schedRestriction.isNever()) return null
        return schedRestriction.sched
    }

    /**
     * Converts a [Sched] to iLOQ [KeyTimeLimitData] entries, one per schedule element.
     *
     * Each entry carries the weekday bitmask of all days of its element, and the
     * start and end as milliseconds time of day, rounded DOWN to the nearest 15 minutes.
     * Elements without days or without start/stop time are skipped.
     *
     * @param sched source schedule (must be a basic weekly schedule)
     * @return one [KeyTimeLimitData] per usable schedule element
     */
    fun toKeyTimeLimitDataList(sched: Sched): List<KeyTimeLimitData> {
        // Runs before any element is read, so the loop only sees schedules that pass this check.
        SchedHardwareSupport.requireBasicWeeklySched(sched)
        val result = mutableListOf<KeyTimeLimitData>()
        for (element in sched.elements) {
            // Elements that give no entry are skipped, so the list can be shorter than
            // sched.elements or empty.
            result.add(toKeyTimeLimitData(element) ?: continue)
        }
        return result
    }

    private fun toKeyTimeLimitData(element: SchedElement): KeyTimeLimitData? {
        val weekDayMask = toWeekDayMask(element.schedDays)
        if (weekDayMask == 0) return null  // no day selected — no durations to report

        val startTimeMS = timeToMillis(element.start)
        val endTimeMS = timeToMillis(element.stop)
        if (startTimeMS == null || endTimeMS == null) return null

        val roundedStart = roundTo15Min(startTimeMS)
        val roundedEnd = roundTo15Min(endTimeMS)

        return KeyTimeLimitData(
            WeekDayMask = weekDayMask,
            StartTimeMS = roundedStart,
            EndTimeMS = roundedEnd,
        )
    }

    /**
     * Converts a set of [SchedDay] to an iLOQ weekday bitmask
     * (MON=0x01, TUES=0x02, … SAT=0x20, SUN=0x40).
     */
    fun toWeekDayMask(schedDays: Set<SchedDay>?): Int {
        // A null set gives 0, which makes the element be skipped. Example: MON, WED and FRI give
        // 1|4|16 = 21.
        if (schedDays == null) return 0
        var mask = 0
        for (day in schedDays) {
            val dayBit = when (day) {
                SchedDay.MON -> 1
                SchedDay.TUES -> 2
                SchedDay.WED -> 4
                SchedDay.THUR -> 8
                SchedDay.FRI -> 16
                SchedDay.SAT -> 32
                SchedDay.SUN -> 64
            }
            mask = mask or dayBit
        }
        return mask
    }

    /** Converts a [Time] to milliseconds since midnight. */
    private fun timeToMillis(time: Time?): Int? {
        if (time == null) return null
        // Calendar.getInstance uses the JVM default time zone, so the hour read here depends on
        // that zone.
        val cal = Calendar.getInstance()
        cal.time = time
        val hours = cal.get(Calendar.HOUR_OF_DAY)
        val minutes = cal.get(Calendar.MINUTE)
        val seconds = cal.get(Calendar.SECOND)
        // Milliseconds of the Time are dropped. The largest result, 23:59:59, is 86,399,000, which
        // fits in an Int.
        return (hours * 3600 + minutes * 60 + seconds) * 1000
    }

    private fun roundTo15Min(ms: Int): Int {
        val secsIn15Mins = 15*60
        val msIn15Mins = secsIn15Mins*1000
        // Integer division truncates, so times are always rounded down. Example: 08:14:59 is
        // 29,699,000 ms; 29,699,000 / 900,000 = 32, times 900,000 gives 28,800,000 (08:00). An end
        // time of 17:59 likewise becomes 17:45.
        return (ms / msIn15Mins) * msIn15Mins
    }

}
