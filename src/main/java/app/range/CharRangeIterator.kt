package app.range

import java.util.NoSuchElementException

// Steps from '\u0001' up to (or down to) the given last character.
class CharRangeIterator(last: Char, step: Int) : Iterator<Char> {
    @JvmField
    val last: Int
    @JvmField
    val step: Int
    @JvmField
    var hasNext: Boolean
    @JvmField
    var next: Int

    init {
        this.step = step
        this.last = last.code
        // The start is fixed at 1, so a positive step needs last at least 1 and a negative step
        // needs last at most 1; otherwise the iterator starts exhausted.
        this.hasNext = if (this.step > 0) 1 <= last.code else 1 >= last.code
        next = if (hasNext) 1 else last.code
    }

    override fun hasNext(): Boolean {
        return hasNext
    }

    override fun next(): Char {
        val value = next
        // Reaching last, or a value from which one more step would pass last, clears hasNext
        // instead of stepping, so a second call after the end throws rather than running past last.
        val overshoots = if (step > 0) value.toLong() + step > last else value.toLong() + step < last
        if (value == last || overshoots) {
            if (!hasNext) throw NoSuchElementException()
            hasNext = false
        } else {
            next += step
        }
        return value.toChar()
    }
}
