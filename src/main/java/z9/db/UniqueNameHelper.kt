/*
 * Gives a Dev a name no other stored Dev has, by probing the database with a count query and
 * appending an increasing number.
 */
package z9.db

import org.hibernate.Session
import z9.om.dev.Dev

/** Makes names unique before a new object is saved. */
object UniqueNameHelper {
    /** While another Dev has the dev's name, tries "name 2", "name 3", ... */
    @JvmStatic
    fun ensureNameUnique_Dev(dev: Dev, session: Session) {
        // A Dev with no name is left unchanged.
        val baseName = dev.name ?: return
        var name = baseName
        var n = 2
        // Example: when "Door" and "Door 2" are taken, the loop tries "Door 2", then "Door 3", and
        // assigns "Door 3". Each try is one query.
        while (devNameTaken(session, name, dev.unid)) {
            name = "$baseName $n"
            n++
        }
        dev.name = name
    }

    private fun devNameTaken(session: Session, name: String, ownUnid: Int?): Boolean {
        // A Dev already saved is excluded by unid, so it does not collide with its own stored
        // name.
        val query = if (ownUnid == null) {
            session.createQuery("select count(d) from Dev d where d.name = :name", Long::class.javaObjectType)
        } else {
            session.createQuery("select count(d) from Dev d where d.name = :name and d.unid <> :unid", Long::class.javaObjectType)
                .setParameter("unid", ownUnid)
        }
        return query.setParameter("name", name).uniqueResult() > 0
    }
}
