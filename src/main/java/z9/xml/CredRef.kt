/*
 * unid and name are copied once, so later edits to the Cred don't change the text.
 */
package z9.xml

import z9.om.cred.Cred

/** Log text for a Cred, e.g. "Cred[unid=7, name=Key 1]"; the values are taken when it is made. */
class CredRef(cred: Cred) {
    val unid: Int? = cred.unid
    val name: String? = cred.name

    override fun toString(): String = "Cred[unid=$unid, name=$name]"
}
