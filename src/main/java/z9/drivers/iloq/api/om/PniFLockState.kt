package z9.drivers.iloq.api.om

import com.google.gson.annotations.SerializedName

// iLoq API lock states, serialized by their number
enum class PniFLockState(val value: Int) {
  /**
   * Gson reads and writes the annotation, not value; keep both numbers equal.
   */
  @SerializedName("0")
  PLANNING(0),

  @SerializedName("1")
  INSTALLED(1),

  @SerializedName("2")
  NOT_IN_USE(2),

  @SerializedName("3")
  HIDDEN(3);
}
