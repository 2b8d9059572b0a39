// The record and position types the holder code's stores keep.
package recycler

import androidx.core.util.Pools
import androidx.recyclerview.widget.RecyclerView.ItemAnimator.ItemHolderInfo

/** A holder's animation record: [flags] tell which of the pre and post infos are set. Records are pooled. */
class InfoRecord {
    @JvmField var flags = 0
    @JvmField var preInfo: ItemHolderInfo? = null
    @JvmField var postInfo: ItemHolderInfo? = null

    companion object {
        @JvmField val POOL = Pools.SimplePool<InfoRecord>(20)

        fun obtain(): InfoRecord = POOL.acquire() ?: InfoRecord()
    }
}

/** A reference to an adapter position that moves when gaps open or close before it. */
class PositionRef {
    @JvmField var position = 0
}
