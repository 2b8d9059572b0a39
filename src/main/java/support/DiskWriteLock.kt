// Glide's DiskCacheWriteLocker.WriteLock and WriteLockPool (package-private in glide).
package support

import java.util.ArrayDeque
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

/** A disk cache key's lock and how many threads want it. */
class DiskWriteLock {
    @JvmField val lock: Lock = ReentrantLock()
    @JvmField var interestedThreads = 0
}

/** Keeps up to 10 released locks for reuse. */
class DiskWriteLockPool {
    private val pool = ArrayDeque<DiskWriteLock>()

    fun offer(writeLock: DiskWriteLock) {
        synchronized(pool) {
            if (pool.size < 10) {
                pool.offer(writeLock)
            }
        }
    }
}
