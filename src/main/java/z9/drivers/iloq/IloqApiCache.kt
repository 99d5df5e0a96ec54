/*
 * Keeps an in-memory copy of iLOQ management objects, with one SingleTypeCache per type, each
 * indexed by the ID that getIloqId extracts. load pulls the full lists for all seven types from
 * IloqApi. After that, the driver reads from the cache and, after its remote calls, mirrors each
 * change with the matching create, update or delete method, so the cache tracks remote state
 * without refetching. Lock, Key, Person, SecurityAccess and TimeLimitTitle have write methods.
 * RealEstate and Zone can only be read after load.
 */
package z9.drivers.iloq

import org.apache.logging.log4j.Logger
import z9.drivers.iloq.api.IloqApi
import z9.drivers.iloq.api.om.Key
import z9.drivers.iloq.api.om.Lock
import z9.drivers.iloq.api.om.Person
import z9.drivers.iloq.api.om.RealEstate
import z9.drivers.iloq.api.om.SecurityAccess
import z9.drivers.iloq.api.om.TimeLimitTitle
import z9.drivers.iloq.api.om.Zone
import z9.util.UnobfuscatedLoggerFactory

/**
 * Gets the ILOQ Id for the given object
 */
fun getIloqId(o: Any): String {
    // Checks the runtime type in this order and returns that type's ID property. Each property is
    // asserted non-null, so an object whose ID is null throws NullPointerException. Any other type
    // throws IllegalArgumentException naming its class. SingleTypeCache indexes and finds every
    // entry by this value, so it can only hold these seven types.
    if (o is Lock) return o.FLock_ID!!
    if (o is Key) return o.FNKey_ID!!
    if (o is Person) return o.Person_ID!!
    if (o is SecurityAccess) return o.SecurityAccess_ID!!
    if (o is RealEstate) return o.RealEstate_ID!!
    if (o is Zone) return o.Zone_ID!!
    if (o is TimeLimitTitle) return o.TimeLimitTitle_ID!!
    throw IllegalArgumentException(o::class.java.toString())
}

class IloqApiCache {

    companion object {
        private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(IloqApiCache::class.java, "z9.drivers.iloq", "IloqApiCache")
    }

    /**
     * One cache per object type. load replaces each one wholesale; otherwise each changes only
     * through this class's methods.
     */
    private val singleTypeCache_Lock = SingleTypeCache<Lock>()
    private val singleTypeCache_Key = SingleTypeCache<Key>()
    private val singleTypeCache_Person = SingleTypeCache<Person>()
    private val singleTypeCache_SecurityAccess = SingleTypeCache<SecurityAccess>()
    private val singleTypeCache_RealEstate = SingleTypeCache<RealEstate>()
    private val singleTypeCache_Zone = SingleTypeCache<Zone>()
    private val singleTypeCache_TimeLimitTitle = SingleTypeCache<TimeLimitTitle>()


    // Prepare all ILOQ caches
    fun load(api: IloqApi) {
        // The fetches run one after another. If one throws, the caches already reloaded keep their
        // new contents and the rest keep their old ones.
        singleTypeCache_Lock.load(api.getAllLocks())
        singleTypeCache_Key.load(api.getAllKeys())
        singleTypeCache_Person.load(api.getAllPersons())
        singleTypeCache_SecurityAccess.load(api.getAllSecurityAccesses())
        singleTypeCache_RealEstate.load(api.getAllRealEstates())
        singleTypeCache_Zone.load(api.getAllZones())
        singleTypeCache_TimeLimitTitle.load(api.getAllTimeLimitTitles())
    }

    //// Lock

    // Replaces the lock cache with the given list
    fun load_locks(locks: List<Lock>) {
        // Swaps in a new lock list without touching the other six caches. pollDevState calls it
        // with the locks it has just fetched.
        singleTypeCache_Lock.load(locks)
    }

    fun getAllLock(): List<Lock> {
        // Returns the cache's own backing list, so later create, update or delete calls show
        // through it.
        return singleTypeCache_Lock.getAll()
    }

    fun getLock(id: String): Lock? {
        // Map lookup by ID; returns null when the ID was never loaded or has been deleted.
        return singleTypeCache_Lock.get(id)
    }

    // todo assures that the ID is actually a unique ID
    fun createLock(o: Lock) {
        // Appends to the list and indexes by ID without looking for an entry that already has that
        // ID.
        singleTypeCache_Lock.create(o)
    }

    fun updateLock(o: Lock): Boolean {
        // Replaces the list entry with the same ID in place and returns true. When no entry has
        // that ID, it changes nothing and returns false.
        return singleTypeCache_Lock.update(o)
    }

    fun deleteLock(id: String) {
        // Removes the ID from both the map and the list; an unknown ID does nothing.
        singleTypeCache_Lock.delete(id)
    }

    //// Key

    fun getAllKey(): List<Key> {
        return singleTypeCache_Key.getAll()
    }

    fun getKey(id: String): Key? {
        return singleTypeCache_Key.get(id)
    }

    // todo assures that the ID is actually a unique ID
    fun createKey(o: Key) {
        singleTypeCache_Key.create(o)
    }

    fun updateKey(o: Key): Boolean {
        return singleTypeCache_Key.update(o)
    }

    fun deleteKey(id: String) {
        singleTypeCache_Key.delete(id)
    }

    //// Person

    fun getAllPerson(): List<Person> {
        return singleTypeCache_Person.getAll()
    }

    fun getPerson(id: String): Person? {
        return singleTypeCache_Person.get(id)
    }

    // todo assures that the ID is actually a unique ID
    fun createPerson(o: Person) {
        singleTypeCache_Person.create(o)
    }

    fun updatePerson(o: Person): Boolean {
        return singleTypeCache_Person.update(o)
    }

    fun deletePerson(id: String) {
        singleTypeCache_Person.delete(id)
    }


    //// SecurityAccess

    fun getAllSecurityAccess(): List<SecurityAccess> {
        return singleTypeCache_SecurityAccess.getAll()
    }

    fun getSecurityAccess(id: String): SecurityAccess? {
        return singleTypeCache_SecurityAccess.get(id)
    }

    fun createSecurityAccess(o: SecurityAccess) {
        singleTypeCache_SecurityAccess.create(o)
    }

    fun updateSecurityAccess(o: SecurityAccess): Boolean {
        return singleTypeCache_SecurityAccess.update(o)
    }

    fun deleteSecurityAccess(id: String) {
        singleTypeCache_SecurityAccess.delete(id)
    }


    //// RealEstate

    fun getAllRealEstate(): List<RealEstate> {
        return singleTypeCache_RealEstate.getAll()
    }

    fun getRealEstate(id: String): RealEstate? {
        return singleTypeCache_RealEstate.get(id)
    }


    //// Zone

    fun getAllZone(): List<Zone> {
        return singleTypeCache_Zone.getAll()
    }

    fun getZone(id: String): Zone? {
        return singleTypeCache_Zone.get(id)
    }


    //// TimeLimitTitle

    fun getAllTimeLimitTitle(): List<TimeLimitTitle> {
        return singleTypeCache_TimeLimitTitle.getAll()
    }

    fun getTimeLimitTitle(id: String): TimeLimitTitle? {
        return singleTypeCache_TimeLimitTitle.get(id)
    }

    fun createTimeLimitTitle(o: TimeLimitTitle) {
        singleTypeCache_TimeLimitTitle.create(o)
    }

    fun updateTimeLimitTitle(o: TimeLimitTitle): Boolean {
        return singleTypeCache_TimeLimitTitle.update(o)
    }

    fun deleteTimeLimitTitle(id: String) {
        singleTypeCache_TimeLimitTitle.delete(id)
    }
}
