/*
 * Copies unid and name in the constructor; either may be null and then prints as "null".
 */
package z9.xml

import z9.om.dev.Dev

/** Log text for a Dev, e.g. "Dev[unid=3, name=Front]"; the values are taken when it is made. */
class DevRef(dev: Dev) {
    val unid: Int? = dev.unid
    val name: String? = dev.name

    override fun toString(): String = "Dev[unid=$unid, name=$name]"
}
