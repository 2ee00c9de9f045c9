/*
 * Fixed-capacity LIFO pool: release pushes onto items, acquire pops the most recently released
 * object, and size counts the filled slots starting at index 0.
 */
package app.pool

class ObjectPool {
    var size: Int
    var items: Array<Any?>

    constructor() {
        this.size = 0
        this.items = arrayOfNulls(256)
    }

    constructor(maxSize: Int) {
        this.size = 0
        if (maxSize > 0) {
            items = arrayOfNulls(maxSize)
            return
        }
        throw IllegalArgumentException("The max pool size must be > 0")
    }

    /**
     * Returns null on an empty pool; nulling the slot drops the pool's own reference to the object
     * it hands out.
     */
    fun acquire(): Any? {
        if (this.size > 0) {
            this.size--
            val o = this.items[this.size]
            this.items[this.size] = null
            return o
        }
        return null
    }

    /**
     * When the pool is full, the instance is silently dropped.
     */
    fun release(instance: Any) {
        if (this.size < this.items.size) {
            this.items[this.size] = instance
            this.size++
        }
    }

    /**
     * Linear identity scan of the filled slots; throws if this exact instance is already pooled,
     * and returns false instead of storing when full.
     */
    fun releaseUnique(instance: Any): Boolean {
        for (i in 0..<this.size) {
            if (this.items[i] === instance) {
                throw IllegalStateException("Already in the pool!")
            }
        }
        if (this.size < this.items.size) {
            this.items[this.size] = instance
            this.size++
            return true
        }
        return false
    }
}
