/*
 * Reads the sample daemon.json through Z9Daemon.readConfig and checks the driver and publisher
 * values it yields; a file that doesn't exist must throw IllegalArgumentException rather than give
 * an empty config.
 */
package z9.daemon

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.Test

class Z9DaemonTest {
    @Test
    fun `the sample daemon json configures the driver and the publisher, and a missing file is refused`() {
        val c = Z9Daemon.readConfig("daemon.json")
        assertEquals(listOf<Any?>("http://localhost:8085", 1), c.iloqDriverConfig!!.let { listOf<Any?>(it.managerServerUrl, it.numExecutorThreads) })
        val p = c.iloqCallbackPublisherConfig!!
        // The sample keeps the publisher off and on plain HTTP on 7230, the same port its
        // callbackUrl names.
        assertEquals(listOf<Any?>(false, "http://localhost:7230", "change-me", 7230, false),
            listOf(p.isRun, p.callbackUrl, p.signKey, p.webServerConfig.listenPort, p.webServerConfig.isUseHttps))
        assertFailsWith<IllegalArgumentException> { Z9Daemon.readConfig("no-such-daemon.json") }
    }
}
