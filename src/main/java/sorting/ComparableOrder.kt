package sorting

/**
 * Comparator for comparable values: order 0 sorts naturally, any other order sorts in reverse.
 */
class ComparableOrder(val order: Int) : Comparator<Comparable<Any>> {

    companion object {
        @JvmField
        val NATURAL = ComparableOrder(0)

        @JvmField
        val REVERSED = ComparableOrder(1)

        /** Day keys ("yyyy-MM-dd") newest first, as the attention list's timeline shows its days. */
        @JvmField
        @Suppress("UNCHECKED_CAST")
        val DATE_KEY_ORDER = REVERSED as Comparator<String>
    }

    override fun compare(a: Comparable<Any>, b: Comparable<Any>): Int {
        return when (order) {
            // Only order 0 compares a to b; every other value, negative included, swaps the
            // operands.
            0 -> a.compareTo(b)
            else -> b.compareTo(a)
        }
    }

    /**
     * Returns the shared opposite instance rather than a wrapper, so reversing twice yields the
     * natural order again.
     */
    override fun reversed(): Comparator<Comparable<Any>> {
        return when (order) {
            0 -> REVERSED
            else -> NATURAL
        }
    }
}
