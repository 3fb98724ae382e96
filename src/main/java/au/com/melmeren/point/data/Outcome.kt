/*
 * Sealed result type: Ready and Idle are singletons, while Failure carries a string code.
 */
package au.com.melmeren.point.data

sealed class Outcome {
    object Ready : Outcome()
    object Idle : Outcome()

    class Failure(val code: String) : Outcome() {
        override fun toString(): String {
            return "Error(code=$code)"
        }

        /**
         * Failures compare equal by code alone, and hashCode matches that.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Failure) return false
            if (code != other.code) return false
            return true
        }

        override fun hashCode(): Int {
            return code.hashCode()
        }
    }

}
