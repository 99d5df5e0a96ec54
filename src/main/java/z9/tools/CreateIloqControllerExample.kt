/*
 * Command-line tool that reads the daemon config, loads the platform holders, builds template
 * params from the arguments, then in one transaction finds or makes a node and a parent device,
 * generates the objects and persists them. Commit comes only after every object is persisted, and
 * the saved list prints only after commit.
 */
package z9.tools

import kotlin.system.exitProcess
import org.hibernate.Session
import z9.db.DbSessionFactory
import z9.daemon.Z9Daemon
import z9.license.LicenseException
import z9.om.Node
import z9.om.SFObject
import z9.om.Site
import z9.om.api.DevCreationTemplateSiteParams
import z9.om.api.DevCreationTemplateType
import z9.om.cred.CredTemplate
import z9.om.dev.Dev
import z9.om.dev.DevPlatform
import z9.om.dev.types.Controller
import z9.platform.DevPlatformMgr
import z9.xml.DevRef
import z9.xml.SiteRef

/**
 * Example: creates an iLOQ integration Controller (and its Site) in the daemon's database through
 * the iLOQ device creation template.
 *
 * Arguments: configFile customerCode username password lockGroupId siteName
 * Exit status: 0 saved, 1 bad arguments or failure, 2 the licence check refused it.
 */
object CreateIloqControllerExample {
    private const val NODE_NAME = "Default"
    private const val HOST_NAME = "Host"

    @JvmStatic
    fun main(args: Array<String>) {
        exitProcess(run(args))
    }

    /** main without the exit: returns the exit status. */
    @JvmStatic
    fun run(args: Array<String>): Int {
        // Exactly six arguments; five, for example, returns 1 before any config or database
        // access.
        if (args.size != 6) {
            System.err.println("Usage: CreateIloqControllerExample <configFile> <customerCode> <username> <password> <lockGroupId> <siteName>")
            return 1
        }
        // Destructuring stops at five because Kotlin arrays offer only component1 to component5,
        // hence args[5] below.
        val (configFile, customerCode, username, password, lockGroupId) = args
        val siteName = args[5]

        val config = Z9Daemon.readConfig(configFile)
        DevPlatformMgr.loadDevPlatformInfoHolders(Z9Daemon.PLATFORM_HOLDER_CLASS_NAMES)
        val type = DevCreationTemplateType.IO_CONTROLLER_ILOQ_INTEGRATION
        // Null when the platform isn't loaded or has no class for the type; that throws here,
        // before the try below, so it escapes run instead of returning 1.
        val factoryClass = DevPlatformMgr.getDevPlatformInfo(DevPlatform.ILOQ)?.getFactoryClass(type)
            ?: throw IllegalStateException("No creation template factory for ${DevPlatform.ILOQ} / $type")
        val factory = factoryClass.getDeclaredConstructor().newInstance()

        val params = factory.createDevCreationTemplateParams(type)
        params.externalId = customerCode   // iLOQ CustomerCode
        params.username = username
        params.password = password
        // unid stays null, so the site is described by name and lock group rather than as an
        // existing Site.
        params.site = DevCreationTemplateSiteParams(name = siteName, externalId = lockGroupId)   // iLOQ LockGroup_ID

        var status = 0
        val sessionFactory = DbSessionFactory.build(config.databaseUrl, config.databaseUser, config.databasePassword)
        try {
            val session = sessionFactory.openSession()
            try {
                // One transaction covers the node, the parent and the generated objects, so a
                // rollback also drops a node or host created in this run.
                val tx = session.beginTransaction()
                try {
                    val node = findOrCreateNode(session)
                    val parent = findOrCreateParent(session, node)
                    // node.unid is non-null even for a node created just above, since IDENTITY
                    // makes persist insert the row at once.
                    val templateData = factory.createTemplateData(node.unid.toLong(), "en", params, emptyList())
                    val result = templateData.generateData(session, node, parent, null)
                    for (obj in result.objects) {
                        session.persist(obj)
                    }
                    // Commit before printing, so "Saved" lines appear only for committed objects.
                    tx.commit()
                    for (obj in result.objects) {
                        println("Saved ${describe(obj)}")
                    }
                } catch (e: LicenseException) {
                    tx.rollback()
                    println("The licence check refused to create the iLOQ controller: ${e.message}")
                    status = 2
                } catch (e: Exception) {
                    // isActive guards the rollback, because a failure during commit can leave no
                    // active transaction.
                    if (tx.isActive) tx.rollback()
                    System.err.println("Unable to create the iLOQ controller: $e")
                    status = 1
                }
            } finally {
                session.close()
            }
        } finally {
            sessionFactory.close()
        }
        return status
    }

    /**
     * Returns the lowest-unid node named NODE_NAME, or persists a new one in the caller's
     * transaction.
     */
    private fun findOrCreateNode(session: Session): Node {
        // order by unid with setMaxResults(1) yields one row even when several nodes share the
        // name, so uniqueResult cannot throw on duplicates.
        val existing = session.createQuery("from Node n where n.name = :name order by n.unid", Node::class.java)
            .setParameter("name", NODE_NAME)
            .setMaxResults(1)
            .uniqueResult()
        if (existing != null) return existing
        val node = Node()
        node.name = NODE_NAME
        session.persist(node)
        return node
    }

    /**
     * generateData demands a non-null parent Dev, and this example has no daemon host device to
     * offer. It takes the first Controller without a platform (the plain "Host" an earlier run
     * made) or makes one: disabled and without platform, so no driver ever picks it up.
     */
    private fun findOrCreateParent(session: Session, node: Node): Dev {
        // The same order and limit pick the lowest-unid Controller with no platform when several
        // exist.
        val existing = session.createQuery("from Controller c where c.devPlatform is null order by c.unid", Controller::class.java)
            .setMaxResults(1)
            .uniqueResult()
        if (existing != null) return existing
        // devPlatform stays null, which is what lets the query above find this host on the next
        // run.
        val host = Controller()
        host.name = HOST_NAME
        host.enabled = false
        host.node = node
        session.persist(host)
        return host
    }

    private fun describe(obj: SFObject): String = when (obj) {
        is Dev -> "${obj.javaClass.simpleName} ${DevRef(obj)} externalId=${obj.externalId}"
        is Site -> "${SiteRef(obj)} externalId=${obj.externalId}"
        is CredTemplate -> "CredTemplate[unid=${obj.unid}, name=${obj.name}, tag=${obj.tag}]"
        else -> "${obj.javaClass.simpleName}[unid=${obj.unid}]"
    }
}
