/*
 * Plain holder of two strings, both null until set from the config JSON.
 */
package z9.config

/** Where the HTTPS keystore (PKCS12) lives and its password. */
class KeystoreConfig {
    var keystore: String? = null
    var keystorePassword: String? = null
}
