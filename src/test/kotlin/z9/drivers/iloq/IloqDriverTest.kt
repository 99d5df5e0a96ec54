package z9.drivers.iloq

import kotlin.test.assertEquals
import org.junit.jupiter.api.Test
import z9.om.dev.state.CommState
import z9.om.dev.types.Controller
import z9.om.dev.types.Door

class IloqDriverTest {
    @Test
    fun `controller logs in and imports the locks as Doors`() {
        IloqTestFixture().use { f ->
            val unid = f.addController()
            f.startDrivers()
            f.await("controller ONLINE") { f.tx { it.get(Controller::class.java, unid).commState } == CommState.ONLINE }
            val doors = f.tx { s -> s.createQuery("from Door", Door::class.java).list() }
            assertEquals(setOf("L-1", "L-2", "L-3"), doors.map { it.externalId }.toSet())
        }
    }
}
