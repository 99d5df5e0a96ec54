/*
 * Device models, each tied to a sub-type and an optional parent model; StringFormatter.devModToStr
 * gives each its display text.
 */
package z9.om.dev;

/** The model of a Dev, with its sub-type and the model it derives from (null for none). */
public enum DevMod {
    IO_CONTROLLER_ILOQ_INTEGRATION(DevSubType.IO_CONTROLLER_INTEGRATION, null),
    DOOR_ILOQ(DevSubType.DOOR, null),
    ;

    private final DevSubType devSubType;
    private final DevMod parentDevMod;

    /**
     * Both current constants pass null, so getParentDevMod returns null for them.
     */
    DevMod(DevSubType devSubType, DevMod parentDevMod) {
        this.devSubType = devSubType;
        this.parentDevMod = parentDevMod;
    }

    public DevSubType getDevSubType() {
        return devSubType;
    }

    public DevMod getParentDevMod() {
        return parentDevMod;
    }
}
