/*
 * Holds the daemon's settings as Gson fills them from JSON: the H2 connection and two optional
 * iLOQ sections, each null when its section is absent.
 */
package z9.config

/**
 * The daemon's configuration, read by Gson from the JSON config file (daemon.json).
 * A key missing from the file keeps the default given here.
 */
class DaemonConfig {
    var databaseUrl: String = "jdbc:h2:./data/z9daemon"
    var databaseUser: String = "sa"
    var databasePassword: String = ""
    var iloqDriverConfig: IloqDriverConfig? = null
    var iloqCallbackPublisherConfig: IloqCallbackPublisherConfig? = null
}
