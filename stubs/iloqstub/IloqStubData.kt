/*
 * Data model of the iLOQ cloud API stand-in (see IloqApiStub.kt): the shape of the JSON data file
 * and the in-memory state the stand-in keeps per customer. Not part of the iLOQ service.
 */
package iloqstub

import z9.drivers.iloq.api.om.Key
import z9.drivers.iloq.api.om.KeyPhone
import z9.drivers.iloq.api.om.KeyTimeLimitSlot
import z9.drivers.iloq.api.om.Lock
import z9.drivers.iloq.api.om.LockGroup
import z9.drivers.iloq.api.om.LockLogData
import z9.drivers.iloq.api.om.Person
import z9.drivers.iloq.api.om.RealEstate
import z9.drivers.iloq.api.om.SecurityAccess
import z9.drivers.iloq.api.om.TimeLimitData
import z9.drivers.iloq.api.om.TimeLimitTitle
import z9.drivers.iloq.api.om.WebhookEvent
import z9.drivers.iloq.api.om.WebhookSubscription
import z9.drivers.iloq.api.om.Zone

// ---- Data file (container keys in lowerCamelCase, entities in the iLOQ wire names) ----

class StubDataFile(val customers: List<CustomerData> = emptyList())

class CustomerData(
    val customerCode: String = "",
    /** When set, every request for this customer must carry it in the x-api-key header. */
    val apiKey: String? = null,
    val users: List<UserData> = emptyList(),
    val lockGroups: List<LockGroup> = emptyList(),
    val realEstates: List<RealEstate> = emptyList(),
    val zones: List<Zone> = emptyList(),
    val locks: List<Lock> = emptyList(),
    val securityAccesses: List<SecurityAccess> = emptyList(),
    /** Lock id -> ids of the security accesses of that lock. */
    val lockSecurityAccesses: Map<String, List<String>> = emptyMap(),
    val timeLimitTitles: List<TimeLimitTitle> = emptyList(),
    val webhookEvents: List<WebhookEvent> = emptyList(),
    val persons: List<Person> = emptyList(),
    /** Keys with State 1 (handed over) load as ordered, others as new planning keys. */
    val keys: List<Key> = emptyList(),
    val lockLogs: List<LockLogData> = emptyList(),
)

class UserData(
    val userName: String = "",
    val password: String = "",
    /** Answered by SetLockgroup. */
    val rightsMask: Long = 0x7FFFFFFFL,
)

// ---- In-memory state ----

class StubSession(val id: String, val customerCode: String, val user: UserData) {
    var lockGroupId: String? = null
}

class KeyEntry(var key: Key) {
    /** Set by the first Order; a key ordered once can no longer be deleted. */
    var everOrdered = false
    /** Changes not yet ordered: a new key, or any change since the last Order. */
    var pendingChanges = true
    val securityAccessIds = ArrayList<String>()
    val zoneIds = ArrayList<String>()
    val timeLimitSlots = ArrayList<KeyTimeLimitSlot>()
    var phone: KeyPhone? = null
    var locationReporting = false
}

class TimeLimitTitleEntry(var title: TimeLimitTitle, var data: List<TimeLimitData>)

class CustomerState(val data: CustomerData) {
    val code: String get() = data.customerCode
    val locks = LinkedHashMap<String, Lock>()
    val securityAccesses = LinkedHashMap<String, SecurityAccess>()
    val lockSecurityAccesses = HashMap<String, MutableList<String>>()
    val timeLimitTitles = LinkedHashMap<String, TimeLimitTitleEntry>()
    val persons = LinkedHashMap<String, Person>()
    val keys = LinkedHashMap<String, KeyEntry>()
    val lockLogs = ArrayList<LockLogData>()
    val subscriptions = LinkedHashMap<String, WebhookSubscription>()
    var goingCounter = 0
}
