/*
 * Makes the HTTPS keystore once: when the configured file is absent it runs the keytool of the
 * running JDK, passes the password through an environment variable, and throws on timeout or
 * failure.
 */
package z9.util

import java.io.File
import java.util.concurrent.TimeUnit
import z9.config.KeystoreConfig

/** Creates the HTTPS keystore on first use: a self-signed certificate made by the JDK's keytool. */
object KeystoreUtil {
    private val logger = UnobfuscatedLoggerFactory.getLogger(KeystoreUtil::class.java, "z9.util", "KeystoreUtil")

    private const val PASSWORD_ENV = "Z9_KEYSTORE_PASSWORD"

    /**
     * Does nothing when the keystore file exists. Otherwise runs
     * `${java.home}/bin/keytool -genkeypair` (RSA 2048, CN=localhost, PKCS12, 10 years) and throws
     * when keytool fails. The password goes to keytool through its environment, not its command line.
     */
    @JvmStatic
    fun generateKeystoreIfMissing(keystoreConfig: KeystoreConfig) {
        // Both config values are required even when the file already exists, since these checks
        // come before the exists test.
        val keystore = keystoreConfig.keystore ?: throw IllegalStateException("keystoreConfig has no keystore")
        val password = keystoreConfig.keystorePassword ?: throw IllegalStateException("keystoreConfig has no keystorePassword")
        val file = File(keystore)
        if (file.exists()) return

        // absoluteFile gives a bare file name the working directory as its parent, so the
        // directories can be created.
        file.absoluteFile.parentFile?.mkdirs()
        val exe = if (System.getProperty("os.name").startsWith("Windows")) "keytool.exe" else "keytool"
        val keytool = File(File(System.getProperty("java.home"), "bin"), exe)
        val command = listOf(
            keytool.path, "-genkeypair",
            "-alias", "z9daemon",
            "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "3650",
            "-dname", "CN=localhost",
            "-ext", "SAN=dns:localhost,ip:127.0.0.1",
            "-storetype", "PKCS12",
            "-keystore", file.path,
            "-storepass:env", PASSWORD_ENV,
            "-keypass:env", PASSWORD_ENV,
            "-noprompt",
        )
        logger.info("Generating self-signed keystore ${file.path}")
        // Merging stderr into stdout lets one read drain both, so keytool cannot stall on a full
        // error pipe.
        val builder = ProcessBuilder(command).redirectErrorStream(true)
        builder.environment()[PASSWORD_ENV] = password
        val process = builder.start()
        // Reads to end of stream before waitFor, so the 60-second limit below starts only once
        // keytool closes its output.
        val output = process.inputStream.bufferedReader().use { it.readText() }
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            throw IllegalStateException("keytool did not finish generating ${file.path}")
        }
        // The exists check also catches a zero exit that left no file behind.
        if (process.exitValue() != 0 || !file.exists()) {
            throw IllegalStateException("keytool failed (exit ${process.exitValue()}) generating ${file.path}: ${output.trim()}")
        }
    }
}
