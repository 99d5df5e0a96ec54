/*
 * Plain settings holder nested in IloqCallbackPublisherConfig; a missing key keeps the defaults
 * below.
 */
package z9.config

/** Settings of an embedded web server; listenPort 0 means the server's own default. */
class WebServerConfig {
    var listenPort: Int = 0
    var isUseHttps: Boolean = false
    var keystoreConfig: KeystoreConfig? = null
}
