/*
 * unid and name are read once in the constructor; later changes to the Door don't show.
 */
package z9.xml

import z9.om.dev.types.Door

/** Log text for a Door, e.g. "Door[unid=3, name=Front]"; the values are taken when it is made. */
class DoorRef(door: Door) {
    val unid: Int? = door.unid
    val name: String? = door.name

    override fun toString(): String = "Door[unid=$unid, name=$name]"
}
