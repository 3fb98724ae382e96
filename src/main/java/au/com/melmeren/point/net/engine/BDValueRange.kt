package au.com.melmeren.point.net.engine

/**
 * A closed range of long values, from [min] to [max] with both ends included. The engines use it
 * to test whether a location's accuracy falls within a configured threshold.
 */
internal class BDValueRange private constructor(val min: Long, val max: Long) {

    /**
     * True when [value] lies between [min] and [max], both included.
     */
    fun contains(value: Long): Boolean = value in min..max

    override fun toString(): String = "BDValueRange[$min..$max]"

    companion object {
        @JvmStatic
        fun of(min: Long, max: Long): BDValueRange = BDValueRange(min, max)
    }
}
