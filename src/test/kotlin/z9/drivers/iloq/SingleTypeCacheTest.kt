/*
 * Pins down how SingleTypeCache treats duplicate ids, where its list and its id lookup give
 * different answers, and that a value of no iLOQ type throws IllegalArgumentException both from
 * getIloqId and from load.
 */
package z9.drivers.iloq

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import z9.drivers.iloq.api.om.Lock

class SingleTypeCacheTest {
    private fun lock(id: String, d: String) = Lock(FLock_ID = id, Description = d)

    @Test
    fun `duplicate ids - the list keeps both, get the last, update and delete the first`() {
        val cache = SingleTypeCache<Lock>()
        val a = lock("1", "a"); val b = lock("1", "b"); val c = lock("2", "c")
        val source = mutableListOf(a, b, c)
        cache.load(source)
        // Clearing the source after load must not empty the cache, so load keeps its own list.
        source.clear()
        assertEquals(listOf(a, b, c), cache.getAll())
        // Of the two entries with id 1, lookup returns the later one, b.
        assertSame(b, cache.get("1"))

        val a2 = lock("1", "a2")
        assertTrue(cache.update(a2))
        assertEquals(listOf(a2, b, c), cache.getAll())
        assertSame(a2, cache.get("1"))
        assertFalse(cache.update(lock("9", "x")))
        assertEquals(3, cache.getAll().size)
        assertNull(cache.get("9"))

        // Delete removes only the first id-1 entry (a2); b stays listed, yet get("1") then gives
        // null.
        cache.delete("1")
        assertEquals(listOf(b, c), cache.getAll())
        assertNull(cache.get("1"))
        cache.delete("9")
        assertEquals(listOf(b, c), cache.getAll())
    }

    @Test
    fun `an object of no iLOQ type is rejected`() {
        assertFailsWith<IllegalArgumentException> { getIloqId("not an iLOQ object") }
        assertFailsWith<IllegalArgumentException> { SingleTypeCache<String>().load(listOf("x")) }
    }
}
