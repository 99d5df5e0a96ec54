/*
 * Keeps the Site's unid and name as read at construction; missing values print as null.
 */
package z9.xml

import z9.om.Site

/** Log text for a Site, e.g. "Site[unid=2, name=HQ]"; the values are taken when it is made. */
class SiteRef(site: Site) {
    val unid: Int? = site.unid
    val name: String? = site.name

    override fun toString(): String = "Site[unid=$unid, name=$name]"
}
