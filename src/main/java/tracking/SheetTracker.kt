package tracking

/** Counts how many times in a row the nearby zones sheet settled half expanded. */
object SheetTracker {
    var halfExpansions = 0
        private set

    fun halfExpanded() {
        halfExpansions++
    }

    fun reset() {
        halfExpansions = 0
    }
}
