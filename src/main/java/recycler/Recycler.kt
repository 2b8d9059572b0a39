// RecyclerView's ViewHolder under the name the holder code uses, and the record and position types its stores keep.
package recycler

import androidx.core.util.Pools
import compat.HolderInfo

typealias ItemHolder = androidx.recyclerview.widget.RecyclerView.ViewHolder

/** A holder's animation record: [flags] tell which of the pre and post infos are set. Records are pooled. */
class InfoRecord {
    @JvmField var flags = 0
    @JvmField var preInfo: HolderInfo? = null
    @JvmField var postInfo: HolderInfo? = null

    companion object {
        @JvmField val POOL = Pools.SimplePool<InfoRecord>(20)

        fun obtain(): InfoRecord = POOL.acquire() ?: InfoRecord()
    }
}

/** A reference to an adapter position that moves when gaps open or close before it. */
class PositionRef {
    @JvmField var position = 0
}
