/*
 * Robolectric tests of MultiKindHolder. Each constructor shape puts a different helper into
 * primary and secondary, and the methods then act on that helper. The tests cover hex decoding,
 * version ordering, responder-ID chain round trips, pre-master secret encryption, gap arrays that
 * move PositionRefs, and animation records selected by flag bits. They also cover disk write lock
 * release, glide decode paths, data callbacks and bitmap encoding, status listeners, toString
 * building, the loader manager, app set ID expiry, and gradient, EditText and animation
 * constructors. Tests reach into primary and secondary by casting them to the types each
 * constructor is expected to create.
 */
package app.holder

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import androidx.collection.ArrayMap
import androidx.collection.SimpleArrayMap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import collection.LongSparseList
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.resource.SimpleResource
import com.bumptech.glide.load.resource.bitmap.BitmapEncoder
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.bumptech.glide.util.MultiClassKey
import com.google.android.gms.common.api.Status
import crypto.CipherProvider
import emoji.WatcherEditableFactory
import listeners.StatusListener
import loaders.ClearableModel
import loaders.LoaderViewModel
import loaders.ModelStore
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.ocsp.ResponderID
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.Extensions
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import recycler.InfoRecord
import recycler.PositionRef
import source.SourceFetchGenerator
import support.DiskWriteLock
import tasks.AppSetIdExpiryTask
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.util.Vector
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import javax.crypto.Cipher

@RunWith(RobolectricTestRunner::class)
class MultiKindHolderTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun decodeHexTakesBothCasesAndRefusesOddLengthsAndBadCharacters() {
        val hex = MultiKindHolder(5)
        // The second argument is a character count starting at the offset: 6 characters from index
        // 1 are "0aA3fF", giving 0x0a, 0xa3 (-0x5d) and 0xff (-1). Both letter cases are accepted.
        assertArrayEquals(byteArrayOf(0x0a, -0x5d, -1), hex.decodeHex(1, 6, "x0aA3fF"))
        // An odd count is refused, and a bad character is caught in either position of a pair.
        assertThrows(IOException::class.java) { hex.decodeHex(0, 3, "abc") }
        assertThrows(IOException::class.java) { hex.decodeHex(0, 2, "g0") }
        assertThrows(IOException::class.java) { hex.decodeHex(0, 2, "0G") }
        // Two characters from index 2 run past the end of a 3-character string.
        assertThrows(IndexOutOfBoundsException::class.java) { hex.decodeHex(2, 2, "abc") }
    }

    @Test
    fun versionsCompareNumericallyThenByLength() {
        // Components are compared as numbers, so 9 < 10 and 10 > 9 settle the first two cases.
        // When the shared parts are equal, the shorter version counts as earlier.
        assertTrue(MultiKindHolder.isVersionBefore("1.2.9", "1.2.10"))
        assertFalse(MultiKindHolder.isVersionBefore("1.10", "1.9.5"))
        assertTrue(MultiKindHolder.isVersionBefore("1.2", "1.2.0"))
        assertFalse(MultiKindHolder.isVersionBefore("1.2.0", "1.2"))
    }

    @Test
    fun certificatesRoundTrip() {
        // One responder is identified by name and one by an octet string, with a critical
        // basic-constraints extension. Writing then parsing must give back equal objects.
        val chain = Vector(listOf(ResponderID(X500Name("CN=store")), ResponderID(DEROctetString(byteArrayOf(1, 2)))))
        val extensions = Extensions(Extension(Extension.basicConstraints, true, BasicConstraints(true).encoded))
        val out = ByteArrayOutputStream()
        MultiKindHolder(chain, 22, extensions).writeCertificates(out)
        val back = MultiKindHolder.parseCertificateChain(ByteArrayInputStream(out.toByteArray()))
        assertEquals(chain, back.primary)
        assertEquals(extensions, back.secondary)
        // With no chain and no extensions the output is exactly four zero bytes, and it parses
        // back with no extensions.
        val empty = ByteArrayOutputStream().also { MultiKindHolder(null, 22, null).writeCertificates(it) }.toByteArray()
        assertArrayEquals(ByteArray(4), empty)
        assertNull(MultiKindHolder.parseCertificateChain(ByteArrayInputStream(empty)).secondary)
    }

    @Test
    fun preMasterSecretIsEncryptedForThePrivateKey() {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
        val secret = ByteArray(48) { it.toByte() }
        // Forty-nine bytes are passed with a length of 48, so only the first 48 are sealed. The
        // PKCS#1 RSA decryption below must return exactly those.
        val sealed = MultiKindHolder(CipherProvider(SecureRandom()), 0, keys.public).encryptPreMasterSecret(48, secret + 7)
        val rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, keys.private) }
        assertArrayEquals(secret, rsa.doFinal(sealed))
    }

    @Test
    fun gapsShiftValuesAndPositionRefs() {
        // References at positions 1, 2 and 7.
        val refs = arrayListOf(1, 2, 7).mapTo(ArrayList()) { p -> PositionRef().also { it.position = p } }
        val lookup = MultiKindHolder(null, 0, refs)
        lookup.ensureCapacity(3)
        val data = lookup.primary as IntArray
        for (i in 0..4) data[i] = i
        // Values from index 2 move right by 3 and the gap is filled with -1. References at or
        // after 2 move by 3 (2 becomes 5, 7 becomes 10), while 1 stays.
        lookup.insertGap(2, 3)
        assertArrayEquals(intArrayOf(0, 1, -1, -1, -1, 2, 3, 4, -1, -1, -1), lookup.primary as IntArray)
        assertEquals(listOf(1, 5, 10), refs.map { it.position })
        // This reference falls inside the range that removeGap(2, 3) takes out.
        refs.add(PositionRef().also { it.position = 3 })
        // Values shift back and the tail becomes -1. References past the range move back by 3 (5
        // becomes 2, 10 becomes 7), and the one at 3, inside the range, is removed from the list.
        lookup.removeGap(2, 3)
        assertArrayEquals(intArrayOf(0, 1, 2, 3, 4, -1, -1, -1, -1, -1, -1), lookup.primary as IntArray)
        assertEquals(listOf(1, 2, 7), refs.map { it.position })
        lookup.ensureCapacity(30)
        // Growing for 30 gives an array of 44 whose new slots are -1.
        assertEquals(44, (lookup.primary as IntArray).size)
        assertEquals(-1, (lookup.primary as IntArray)[43])
    }

    @Test
    fun recordFlagsDecideWhatIsPoppedAndReleased() {
        val store = MultiKindHolder(15)
        val records = store.primary as SimpleArrayMap<*, *>
        val holder = object : RecyclerView.ViewHolder(View(context)) {}
        val pre = RecyclerView.ItemAnimator.ItemHolderInfo()
        val post = RecyclerView.ItemAnimator.ItemHolderInfo()
        store.putCallback(holder, post)
        // No record has bit 4 set at this point, so nothing is popped.
        assertNull(store.popAction(holder, 4))
        val record = records[holder] as InfoRecord
        record.flags = record.flags or 5
        record.preInfo = pre
        // The flags after putCallback, with 5 added, become 12 here: clearPreFlag drops bit 1 and
        // keeps bits 4 and 8.
        store.clearPreFlag(holder)
        assertEquals(12, record.flags)
        assertSame(post, store.popAction(holder, 8))
        // Each pop clears its bit. Once no bits remain, the record leaves the map.
        assertSame(pre, store.popAction(holder, 4))
        assertTrue(records.isEmpty)
        store.putCallback(holder, post)
        // A mask of 9 covers two bits and is refused.
        assertThrows(IllegalArgumentException::class.java) { store.popAction(holder, 9) }
        val oldHolders = store.secondary as LongSparseList
        oldHolders.values[0] = holder
        oldHolders.size = 1
        // removeKey drops the holder both from the old-holder list and from the record map.
        store.removeKey(holder)
        assertEquals(0, oldHolders.size())
        assertTrue(records.isEmpty)
    }

    @Test
    fun releaseLockUnlocksAndDropsTheLastHold() {
        val locker = MultiKindHolder(0)
        @Suppress("UNCHECKED_CAST")
        val locks = locker.primary as HashMap<String, Any?>
        // The lock is held twice and has two interested threads, matching two releases.
        val lock = DiskWriteLock().also { it.interestedThreads = 2; it.lock.lock(); it.lock.lock() }
        locks["k"] = lock
        // The first release only lowers the count to 1. The second removes the key and unlocks,
        // leaving the reentrant lock free.
        locker.releaseLock("k")
        assertEquals(1, lock.interestedThreads)
        locker.releaseLock("k")
        assertFalse(locks.containsKey("k"))
        assertFalse((lock.lock as ReentrantLock).isLocked)
        // Releasing a key that is no longer in the map throws.
        assertThrows(NullPointerException::class.java) { locker.releaseLock("k") }
    }

    @Test
    fun glideCallsReachTheirTargets() {
        val paths = mutableListOf<Any>()
        val cache = MultiKindHolder(9)
        // The paths list is stored under a MultiClassKey of the two classes and a null third
        // class.
        cache.putDecodePath(String::class.java, Int::class.java, null, paths)
        assertSame(paths, (cache.secondary as ArrayMap<*, *>)[MultiClassKey(String::class.java, Int::class.java, null)])

        val events = ArrayList<String>()
        // DATA caching makes remote data cacheable, so ready non-null data is kept for caching and
        // not passed straight on.
        val generator = SourceFetchGenerator(RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA),
            object : SourceFetchGenerator.Callback {
                override fun reschedule() { events += "reschedule" }
                override fun onFetchReady(sourceKey: Key, data: Any?, fetcher: DataFetcher<*>, dataSource: DataSource, attemptedKey: Key?) { events += "ready $data" }
                override fun onFetchFailed(attemptedKey: Key?, e: Exception, fetcher: DataFetcher<*>, dataSource: DataSource) { events += "failed ${e.message}" }
            })
        val load = ModelLoader.LoadData(ObjectKey("k"), object : DataFetcher<Any> {
            override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in Any>) {}
            override fun cleanup() {}
            override fun cancel() {}
            override fun getDataClass() = Any::class.java
            override fun getDataSource() = DataSource.REMOTE
        })
        val callback = MultiKindHolder(load, 0, generator)
        // The generator has no load in progress yet, so this stale data is ignored and causes no
        // event.
        callback.onDataReady("stale")
        generator.loadData = load
        // Non-null data is kept in dataToCache and triggers a reschedule. Null data goes straight
        // to onFetchReady, and a failure goes to onFetchFailed.
        callback.onDataReady("x")
        callback.onDataReady(null)
        callback.onLoadFailed(IOException("boom"))
        assertEquals(listOf("reschedule", "ready null", "failed boom"), events)
        assertEquals("x", generator.dataToCache)

        val pool = BitmapPoolAdapter()
        val file = File(context.cacheDir, "b.png")
        val drawable = BitmapDrawable(context.resources, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        // The drawable's bitmap is written to the file through the bitmap encoder, so the call
        // succeeds and the file is not empty.
        assertTrue(MultiKindHolder(pool, 0, BitmapEncoder()).encode(SimpleResource(drawable), file, Options()))
        assertTrue(file.length() > 0)
    }

    @Test
    fun listenersNamesAndLoaderManager() {
        val hub = MultiKindHolder(16)
        val codes = ArrayList<Int>()
        @Suppress("UNCHECKED_CAST")
        (hub.secondary as MutableMap<Any?, Any?>)[StatusListener { codes += it.statusCode }] = false
        // The call with false delivers nothing, and the call with true gives the listener code 7.
        hub.notifyStatusListeners(false, Status(8))
        hub.notifyStatusListeners(true, Status(7))
        assertEquals(listOf(7), codes)

        val named = MultiKindHolder(StringBuilder())
        named.appendKeyValue(3, "count")
        named.appendKeyValue(null, "name")
        // Values are appended as name=value pairs after the wrapped object's simple class name.
        assertEquals("StringBuilder{count=3, name=null}", named.toString())

        // The owner's getLifecycle throws, so building the manager must not ask for the lifecycle.
        val owner = object : LifecycleOwner { override fun getLifecycle(): Lifecycle = throw UnsupportedOperationException() }
        val stale = object : ClearableModel() { var cleared = false; override fun clear() { cleared = true } }
        val store = ModelStore()
        // A model of another type sits under the key a LoaderViewModel is stored under.
        store.models["androidx.lifecycle.ViewModelProvider.DefaultKey:loaders.LoaderViewModel"] = stale
        val manager = MultiKindHolder(owner, store)
        // The stale model is cleared and replaced by a LoaderViewModel, and a second manager on
        // the same store gets that same instance.
        assertTrue(stale.cleared)
        assertTrue(manager.secondary is LoaderViewModel)
        assertSame(manager.secondary, MultiKindHolder(owner, store).secondary)
        // The expected text is the manager's hex hash, then "in", then the owner's class name with
        // its hex hash in braces.
        assertTrue(manager.toString(), manager.toString().matches(Regex("LoaderManager\\{\\p{XDigit}+ in MultiKindHolderTest\\$\\w+\\$\\w+\\$1\\{\\p{XDigit}+}}")))
    }

    @Test
    fun appSetIdExpiresAfterThirteenMonthsUnused() {
        val prefs = MultiKindHolder.getAppSetPreferences(context)
        // A fresh last-used time keeps the ID through the first run.
        MultiKindHolder.storeLastUsedTime(context)
        prefs.edit().putString("app_set_id", "id").commit()
        val expiry = AppSetIdExpiryTask(MultiKindHolder(context, 0, null))
        expiry.run()
        assertTrue(prefs.contains("app_set_id"))
        // A last use 430 days ago is past 13 months from any date, so the next run removes the ID.
        prefs.edit().putLong("app_set_id_last_used_time", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(430)).commit()
        expiry.run()
        assertFalse(prefs.contains("app_set_id"))
    }

    @Test
    fun gradientEditTextAndAnimationConstructors() {
        // Given colors and stops, the stops are kept as a FloatArray.
        val stops = MultiKindHolder(arrayListOf(1, 2), arrayListOf(0f, .3f))
        assertArrayEquals(floatArrayOf(0f, .3f), stops.secondary as FloatArray, 0f)
        // Three colors with no stops get evenly spaced stops: 0, 0.5 and 1.
        assertArrayEquals(floatArrayOf(0f, .5f, 1f), MultiKindHolder(1, 2, 3).secondary as FloatArray, 0f)
        val edit = EditText(context)
        // The constructor finds DynamicLayout's ChangeWatcher class, and text can still be set
        // afterwards.
        MultiKindHolder(edit)
        assertEquals("android.text.DynamicLayout\$ChangeWatcher", WatcherEditableFactory.watcherClass?.name)
        edit.setText("abc")
        assertEquals("abc", edit.text.toString())
        val animation = android.view.animation.AlphaAnimation(0f, 1f)
        assertSame(animation, MultiKindHolder(animation).primary)
    }
}
