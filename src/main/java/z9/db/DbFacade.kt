/*
 * Wraps the SessionFactory from Z9DaemonGlobals for drivers. The instance methods open sessions,
 * save Evts and apply DevStateDeltas, always beginning a transaction when none is active and
 * leaving the commit to the caller. The companion holds stateless helpers that work on a session
 * the caller owns: closing it, transaction control, finders and time-zone lookup. The usual flow
 * is: openSession, then finders, saveEvt or changeDevAspectState, then flushAndCommit, with
 * closeSession in a finally block.
 */
package z9.db

import java.util.Date
import org.apache.logging.log4j.Logger
import org.hibernate.CacheMode
import org.hibernate.Hibernate
import org.hibernate.Session
import z9.daemon.Z9DaemonGlobals
import z9.db.devstatedelta.DevStateDelta
import z9.om.EncryptionKey
import z9.om.cred.CredTemplate
import z9.om.dev.Dev
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.types.Controller
import z9.om.evt.Evt

/**
 * Database access for drivers: sessions and transactions, the finders they need, saving Evts and
 * changing Dev state. Values always go into queries as parameters.
 */
class DbFacade(private val logger: Logger, private val daemonGlobals: Z9DaemonGlobals) {

    /**
     * Every call opens a new session, which the caller owns and must close, typically with
     * closeSession.
     */
    fun openSession(): Session = daemonGlobals.sessionFactory.openSession()

    /** A session that neither reads from nor writes to the second-level cache. */
    fun openSessionNoCache(): Session {
        val session = openSession()
        // IGNORE makes the session neither read entities from nor put them into the second-level
        // cache.
        session.cacheMode = CacheMode.IGNORE
        return session
    }

    /**
     * Session.get returns null when no EncryptionKey has this ref.
     */
    fun loadEncryptionKey(session: Session, ref: Int): EncryptionKey? =
        session.get(EncryptionKey::class.java, ref)

    /** Stamps dbDateTime and saves the Evt, in a transaction begun if none is; the caller commits. */
    fun saveEvt(logPrefix: String, session: Session, evtBuilder: EvtBuilder) {
        beginTransactionIfNotActive(session)
        val evt = evtBuilder.evt
        // The time is stamped when the Evt is saved, not when it was built; hwDateTime keeps the
        // device's own time.
        evt.dbDateTime = Date()
        // persist only schedules the insert; nothing reaches the database until the caller flushes
        // or commits.
        session.persist(evt)
        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}saveEvt: unid=${evt.unid} evtCode=${evt.evtCode} externalId=${evt.externalId}")
        }
    }

    /**
     * Applies the deltas to the dev; when one changed something, the dev is updated (in a
     * transaction begun if none is; the caller commits) and the change logged.
     */
    fun changeDevAspectState(logPrefix: String, session: Session, dev: Dev, vararg deltas: DevStateDelta) {
        // filter calls applyTo on every delta, with no short-circuit, so all deltas are applied
        // even after one reports a change.
        val applied = deltas.filter { it.applyTo(dev) }
        // When nothing changed, no transaction is begun and nothing is logged.
        if (applied.isEmpty()) return
        beginTransactionIfNotActive(session)
        if (!session.contains(dev)) {
            // merge copies the dev's state onto a managed instance; the dev passed in stays
            // detached, and the update is written through that managed copy when the caller
            // flushes.
            session.merge(dev)
        }
        // Only the deltas that changed something are logged; their data-class toString shows the
        // new values.
        logger.info("${logPrefix}changeDevAspectState: dev unid=${dev.unid} name=${dev.name}: $applied")
    }

    companion object {
        /** Rolls back an open transaction and closes the session; failures are only logged. */
        @JvmStatic
        fun closeSession(logger: Logger, session: Session?) {
            // Null and already-closed sessions are accepted, so this is safe to call from a
            // finally block unconditionally.
            if (session == null || !session.isOpen) return
            try {
                // Any uncommitted work is rolled back first, so closing never silently keeps
                // half-done changes.
                if (session.transaction.isActive) {
                    session.transaction.rollback()
                }
            } catch (e: Exception) {
                logger.warn("closeSession: unable to roll back: $e", e)
            }
            // The close is attempted even when the rollback failed, so the connection is not
            // leaked.
            try {
                session.close()
            } catch (e: Exception) {
                logger.warn("closeSession: unable to close: $e", e)
            }
        }

        @JvmStatic
        fun beginTransactionIfNotActive(session: Session) {
            if (!session.transaction.isActive) {
                session.beginTransaction()
            }
        }

        @JvmStatic
        fun transactionActive(session: Session): Boolean = session.transaction.isActive

        @JvmStatic
        fun flushAndCommit(session: Session) {
            // Also works with no active transaction: one is begun and committed at once, writing
            // whatever the session holds.
            beginTransactionIfNotActive(session)
            session.flush()
            session.transaction.commit()
        }

        /**
         * Sorting by unid with at most one result returns the oldest match, so uniqueResult never
         * throws when several Devs match; it returns null when none do.
         */
        @JvmStatic
        fun findDevByExternalId(session: Session, externalId: String, devPlatform: DevPlatform, devType: DevType): Dev? =
            session.createQuery(
                "from Dev d where d.externalId = :externalId and d.devPlatform = :devPlatform"
                        + " and d.devType = :devType order by d.unid",
                Dev::class.java
            )
                .setParameter("externalId", externalId)
                .setParameter("devPlatform", devPlatform)
                .setParameter("devType", devType)
                .setMaxResults(1)
                .uniqueResult()

        /**
         * As with findDevByExternalId, the lowest unid wins among duplicates.
         */
        @JvmStatic
        fun findDevByUuid(session: Session, uuid: String, devType: DevType): Dev? =
            session.createQuery("from Dev d where d.uuid = :uuid and d.devType = :devType order by d.unid", Dev::class.java)
                .setParameter("uuid", uuid)
                .setParameter("devType", devType)
                .setMaxResults(1)
                .uniqueResult()

        /**
         * Criteria version usable for any entity with a uuid field; there is no ordering, so which
         * of several matches comes back is not fixed.
         */
        @JvmStatic
        fun <T> findByUuid(session: Session, clazz: Class<T>, uuid: String): T? {
            val cb = session.criteriaBuilder
            val query = cb.createQuery(clazz)
            val root = query.from(clazz)
            query.select(root).where(cb.equal(root.get<String>("uuid"), uuid))
            return session.createQuery(query).setMaxResults(1).uniqueResult()
        }

        /**
         * An Evt already stored for the same happening: the same externalId when the evt has one,
         * else the same hwDateTime, evtCode, dev (unid, else externalId), controller unid and cred
         * unid (null matching null).
         */
        @JvmStatic
        fun findDuplicateEvt(session: Session, evt: Evt): Evt? {
            val conditions = ArrayList<String>()
            val params = HashMap<String, Any>()
            // A null value becomes "is null" because "= null" matches no row in SQL, and a null
            // parameter is never bound.
            fun sameAs(path: String, param: String, value: Any?) {
                if (value == null) {
                    conditions.add("$path is null")
                } else {
                    conditions.add("$path = :$param")
                    params[param] = value
                }
            }

            val externalId = evt.externalId
            // A non-blank externalId alone identifies the happening; the other fields are not
            // compared.
            if (!externalId.isNullOrBlank()) {
                sameAs("e.externalId", "externalId", externalId)
            } else {
                sameAs("e.hwDateTime", "hwDateTime", evt.hwDateTime)
                sameAs("e.evtCode", "evtCode", evt.evtCode)
                val devRef = evt.evtDevRef
                // Example: an Evt with no externalId, dev unid 7, no controller ref and a null
                // credUnid gives "e.hwDateTime = :hwDateTime and e.evtCode = :evtCode and
                // e.evtDevRef.unid = :devUnid and e.evtControllerRef.unid is null and e.credUnid
                // is null".
                if (devRef?.unid != null) {
                    sameAs("e.evtDevRef.unid", "devUnid", devRef.unid)
                } else {
                    // A dev known only by externalId, or with no ref at all, is matched on
                    // externalId, where a null externalId matches only null.
                    sameAs("e.evtDevRef.externalId", "devExternalId", devRef?.externalId)
                }
                sameAs("e.evtControllerRef.unid", "controllerUnid", evt.evtControllerRef?.unid)
                sameAs("e.credUnid", "credUnid", evt.credUnid)
            }

            // The conditions list is never empty, since each branch adds at least one, so the
            // where clause is always well formed.
            val query = session.createQuery(
                "from Evt e where " + conditions.joinToString(" and ") + " order by e.unid",
                Evt::class.java
            )
            // Only non-null values were put in params, matching exactly the ":param" placeholders
            // that were added.
            for ((name, value) in params) {
                query.setParameter(name, value)
            }
            // The lowest-unid match is returned, so an Evt already stored twice still yields one
            // result.
            return query.setMaxResults(1).uniqueResult()
        }

        /**
         * Matches on tag alone, across accounts; the lowest unid wins.
         */
        @JvmStatic
        fun findCredTemplateByTag(session: Session, tag: String): CredTemplate? =
            session.createQuery("from CredTemplate t where t.tag = :tag order by t.unid", CredTemplate::class.java)
                .setParameter("tag", tag)
                .setMaxResults(1)
                .uniqueResult()

        /**
         * As findCredTemplateByTag, limited to one account's templates.
         */
        @JvmStatic
        fun findCredTemplateByTagAndAccount(session: Session, tag: String, accountUnid: Int): CredTemplate? =
            session.createQuery(
                "from CredTemplate t where t.tag = :tag and t.account.unid = :accountUnid order by t.unid",
                CredTemplate::class.java
            )
                .setParameter("tag", tag)
                .setParameter("accountUnid", accountUnid)
                .setMaxResults(1)
                .uniqueResult()

        /**
         * The dev's own time zone, else its Site's (a Controller's), else its physicalParent's
         * (looked up the same way), else defaultTimeZone.
         */
        @JvmStatic
        fun getTimeZone(dev: Dev, defaultTimeZone: String): String {
            // The seen set stops the walk if the physicalParent chain loops back on itself, so the
            // loop always ends.
            val seen = HashSet<Dev>()
            var current: Dev? = dev
            while (current != null && seen.add(current)) {
                // Unproxied so the "is Controller" check works when a parent is a lazy Hibernate
                // proxy of the Dev base type.
                val d = Hibernate.unproxy(current) as Dev
                if (!d.timeZone.isNullOrBlank()) return d.timeZone
                // Example: a Door with no timeZone whose parent is a Controller without one, but
                // whose Site has zone Z, resolves to Z.
                if (d is Controller) {
                    val siteTimeZone = d.site?.timeZone
                    if (!siteTimeZone.isNullOrBlank()) return siteTimeZone
                }
                // The walk climbs to the parent and repeats the same checks there.
                current = d.physicalParent
            }
            return defaultTimeZone
        }
    }
}
