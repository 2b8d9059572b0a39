// Glide's ModelLoader.LoadData, whose fetcher's getDataSource() is shrunk to c().
package fetch

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Key

class LoadRequest(@JvmField val sourceKey: Key, @JvmField val fetcher: Fetcher) {
    /** The part of glide's DataFetcher the callbacks read: c() is the source the data comes from. */
    interface Fetcher {
        fun c(): DataSource
    }
}
