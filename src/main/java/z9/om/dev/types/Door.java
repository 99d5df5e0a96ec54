/*
 * Door device; its constructor fixes devType to DOOR, and all other state comes from Dev.
 */
package z9.om.dev.types;

import jakarta.persistence.Entity;

import z9.om.dev.Dev;
import z9.om.dev.DevType;

/** A door Dev (for iLOQ: a lock). */
@Entity
public class Door extends Dev {
    public Door() {
        devType = DevType.DOOR;
    }
}
