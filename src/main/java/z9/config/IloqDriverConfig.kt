/*
 * Plain settings holder; each field stays null when its JSON key is absent.
 */
package z9.config

/** Settings of the iLOQ driver (IloqDriver). */
class IloqDriverConfig {
    var numExecutorThreads: Int? = null
    var managerServerUrl: String? = null
    var apiKey: String? = null
}
