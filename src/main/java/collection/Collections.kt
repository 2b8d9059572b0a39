// The sparse arrays whose fields the holder code reads.
package collection

/**
 * LongSparseArray with its fields open: a removed value is marked DELETED and [garbage] set, and the
 * arrays are compacted on the next read.
 */
class LongSparseList {
    @JvmField var keys = LongArray(10)
    @JvmField var values = arrayOfNulls<Any?>(10)
    @JvmField var size = 0
    @JvmField var garbage = false

    fun size(): Int {
        if (garbage) gc()
        return size
    }

    fun valueAt(index: Int): Any? {
        if (garbage) gc()
        return values[index]
    }

    private fun gc() {
        var kept = 0
        for (i in 0 until size) {
            val value = values[i]
            if (value !== DELETED) {
                keys[kept] = keys[i]
                values[kept] = value
                kept++
            }
        }
        values.fill(null, kept, size)
        garbage = false
        size = kept
    }

    companion object {
        @JvmField val DELETED = Any()
    }
}

/** SparseArrayCompat's fields: the first [size] entries of [keys] and [values] are in use. */
class SparseList {
    @JvmField var keys = IntArray(10)
    @JvmField var values = arrayOfNulls<Any?>(10)
    @JvmField var size = 0
}
