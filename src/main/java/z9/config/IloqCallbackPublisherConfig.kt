/*
 * Plain settings holder for the webhook receiver; Z9Daemon.startDrivers reads isRun, so a missing
 * section leaves the receiver off.
 */
package z9.config

/** Settings of the iLOQ webhook receiver (IloqCallbackPublisher); it runs only when isRun is true. */
class IloqCallbackPublisherConfig {
    var isRun: Boolean = false
    var callbackUrl: String? = null
    var signKey: String? = null
    var webServerConfig: WebServerConfig = WebServerConfig()
    var numExecutorThreads: Int? = null
}
