// Glide's DataFetcher.DataCallback under its shrunk name: e is onLoadFailed, f is onDataReady.
package com.bumptech.glide.load.data

interface d_2 {
    fun e(e: Exception)

    fun f(data: Any?)
}
