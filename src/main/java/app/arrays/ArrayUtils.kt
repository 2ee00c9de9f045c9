/*
 * Shared empty arrays and binary searches over the first size elements of an ascending IntArray or
 * LongArray; each returns the matching index, or the bitwise inverse of the insertion point when
 * the key is absent.
 */
package app.arrays

object ArrayUtils {
    val EMPTY_INTS: IntArray = IntArray(0)
    val EMPTY_OBJECTS: Array<Any> = arrayOf()

    fun binarySearchInts(size: Int, key: Int, array: IntArray): Int {
        var lo = 0
        var hi = size - 1
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            val midVal = array[mid]
            if (midVal < key) {
                lo = mid + 1
            } else if (midVal <= key) {
                return mid
            } else {
                hi = mid - 1
            }
        }
        // E.g. [1,3,5] with key 4: lo ends at 2, so the result is -3, and inv() of that gives the
        // insertion point 2 back.
        return lo.inv()
    }

    fun binarySearchLongs(array: LongArray, size: Int, key: Long): Int {
        var lo = 0
        var hi = size - 1
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            val midVal = array[mid]
            if (midVal < key) {
                lo = mid + 1
            } else if (midVal <= key) {
                return mid
            } else {
                hi = mid - 1
            }
        }
        return lo.inv()
    }
}
