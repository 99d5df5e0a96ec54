/*
 * Codes 0–5; Gson maps a JSON 3, as a number or a string, to C5_NORMAL, whose value is 3.
 */
package z9.drivers.iloq.api.om

import com.google.gson.annotations.SerializedName

enum class EnuLockType(val value: Int) {
    @SerializedName("0")
    S10_NORMAL(0),

    @SerializedName("1")
    S10_ONLINE(1),

    @SerializedName("2")
    S50_NORMAL(2),

    @SerializedName("3")
    C5_NORMAL(3),

    @SerializedName("4")
    S5_ONLINE(4),

    @SerializedName("5")
    D5_NORMAL(5)
}
