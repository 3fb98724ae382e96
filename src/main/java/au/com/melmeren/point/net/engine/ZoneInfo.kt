/*
 * Holds a zone's fences, beacons, enabled flag and optional custom data, and writes and restores
 * them through a Parcel. Fences and beacons are added only by id-checked internal methods, and the
 * getters return the same sets typed as read-only Set, so callers see later additions. equals and
 * hashCode use only zoneId, ignoring case, so zones with ids "Z1" and "z1" are equal whatever
 * their names or fences. writeToParcel and createFromParcel must keep exactly the same field
 * order.
 */
package au.com.melmeren.point.net.engine

import android.os.Parcel
import android.os.Parcelable

class ZoneInfo(
    val zoneId: String?,
    val zoneName: String?,
    val isCheckOut: Boolean?,
    private val fences: HashSet<FenceInfo> = HashSet(),
    private val beacons: HashSet<BeaconInfo> = HashSet(),
    private var enabled: Boolean = true,
    customData: Map<String, String>? = null,
    @Deprecated("No longer used")
    val description: String? = null
) : Parcelable {

    var customData: Map<String, String>? = customData
        private set

    fun getFences(): Set<FenceInfo> = fences

    fun getBeacons(): Set<BeaconInfo> = beacons

    internal fun setCustomData(customData: Map<String, String>) {
        this.customData = customData
    }

    internal fun addBeacon(beacon: BeaconInfo) {
        // Skip a beacon whose id is already present.
        if (beacons.none { addedBeacon -> addedBeacon.id == beacon.id }) {
            beacons.add(beacon)
        }
    }

    internal fun addFence(fence: FenceInfo) {
        // Skip a fence whose id is already present.
        if (fences.none { addedFence -> addedFence.id == fence.id }) {
            fences.add(fence)
        }
    }

    internal fun disableZone() {
        enabled = false
    }

    internal fun enableZone() {
        enabled = true
    }

    override fun equals(other: Any?): Boolean {
        // A null or non-ZoneInfo argument gives false, and two null zoneIds compare equal because
        // String?.equals returns true when both sides are null.
        val zoneObj = other as? ZoneInfo? ?: return false
        return zoneId.equals(zoneObj.zoneId, true)
    }

    /**
     * Each char is uppercased and then lowercased to match the case-insensitive equals. For "Ab"
     * this gives 31*97+98 = 3105, the same as for "aB", and a null id hashes to 0.
     */
    override fun hashCode(): Int =
        zoneId?.fold(0) { h, c -> 31 * h + c.uppercaseChar().lowercaseChar().code } ?: 0

    fun isZoneEnabled(): Boolean = enabled

    override fun toString(): String {
        return "ZoneInfo{zoneId='$zoneId', zoneName='$zoneName', description='$description'," +
                " customData='$customData', fences=$fences, enabled=$enabled, checkout=$isCheckOut," +
                " beacons=$beacons}"
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            writeString(zoneId)
            writeString(zoneName)
            // A nullable Boolean is written as a presence int (1 or 0), followed by its value as 1
            // or 0 only when it is present.
            isCheckOut?.let {
                parcel.writeInt(1)
                parcel.writeInt(if (it) 1 else 0)
            } ?: parcel.writeInt(0)
            // Each set is written as a count followed by that many elements, which
            // createFromParcel reads back with repeat.
            writeInt(fences.size)
            for (fence in fences) {
                fence.writeToParcel(this, 0)
            }
            writeInt(beacons.size)
            for (beacon in beacons) {
                beacon.writeToParcel(this, 0)
            }
            writeInt(if (this@ZoneInfo.enabled) 1 else 0)
            // customData uses the same presence int, followed by the entry count and the key and
            // value strings in pairs.
            customData?.let {
                parcel.writeInt(1)
                parcel.writeInt(it.size)
                for ((key, value) in it) {
                    parcel.writeString(key)
                    parcel.writeString(value)
                }
            } ?: parcel.writeInt(0)
            writeString(description)
        }
    }

    companion object CREATOR : Parcelable.Creator<ZoneInfo> {
        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(parcel: Parcel): ZoneInfo =
            parcel.run {
                ZoneInfo(
                    readString(),
                    readString(),
                    (if (0 != readInt()) (0 != readInt()) else null),
                    readInt().let { fenceCount ->
                        HashSet<FenceInfo>(fenceCount).apply {
                            repeat(fenceCount) {
                                add(
                                    FenceInfo.CREATOR.createFromParcel(parcel)
                                )
                            }
                        }
                    },
                    readInt().let { beaconCount ->
                        HashSet<BeaconInfo>(beaconCount).apply {
                            repeat(beaconCount) {
                                add(BeaconInfo.CREATOR.createFromParcel(parcel))
                            }
                        }
                    },
                    (0 != readInt()),
                    (if (0 != readInt()) {
                        val size = readInt()
                        LinkedHashMap<String?, String?>(size).apply {
                            repeat(size) {
                                put(readString(), readString())
                            }
                        }
                    } else {
                        null
                    }) as Map<String, String>?,
                    readString()
                )
            }

        override fun newArray(size: Int): Array<ZoneInfo?> = arrayOfNulls(size)
    }
}
