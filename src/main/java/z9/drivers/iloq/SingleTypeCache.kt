package z9.drivers.iloq

/**
 * Optimizes access to management objects filtered by type
 */
internal class SingleTypeCache<T> {

    /**
     * Restart the cache from scratch using a list
     * Used by full cache refresh, and also by load_locks
     */
    fun load(all: List<T>) {
        // Copies the entries, so later changes to the given list do not reach the cache.
        list.clear()
        list.addAll(all)
        map.clear()
        // With duplicate IDs, the list keeps every entry and the map keeps the last one. For
        // example, [A(id "1"), B(id "1")] gives two list entries, and get("1") returns B.
        all.forEach { map[getIloqId(it as Any)] = it }
    }

    private var list: MutableList<T> = ArrayList<T>()
    private var map  = HashMap<String, T>()

    fun getAll(): List<T> {
        return list
    }

    fun get(id: String): T? {
        return map[id]
    }

    fun create(o: T) {
        list.add(o)
        map[getIloqId(o as Any)] = o
    }

    fun update(o: T): Boolean {
        var found = false
        val id = getIloqId(o as Any)
        // Only the first list entry with this ID is replaced.
        for (i in list.indices) {
            if (getIloqId(list[i] as Any) == id) {
                list[i] = o
                found = true
                break
            }
        }
        if (found) map[id] = o
        return found
    }

    fun delete(id: String) {
        // Removes the map entry even when the list has none. Only the first matching list entry is
        // removed.
        map.remove(id)
        var foundAtIndex: Int? = null
        for (i in list.indices) {
            if (getIloqId(list[i] as Any) == id) {
                foundAtIndex = i
                break
            }
        }
        if (foundAtIndex != null) list.removeAt(foundAtIndex)
    }
}
