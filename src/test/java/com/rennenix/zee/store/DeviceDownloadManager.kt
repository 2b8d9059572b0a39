package com.rennenix.zee.store

import android.app.DownloadManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager

/** The host's DownloadManager as a device reports a new download: its total size is -1 until known. */
@Implements(DownloadManager::class)
class DeviceDownloadManager : ShadowDownloadManager() {
    @Implementation
    override fun enqueue(request: DownloadManager.Request): Long {
        Shadow.extract<ShadowRequest>(request).totalSize = -1
        return super.enqueue(request)
    }
}
