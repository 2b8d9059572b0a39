// The state of glide's (package-private) SourceGenerator.
package source

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.request.BaseRequestOptions

/**
 * What a source fetch's data callback reads: the load in progress, the options that say whether its data
 * may be cached, and where results go.
 */
class SourceFetchGenerator(@JvmField val helper: BaseRequestOptions<*>, @JvmField val callback: Callback) {
    @JvmField var loadData: ModelLoader.LoadData<*>? = null
    @JvmField var originalKey: Key? = null
    @JvmField var dataToCache: Any? = null

    /** Glide's DataFetcherGenerator.FetcherReadyCallback. */
    interface Callback {
        fun reschedule()

        fun onFetchReady(sourceKey: Key, data: Any?, fetcher: DataFetcher<*>, dataSource: DataSource, attemptedKey: Key?)

        fun onFetchFailed(attemptedKey: Key?, e: Exception, fetcher: DataFetcher<*>, dataSource: DataSource)
    }
}
