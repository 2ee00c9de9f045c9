/*
 * Immutable timed word: a text plus start and end times in milliseconds, compared by value, so two
 * instances with equal text, start and end are equal and hash alike.
 */
package selretra.data

class ResultWord(
    @JvmField
    val startTimeMs: Long,
    @JvmField
    val endTimeMs: Long,
    @JvmField
    val text: String
) {
    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true
        if (other !is ResultWord)
            return false
        if (this.text != other.text) return false
        if (this.startTimeMs != other.startTimeMs) return false
        if (this.endTimeMs != other.endTimeMs) return false
        return true
    }

    override fun hashCode(): Int {
        var result = text.hashCode()
        result = 31 * result + startTimeMs.hashCode()
        result = 31 * result + endTimeMs.hashCode()
        return result
    }

    override fun toString(): String {
        // The printed label reads SelreTraWord rather than the class name, so log searches must
        // use that prefix.
        return "SelreTraWord(text=$text, startTimeMs=$startTimeMs, endTimeMs=$endTimeMs)"
    }
}
