package com.rennenix.zee.store

import android.content.ContentProvider
import android.content.pm.PackageManager
import android.os.Looper
import com.rennenix.zee.store.activity.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The host's part of a run: content providers, the main looper, the stub server's request log. */
object TestSupport {
    /** Robolectric does not create the manifest's content providers (Picasso.get() needs PicassoProvider). */
    fun installProviders() {
        val ctx = RuntimeEnvironment.getApplication()
        val info = ctx.packageManager.getPackageInfo(ctx.packageName, PackageManager.GET_PROVIDERS)
        for (p in info.providers.orEmpty()) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(p.name) as Class<ContentProvider>, p.authority)
        }
    }

    /** Runs the main looper, moving its clock, until [cond] holds. */
    fun waitFor(what: String, timeoutMs: Long = 15_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** The stub server's "METHOD host path status" lines. */
    fun requests(): List<String> = File(System.getProperty("stub.log")).let { if (it.exists()) it.readLines() else emptyList() }

    /** Starts MainActivity as the launcher does and waits until the catalog (or the request panel) is shown. */
    fun startMain(): MainActivity {
        installProviders()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("catalog") { activity.appListAdapter != null || activity.binding.requestForm.visibility == android.view.View.VISIBLE }
        return activity
    }
}
