/*
 * Builds the single Hibernate SessionFactory for the daemon from a fixed list of annotated entity
 * classes and H2 connection settings. Z9Daemon builds it once at startup and closes it in its
 * shutdown hook; everything else reaches it through Z9DaemonGlobals and DbFacade.
 */
package z9.db

import org.hibernate.SessionFactory
import org.hibernate.cfg.Configuration
import z9.om.Account
import z9.om.EncryptionKey
import z9.om.Node
import z9.om.Site
import z9.om.cred.Cred
import z9.om.cred.CredTemplate
import z9.om.cred.priv.DoorAccessPriv
import z9.om.cred.priv.PrivBinding
import z9.om.credholder.CredHolder
import z9.om.dev.Dev
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.evt.Evt
import z9.om.sched.Sched
import z9.om.sched.SchedElement
import z9.om.sync.SyncStateElement

/** Builds the Hibernate SessionFactory (H2; Hibernate creates and updates the schema). */
object DbSessionFactory {
    /** Every entity class; the one place that lists them. */
    val ANNOTATED_CLASSES: List<Class<*>> = listOf(
        Account::class.java,
        Node::class.java,
        Site::class.java,
        EncryptionKey::class.java,
        Dev::class.java,
        Controller::class.java,
        Door::class.java,
        CredTemplate::class.java,
        CredHolder::class.java,
        Cred::class.java,
        DoorAccessPriv::class.java,
        PrivBinding::class.java,
        Sched::class.java,
        SchedElement::class.java,
        Evt::class.java,
        SyncStateElement::class.java,
    )

    /**
     * Building is expensive and opens the connection setup, so it is done once per process.
     */
    @JvmStatic
    fun build(url: String, user: String, password: String): SessionFactory {
        val configuration = Configuration()
        // An entity missing from ANNOTATED_CLASSES is unmapped, so queries that name it fail.
        for (clazz in ANNOTATED_CLASSES) {
            configuration.addAnnotatedClass(clazz)
        }
        configuration.setProperty("hibernate.connection.driver_class", "org.h2.Driver")
        configuration.setProperty("hibernate.connection.url", url)
        configuration.setProperty("hibernate.connection.username", user)
        configuration.setProperty("hibernate.connection.password", password)
        // "update" adds missing tables and columns at startup but drops nothing, so renamed fields
        // leave their old columns behind.
        configuration.setProperty("hibernate.hbm2ddl.auto", "update")
        // With the second-level and query caches off, every session reads from the database.
        configuration.setProperty("hibernate.cache.use_second_level_cache", "false")
        configuration.setProperty("hibernate.cache.use_query_cache", "false")
        return configuration.buildSessionFactory()
    }
}
