package z9.drivers.iloq.api.om

import com.google.gson.annotations.SerializedName

/**
 * Represents a lock entity.
 */
data class Lock(
    @SerializedName("FLock_ID")
    val FLock_ID: String? = null,

    @SerializedName("Description")
    val Description: String? = null,

    @SerializedName("LockCode")
    val LockCode: String? = null,

    @SerializedName("LocationCode")
    val LocationCode: String? = null,

    @SerializedName("LockType")
    val LockType: Int? = null,

    @SerializedName("PhysicalState")
    val PhysicalState: Int? = null,

    @SerializedName("RealEstate_Id")
    val RealEstate_Id: String? = null,

    @SerializedName("Zone_ID")
    val Zone_ID: String? = null,

    @SerializedName("Stamp")
    val Stamp: String? = null,

    @SerializedName("SerialNumber")
    val SerialNumber: Int? = null,

    @SerializedName("MAC")
    val MAC: String? = null,

    @SerializedName("HwVersion")
    val HwVersion: Int? = null,

    @SerializedName("SwVersion")
    val SwVersion: Int? = null,

    @SerializedName("MechVersion")
    val MechVersion: Int? = null,

    @SerializedName("ClockInstalled")
    val ClockInstalled: Boolean? = null,

    @SerializedName("ClockInstalledDateUtc")
    val ClockInstalledDateUtc: String? = null,

    @SerializedName("Direction")
    val Direction: String? = null,

    @SerializedName("DoorThickness")
    val DoorThickness: String? = null,

    @SerializedName("DoorType")
    val DoorType: String? = null,

    @SerializedName("Handed")
    val Handed: String? = null,

    @SerializedName("LockingObject")
    val LockingObject: String? = null,

    @SerializedName("LockSettings")
    val LockSettings: String? = null,

    @SerializedName("ManufacturingInfo")
    val ManufacturingInfo: String? = null,

    @SerializedName("Mounting")
    val Mounting: String? = null,

    @SerializedName("Ext")
    val Ext: Int? = null,

    @SerializedName("ExtDescription")
    val ExtDescription: String? = null,

    @SerializedName("LockState")
    val LockState: Int? = null,

    @SerializedName("DataVersion")
    val DataVersion: Int? = null,

    @SerializedName("NetworkModuleDevice_ID")
    val NetworkModuleDevice_ID: String? = null,

    @SerializedName("KeyChamber")
    val KeyChamber: String? = null,

    @SerializedName("LockFramework")
    val LockFramework: String? = null,

    @SerializedName("LockFrameworkDepth")
    val LockFrameworkDepth: String? = null,

    @SerializedName("OtherEquipment")
    val OtherEquipment: String? = null,

    @SerializedName("FloorPlan_ID")
    val FloorPlan_ID: String? = null,

    @SerializedName("FloorPlanPointX")
    val FloorPlanPointX: Double? = null,

    @SerializedName("FloorPlanPointY")
    val FloorPlanPointY: Double? = null,

    @SerializedName("DefaultProgramStationFProgKey_ID")
    val DefaultProgramStationFProgKey_ID: String? = null
)
