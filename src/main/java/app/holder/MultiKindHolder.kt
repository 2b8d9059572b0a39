/*
 * Gives one object two untyped slots, primary and secondary, plus a fixed integer kind, and lets
 * each constructor decide what goes in the slots. Each method casts the slots to the types it
 * expects, so a method works only on an instance built by a matching constructor; on any other
 * instance it fails with a ClassCastException. Some instances fill Glide encoder and
 * fetch-callback roles, some hold a TLS responder-ID list with extensions (parseCertificateChain
 * builds it and writeCertificates writes it back in the same layout), and some hold a hex decoding
 * table, RecyclerView info records keyed by view holder, a disk write-lock map, or gradient
 * colors. ensureCapacity, insertGap and removeGap share an IntArray in primary and a PositionRef
 * list in secondary. ensureCapacity may replace that array, so callers must read primary again
 * after calling it. toString picks its format from kind.
 */
package app.holder

import android.animation.Animator
import android.app.DownloadManager
import android.content.Context
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.collection.ArrayMap
import androidx.collection.SimpleArrayMap
import androidx.core.graphics.Insets
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ItemAnimator.ItemHolderInfo

import collection.LongSparseList
import collection.SparseList

import com.rennenix.zee.store.R
import com.rennenix.zee.store.activity.MainActivity
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status

import com.bumptech.glide.load.EncodeStrategy
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.ResourceEncoder
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.resource.bitmap.BitmapEncoder
import com.bumptech.glide.load.resource.bitmap.BitmapResource
import com.bumptech.glide.util.MultiClassKey
import com.bumptech.glide.util.Preconditions

import crypto.CipherProvider

import download.UpdateDownloadReceiver

import emoji.EditTextWatcher
import emoji.WatcherEditableFactory

import extras.DefaultExtras
import extras.ExtrasHolder
import extras.ExtrasKey

import imaging.ImageResizer

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.PrintWriter
import java.security.GeneralSecurityException
import java.security.PublicKey
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Vector
import java.util.WeakHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

import kotlin.math.max
import kotlin.math.min

import listeners.StatusListener

import loaders.LoaderViewModel
import loaders.ModelStore

import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.ASN1Primitive
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.ASN1TaggedObject
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.ocsp.ResponderID
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extensions
import org.bouncycastle.tls.AlertDescription
import org.bouncycastle.tls.TlsFatalAlert
import org.bouncycastle.tls.TlsUtils

import recycler.InfoRecord
import recycler.PositionRef

import source.SourceFetchGenerator

import support.DiskWriteLock
import support.DiskWriteLockPool

import tasks.AppSetIdExpiryTask

/**
 * Holds two values whose meaning depends on [kind].
 */
class MultiKindHolder : ResourceEncoder<BitmapDrawable>, DataFetcher.DataCallback<Any> {
    /**
     * Reports EncodeStrategy.NONE to Glide for every options value.
     */
    override fun getEncodeStrategy(options: Options): EncodeStrategy {
        return EncodeStrategy.NONE
    }

    companion object {
        @JvmField
        var sharedInstance: MultiKindHolder? = null

        /**
         * Names the private preferences file, and the key under which storeLastUsedTime writes a
         * millisecond timestamp.
         */
        private const val APP_SET_ID_SHARED_PREFS_FILENAME = "app_set_id_storage"
        private const val APP_SET_ID_SHARED_PREFS_KEY_LAST_USED_TIME = "app_set_id_last_used_time"

        @JvmStatic
        fun getAppSetPreferences(context: Context): SharedPreferences {
            // MODE_PRIVATE limits the file to the calling app. Every call with the same context
            // returns the same named store.
            return context.getSharedPreferences(APP_SET_ID_SHARED_PREFS_FILENAME, Context.MODE_PRIVATE)
        }

        @JvmStatic
        @Throws(StorageFailureException::class)
        fun storeLastUsedTime(context: Context) {
            val appSetIdSharedPref = getAppSetPreferences(context)
            // commit() writes synchronously and returns whether the write reached storage. That
            // boolean decides between returning normally and throwing below.
            if (appSetIdSharedPref
                    .edit()
                    .putLong(
                        APP_SET_ID_SHARED_PREFS_KEY_LAST_USED_TIME,
                        System.currentTimeMillis()
                    )
                    .commit()
            ) {
                return
            }

            // Reached only when commit() returned false. The caller gets a StorageFailureException
            // rather than a silently unsaved timestamp.
            Log.e("AppSet", "Failed to store app set ID last used time for App " + context.packageName)
            throw StorageFailureException(
                "Failed to store the app set ID last used time."
            )
        }

        /**
         * Compares dot-separated numeric parts from left to right, and the first part that differs
         * decides the result. For example, "1.2.3" against "1.10" compares 1 with 1, then 2 with
         * 10, and returns true. A part that is not an integer makes toInt throw
         * NumberFormatException.
         */
        @JvmStatic
        fun isVersionBefore(localVersion: String, forcedVersion: String): Boolean {
            val localVersionParts =
                localVersion.split(".")
            val forcedVersionParts =
                forcedVersion.split(".")
            Log.d("LASLog", "Local parts: $localVersionParts")
            Log.d("LASLog", "Forced parts: $forcedVersionParts")
            // Only the parts both strings have are compared, so indexing never runs past the
            // shorter list.
            val lengthToCompare = min(localVersionParts.size, forcedVersionParts.size)
            for (i in 0 until lengthToCompare) {
                val local = localVersionParts[i].toInt()
                val forced = forcedVersionParts[i].toInt()
                if (local < forced) {
                    return true
                } else if (local > forced) {
                    return false
                }
            }
            // All shared parts are equal, so the shorter local version counts as earlier. "1.2"
            // against "1.2.0" gives true, "1.2.0" against "1.2" gives false, and equal strings
            // give false.
            return localVersionParts.size < forcedVersionParts.size
        }

        /**
         * Reads the layout that writeCertificates produces: a length-prefixed list of entries,
         * then length-prefixed extensions. An empty list gives an empty chain.
         */
        @Throws(IOException::class)
        @JvmStatic
        fun parseCertificateChain(input: ByteArrayInputStream): MultiKindHolder {
            // A Vector, because writeCertificates reads primary back as a Vector.
            val chain = Vector<ResponderID>()
            // readOpaque16 reads a two-byte big-endian length and then that many bytes, which
            // together form the whole entry list.
            val certEntries: ByteArray = TlsUtils.readOpaque16(input)
            if (certEntries.isNotEmpty()) {
                val bis = ByteArrayInputStream(certEntries)
                // Each pass consumes one length-prefixed entry from the inner stream, and the loop
                // ends when no bytes remain. A truncated entry makes readOpaque16 throw an
                // IOException.
                do {
                    // An entry must hold at least one byte.
                    val certEntry: ByteArray = TlsUtils.readOpaque16(bis, 1)

                    val responderId: ResponderID
                    // Parses the entry bytes as a single ASN.1 object before the branches below
                    // decide which ResponderID form it takes.
                    val obj: ASN1Primitive = TlsUtils.readASN1Object(certEntry)
                    // An untagged octet string is taken directly as the key-hash form.
                    if (obj is DEROctetString) {
                        responderId = ResponderID(obj)
                    } else if (obj is ASN1TaggedObject) {
                        val tagged: ASN1TaggedObject = obj
                        // Tag 1 holds an explicitly tagged X.500 name. Any other tag is read as an
                        // octet string. An untagged object is read as an X.500 name.
                        if (1 == tagged.tagNo) {
                            val nameSequence: ASN1Sequence = ASN1Sequence.getInstance(
                                tagged,
                                true
                            )
                            responderId = ResponderID(X500Name.getInstance(nameSequence))
                        } else {
                            val keyHash: ASN1OctetString = ASN1OctetString.getInstance(
                                tagged,
                                true
                            )
                            responderId = ResponderID(keyHash)
                        }
                    } else {
                        responderId = ResponderID(X500Name.getInstance(obj))
                    }
                    // Rejects an entry whose bytes differ from the DER encoding of the value just
                    // built, so any non-DER encoding fails here.
                    TlsUtils.requireDEREncoding(responderId, certEntry)
                    chain.addElement(responderId)
                } while (bis.available() > 0)
            }

            // The two-byte length is read first, and readFully then takes exactly that many bytes,
            // throwing if the stream ends early.
            val extensions: Extensions?
            val extensionsEncoding: ByteArray = TlsUtils.readFully(TlsUtils.readUint16(input), input)
            // A zero-length extensions field becomes null, which writeCertificates writes back as
            // length 0.
            if (extensionsEncoding.isNotEmpty()) {
                extensions = Extensions.getInstance(
                    TlsUtils.readASN1Object(extensionsEncoding)
                )
                // Applies the same DER check to the extensions block.
                TlsUtils.requireDEREncoding(extensions, extensionsEncoding)
            } else {
                extensions = null
            }
            // Kind 22 keeps the chain in primary and the extensions in secondary.
            return MultiKindHolder(chain, 22, extensions)
        }
    }

    /**
     * Set once by each constructor. It decides which toString branch runs and, by convention,
     * which slot casts are valid.
     */
    @JvmField
    val kind: Int
    @JvmField
    var primary: Any? = null
    @JvmField
    var secondary: Any? = null

    /**
     * The arguments are stored in reverse order: customAttr goes to primary and builtInAttr goes
     * to secondary.
     */
    constructor(builtInAttr: Any?, customAttr: Any?, kind: Int, isCustom: Boolean) {
        this.kind = kind
        primary = customAttr
        secondary = builtInAttr
    }

    /**
     * General form that stores all three values as given. parseCertificateChain calls it with kind
     * 22.
     */
    constructor(primary: Any?, kind: Int, secondary: Any?) {
        this.kind = kind
        this.primary = primary
        this.secondary = secondary
    }

    /**
     * Allocates fresh slot contents according to kind. Any kind not listed gets the lock map and
     * pool that releaseLock uses.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            16 -> {
                // Two synchronized maps with weak keys, the shape notifyStatusListeners copies. An
                // entry can disappear once nothing else references its key.
                primary = Collections.synchronizedMap(WeakHashMap<Any?, Any?>())
                secondary =
                    Collections.synchronizedMap(WeakHashMap<Any?, Any?>())
            }
            15 -> {
                // Record map and old-holder list used by putCallback, popAction, clearPreFlag and
                // removeKey.
                primary = SimpleArrayMap<Any?, Any?>()
                secondary = LongSparseList()
            }
            // Leaves both slots null.
            14 -> {
            }
            9 -> {
                // putDecodePath writes into this ArrayMap under its own monitor.
                primary = AtomicReference<Any?>()
                secondary = ArrayMap<Any?, Any?>()
            }
            5 -> {
                val codes: ByteArray =
                    byteArrayOf(
                        '0'.code
                            .toByte(),
                        '1'.code.toByte(),
                        '2'.code.toByte(),
                        '3'.code.toByte(),
                        '4'.code
                            .toByte(),
                        '5'.code.toByte(),
                        '6'.code.toByte(),
                        '7'.code.toByte(),
                        '8'.code
                            .toByte(),
                        '9'.code.toByte(),
                        'a'.code.toByte(),
                        'b'.code.toByte(),
                        'c'.code.toByte(),
                        'd'.code
                            .toByte(),
                        'e'.code.toByte(),
                        'f'.code.toByte()
                    )
                // Holds the digit characters in value order, so index 10 holds 'a'.
                primary = codes
                // Reverse table covering character codes 0 to 127, which decodeHex indexes by
                // character code.
                secondary = ByteArray(128)
                val decodings: ByteArray =
                    secondary as ByteArray
                // Every code starts at -1, so any character that is not a hex digit decodes to a
                // negative value.
                for (j in decodings.indices) {
                    decodings[j] = -1
                }
                // Maps each digit character to its index. For example, '7' maps to 7 and 'c' maps
                // to 12.
                for (i in 0..<codes.size) {
                    decodings[codes[i].toInt()] = i.toByte()
                }
                // Upper-case letters copy their lower-case entries, so 'C' also decodes to 12.
                decodings['A'.code] = decodings['a'.code]
                decodings['B'.code] = decodings['b'.code]
                decodings['C'.code] = decodings['c'.code]
                decodings['D'.code] = decodings['d'.code]
                decodings['E'.code] = decodings['e'.code]
                decodings['F'.code] = decodings['f'.code]
            }
            else -> {
                // Map from safe key to DiskWriteLock, plus the pool that releaseLock returns freed
                // locks to.
                primary = HashMap<Any?, Any?>()
                secondary =
                    DiskWriteLockPool()
            }
        }
    }

    /**
     * Kind 0. The context goes in primary and a single-thread executor goes in secondary.
     */
    constructor(context: Context) {
        kind = 0
        // The scheduler is kept only in this local variable, so nothing here can cancel the
        // repeating task.
        val service: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
        secondary = Executors.newSingleThreadExecutor()
        primary = context
        // Runs AppSetIdExpiryTask at once and then every 86400 seconds, which is once a day,
        // passing this holder to the task.
        service.scheduleAtFixedRate(AppSetIdExpiryTask(this), 0L, 86400L, TimeUnit.SECONDS)
    }

    /**
     * Kind 17. The target goes in secondary, and primary starts as an empty list of "name=value"
     * strings that appendKeyValue fills and toString prints.
     */
    constructor(target: Any?) {
        kind = 17
        secondary = target
        primary = ArrayList<String>()
    }

    constructor(key: String?, glideContext: com.bumptech.glide.GlideContext?, resizer: ImageResizer?) {
        // Kind 13, with the key in secondary and the Glide context in primary.
        kind = 13
        secondary = key
        primary = glideContext
    }

    /**
     * Kind 18. startUpdateDownload sets the LiveData to true, and getBaseVersionName reads the
     * activity.
     */
    constructor(activity: MainActivity) {
        kind = 18
        primary = activity
        secondary = MutableLiveData<Boolean>()
    }

    /**
     * Kind 10. Reuses the LoaderViewModel stored under the default provider key if one exists, and
     * otherwise creates one and stores it.
     */
    constructor(owner: LifecycleOwner, store: ModelStore) {
        kind = 10
        primary = owner
        val defaultCreationExtras: ExtrasHolder = DefaultExtras.INSTANCE
        // canonicalName is null for local and anonymous classes, so such a class cannot form a
        // key.
        val canonicalName = LoaderViewModel::class.java.canonicalName
            ?: throw IllegalArgumentException("Local and anonymous classes can not be ViewModels")
        val key = "androidx.lifecycle.ViewModelProvider.DefaultKey:" + canonicalName
        val modelClass = LoaderViewModel::class.java
        val models = store.models
        var model = models.get(key)
        // isInstance is false for a missing entry as well, so both a missing entry and a wrongly
        // typed entry lead to a new model.
        if (!modelClass.isInstance(model)) {
            // The creation extras are assembled, but the model is created directly.
            val extras = LinkedHashMap<Any?, Any?>()
            extras.putAll(defaultCreationExtras.map)
            extras.put(ExtrasKey.VIEW_MODEL_KEY, key)
            model = try {
                LoaderViewModel()
            } catch (e: AbstractMethodError) {
                LoaderViewModel()
            }
            // put returns any entry it displaced, and that entry is cleared so it does not stay
            // active.
            val previous = models.put(key, model)
            previous?.clear()
        }
        // secondary always ends up holding the model, which dumpLoaders reads.
        secondary = model as LoaderViewModel
    }

    /**
     * Kind 2. Copies both lists index by index into primitive arrays. offsets must be at least as
     * long as colors and must hold Float values, and colors must hold Int values; otherwise a cast
     * or index exception is thrown.
     */
    constructor(colors: ArrayList<*>, offsets: ArrayList<*>) {
        kind = 2
        val size = colors.size
        val colorValues = IntArray(size)
        primary = colorValues
        val offsetValues = FloatArray(size)
        secondary = offsetValues
        for (i in 0 until size) {
            colorValues[i] = colors[i] as Int
            offsetValues[i] = offsets[i] as Float
        }
    }

    /**
     * Two colors with offsets 0 and 1.
     */
    constructor(startColor: Int, endColor: Int) {
        kind = 2
        primary = intArrayOf(startColor, endColor)
        secondary = floatArrayOf(0.0f, 1.0f)
    }

    /**
     * Three colors, with the center color at offset 0.5.
     */
    constructor(startColor: Int, centerColor: Int, endColor: Int) {
        kind = 2
        primary = intArrayOf(startColor, centerColor, endColor)
        secondary = floatArrayOf(0.0f, 0.5f, 1.0f)
    }

    /**
     * Kind 1. Attaches a watcher to the EditText and installs a single WatcherEditableFactory that
     * every instance shares.
     */
    constructor(editText: EditText) {
        kind = 1
        primary = editText
        val watcher = EditTextWatcher(editText)
        secondary = watcher
        editText.addTextChangedListener(watcher)
        // Double-checked creation. The outer test skips the lock once the factory exists, and the
        // inner test stops two threads that both passed the outer test from each creating a
        // factory.
        if (WatcherEditableFactory.instance == null) {
            synchronized(WatcherEditableFactory.LOCK) {
                if (WatcherEditableFactory.instance == null) {
                    val factory = WatcherEditableFactory()
                    try {
                        // Passing false to Class.forName loads the class without running its
                        // static initializers. On failure, watcherClass stays unset and the
                        // factory is still installed.
                        WatcherEditableFactory.watcherClass = Class.forName(
                            "android.text.DynamicLayout\$ChangeWatcher", false,
                            WatcherEditableFactory::class.java.classLoader
                        )
                    } catch (ignored: Throwable) {
                        // The watcher class is optional.
                    }
                    WatcherEditableFactory.instance = factory
                }
            }
        }
        // Every Editable the field creates from now on comes from the shared factory.
        editText.setEditableFactory(WatcherEditableFactory.instance)
    }

    constructor(animation: Animation) {
        // Kind 11, holding an Animation, with secondary left null.
        kind = 11
        primary = animation
        secondary = null
    }

    constructor(animator: Animator) {
        // Kind 11 again, but holding an Animator in secondary, with primary left null.
        kind = 11
        primary = null
        secondary = animator
    }

    fun notifyStatusListeners(isSuccess: Boolean, availabilityStatus: Status) {
        val listenersCopy: HashMap<Any?, Any?> =
            synchronized(primary as Map<*, *>) { HashMap<Any?, Any?>(primary as Map<*, *>) }
        val moduleInstallListenersCopy: HashMap<Any?, Any?> =
            synchronized(secondary as Map<*, *>) { HashMap<Any?, Any?>(secondary as Map<*, *>) }

        for (listener in listenersCopy.entries) {
            // Each map value is a Boolean flag, and a listener is reached on success or when its
            // flag is true.
            if (isSuccess || listener.value as Boolean) {
                // No key of this map is of a usable listener type, so notifying one always fails.
                listener.key!!.javaClass
                throw ClassCastException()
            }
        }

        for (listener in moduleInstallListenersCopy.entries) {
            // Each StatusListener receives an ApiException that wraps the given status.
            if (isSuccess || listener.value as Boolean) {
                (listener.key as StatusListener).onStatus(ApiException(availabilityStatus))
            }
        }
    }

    fun appendKeyValue(value: Any?, name: String) {
        @Suppress("UNCHECKED_CAST")
        val entries = primary as ArrayList<String>
        // The stored entry is "name=value". Example: appendKeyValue(3, "count") adds "count=3",
        // and a null value gives "count=null".
        entries.add(name + "=" + value)
    }

    fun putCallback(holder: RecyclerView.ViewHolder, info: ItemHolderInfo?) {
        val records = primary as SimpleArrayMap<Any?, Any?>
        var record: InfoRecord? = records.getOrDefault(
            holder,
            null
        ) as InfoRecord?
        if (record == null) {
            // Records come from a pool, so a new one starts from whatever state the pool gives it.
            record = InfoRecord.obtain()
            records.put(holder, record)
        }
        // Replaces any post info stored earlier for the same holder.
        record.postInfo = info
        // Flag 8 marks post info as present, and popAction(holder, 8) later takes it back out.
        record.flags = record.flags or 8
    }

    /**
     * Decodes [len] hexadecimal characters of [input], starting at [off], into bytes.
     * Accepts upper and lower case characters.
     *
     * @throws IOException if [len] is odd or an invalid character is encountered.
     * @throws IndexOutOfBoundsException if [off] and/or [len] are negative or indicate data outside of [input].
     */
    @Throws(IOException::class)
    fun decodeHex(off: Int, len: Int, input: String): ByteArray {
        // This form avoids computing off + len, which could overflow. With an input of length 6,
        // off 2 and len 4 pass (2 > 2 is false), and off 3 throws.
        if (off < 0 || len < 0 || off > input.length - len) {
            throw IndexOutOfBoundsException(
                "invalid offset and/or length specified"
            )
        }
        // Tests the low bit of len to detect an odd count.
        if ((len and 0x01) != 0) {
            throw IOException(
                "a hexadecimal encoding must have an even number of characters"
            )
        }
        // Halves len, so six characters give three bytes.
        val out = ByteArray(len ushr 1)
        // two characters form the hex value.
        var i = off
        for (j in out.indices) {
            val decodings = secondary as ByteArray
            val high = decodings[input[i].code]
            // Shifts the high nibble left by 4 and ORs in the low nibble, so "7c" gives 112 or 12
            // = 124. A -1 from either character makes the result negative.
            val f = decodings[input[i + 1].code].toInt() or (high.toInt() shl 4)
            i += 2
            if (f < 0) {
                throw IOException(
                    "invalid characters encountered in Hex string"
                )
            }
            // Valid results run from 0 to 255, and toByte stores 255 as -1.
            out[j] = f.toByte()
        }
        return out
    }

    /**
     * Takes the bitmap out of the drawable, wraps it with the pool held in primary, and returns
     * whatever the BitmapEncoder in secondary reports.
     */
    override fun encode(toEncode: Resource<BitmapDrawable>, file: File, options: Options): Boolean {
        val drawable = toEncode.get()
        val bitmap = drawable.bitmap
        val bitmapResource = BitmapResource(
            bitmap,
            primary as BitmapPool
        )
        return (secondary as BitmapEncoder).encode(
            bitmapResource, file,
            options
        )
    }

    override fun onLoadFailed(e: Exception) {
        val generator = secondary as SourceFetchGenerator
        val loadData = primary as ModelLoader.LoadData<*>
        val current = generator.loadData
        // Acts only when the failed load is the exact object the generator is still running, so
        // callbacks from a replaced load are ignored.
        if (current != null && current === loadData) {
            val fetcher = loadData.fetcher
            // Failure is reported under the generator's original key.
            generator.callback.onFetchFailed(
                generator.originalKey, e,
                fetcher,
                fetcher.dataSource
            )
        }
    }

    override fun onDataReady(data: Any?) {
        val generator = secondary as SourceFetchGenerator
        val loadData = primary as ModelLoader.LoadData<*>
        val current = generator.loadData
        // Uses the same identity check as onLoadFailed.
        if (current != null && current === loadData) {
            val diskCacheStrategy = generator.helper.diskCacheStrategy
            // Non-null data that the strategy allows caching for this data source is stored on the
            // generator. reschedule then runs the generator again so the data can be written to
            // the cache.
            if (null != data && diskCacheStrategy.isDataCacheable(
                    loadData.fetcher.dataSource
                )
            ) {
                generator.dataToCache = data
                generator.callback.reschedule()
            } else {
                val fetcher = loadData.fetcher
                // Otherwise the data, including null, goes straight to the callback with both the
                // source key and the original key.
                generator.callback.onFetchReady(
                    loadData.sourceKey, data, fetcher,
                    fetcher.dataSource, generator.originalKey
                )
            }
        }
    }

    fun dumpLoaders(prefix: String, writer: PrintWriter) {
        val store: SparseList =
            (secondary as LoaderViewModel).loaders
        // The header is printed only when at least one loader is stored.
        if (store.size > 0) {
            writer.print(prefix)
            writer.println("Loaders:")
            if (store.size > 0) {
                // No stored loader can be dumped; reaching an entry always fails.
                if (store.values[0] != null) {
                    throw ClassCastException()
                }
                writer.print(prefix)
                writer.print("  #")
                writer.print(store.keys[0])
                writer.print(": ")
                throw NullPointerException()
            }
        }
    }

    @Throws(IOException::class)
    fun writeCertificates(
        outStream: ByteArrayOutputStream
    ) {
        // A null chain and an empty chain both produce a zero length, which parseCertificateChain
        // reads back as an empty chain.
        val chain = primary as Vector<*>?
        if (chain != null && !chain.isEmpty()) {
            val entries = ByteArrayOutputStream()
            // Each ResponderID is written as a two-byte length followed by its encoding, into a
            // buffer so the total length is known first.
            for (i in chain.indices) {
                val responderId: ResponderID =
                    chain.elementAt(i) as ResponderID
                TlsUtils.writeOpaque16(responderId.getEncoded(), entries)
            }
            // Throws if the combined entries exceed 65535 bytes, before any length reaches
            // outStream.
            TlsUtils.checkUint16(entries.size())
            TlsUtils.writeUint16(entries.size(), outStream)
            entries.writeTo(outStream)
        } else {
            TlsUtils.writeUint16(0, outStream)
        }

        // A null extensions value becomes length 0, which parseCertificateChain reads back as
        // null.
        val extensions = secondary as Extensions?
        if (extensions == null) {
            TlsUtils.writeUint16(0, outStream)
        } else {
            val encoding: ByteArray = extensions.getEncoded()
            // Uses the same 16-bit limit as the entry list.
            TlsUtils.checkUint16(encoding.size)
            TlsUtils.writeUint16(encoding.size, outStream)
            outStream.write(encoding)
        }
    }

    @Throws(TlsFatalAlert::class)
    fun encryptPreMasterSecret(length: Int, input: ByteArray): ByteArray {
        // Only the first length bytes of input are used, both for wrapping and for encryption.
        val publicKey: PublicKey = secondary as PublicKey
        val cipherProvider: CipherProvider =
            primary as CipherProvider
        val rsa: Cipher = try {
            // Failing to build the cipher is reported as an internal_error alert that keeps the
            // cause.
            cipherProvider.createCipher()
        } catch (e: GeneralSecurityException) {
            throw TlsFatalAlert(
                AlertDescription.internal_error, null, e
            )
        }
        val random = cipherProvider.random
        try {
            // Tries WRAP_MODE first, with the bytes presented as a secret key.
            rsa.init(
                Cipher.WRAP_MODE,
                publicKey,
                random
            )
            return rsa.wrap(
                SecretKeySpec(
                    input,
                    0,
                    length,
                    "TLS"
                )
            )
        } catch (wrapFailure: Exception) {
            // Wrapping is not supported, so encrypt instead.
            try {
                rsa.init(
                    Cipher.ENCRYPT_MODE,
                    publicKey,
                    random
                )
                // Encrypts the same bytes directly after re-initializing the same cipher.
                return rsa.doFinal(input, 0, length)
            } catch (ignored: Exception) {
                // If this also fails, the second exception is discarded and the alert keeps the
                // wrap failure as its cause.
                throw TlsFatalAlert(
                    AlertDescription.internal_error, null, wrapFailure
                )
            }
        }
    }

    /**
     * Makes index minIndex valid in the IntArray held in primary. Slots that have not been set
     * hold -1.
     */
    fun ensureCapacity(minIndex: Int) {
        val current = primary as IntArray?
        if (current == null) {
            // The first allocation has max(minIndex, 10) + 1 slots, so minIndex 3 gives 11 slots,
            // indexes 0 to 10.
            val created = IntArray(max(minIndex, 10) + 1)
            primary = created
            Arrays.fill(created, -1)
        } else if (minIndex >= current.size) {
            var newLength = current.size
            // Doubles until minIndex fits. With 11 slots and minIndex 30, the size goes to 22 and
            // then to 44.
            while (newLength <= minIndex) {
                newLength *= 2
            }
            val newArray = IntArray(newLength)
            primary = newArray
            System.arraycopy(
                current,
                0,
                newArray,
                0,
                current.size
            )
            // Only the new tail is set to -1, and the copied values keep their positions.
            Arrays.fill(
                newArray,
                current.size,
                newArray.size,
                -1
            )
        }
    }

    @Throws(PackageManager.NameNotFoundException::class)
    fun getBaseVersionName(): String {
        val context: Context = primary as MainActivity
        // Asks the package manager for this app's own package information.
        val pInfo: PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        Log.d("LASLog", "Local version: ${pInfo.versionName}")
        // Throws a NullPointerException if the package has no version name.
        val localVersion: String = pInfo.versionName!!
        val baseVersionParts = localVersion.split("-")

        // Returns the text after the last '-'. For example, "2.1-3.4.0" gives "3.4.0", and a name
        // without '-' comes back whole.
        return baseVersionParts.last()
    }

    fun startUpdateDownload(updateUrl: String) {
        (secondary as MutableLiveData<Boolean>).setValue(true)
        val context = primary as MainActivity

        val message = context.getString(R.string.manual_update_downloading)
        val toast = Toast.makeText(context, message, Toast.LENGTH_LONG)
        val similarToastView = toast.view
        val similarToastMessageId =
            similarToastView?.findViewById<View>(android.R.id.message) as TextView?
        val desiredToastTextSize = context.getResources().getDimension(R.dimen.text_size_14)
        if (similarToastMessageId != null) {
            // Dividing the pixel dimension by scaledDensity turns it into sp, the unit
            // setTextSize(float) expects. When the toast exposes no view, the text keeps its
            // default size.
            similarToastMessageId.setTextSize(
                desiredToastTextSize / context.getResources().getDisplayMetrics().scaledDensity
            )
        }
        toast.show()

        // Saves to update.apk in the app's external Downloads files directory, with the download
        // manager's notification hidden.
        val request = DownloadManager.Request(Uri.parse(updateUrl))
            .setTitle("Downloading Update")
            .setDescription("Please wait while the update is being downloaded.")
            .setDestinationInExternalFilesDir(
                context,
                Environment.DIRECTORY_DOWNLOADS,
                "update.apk"
            )
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)

        val downloadManager =
            context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val downloadId = downloadManager.enqueue(request)

        // The receiver is given the download manager, the enqueued id and this holder, and is
        // registered for download-complete broadcasts.
        val onComplete = UpdateDownloadReceiver(
            downloadManager,
            downloadId,
            this
        )
        context.registerReceiver(
            onComplete, IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE
            )
        )
    }

    fun insertGap(index: Int, count: Int) {
        val positions = primary as IntArray?
        if (positions == null || index >= positions.size) {
            return
        }

        // Make sure we can actually add `count` items.
        ensureCapacity(index + count)
        // Shift existing values up by `count`.
        val grown = primary as IntArray
        // Moves the tail up by count within the same array length, so the last count values fall
        // off. With 11 slots, index 2 and count 3, six values move from 2–7 to 5–10, and slots 2–4
        // are then set to -1.
        System.arraycopy(
            grown,
            index,
            grown,
            index + count,
            grown.size - index - count
        )
        Arrays.fill(primary as IntArray, index, index + count, -1)

        // Keep any index references in sync with the shift, iterate from end to start so that we
        // may remove the references if they no longer fit in the range.
        val references = secondary as ArrayList<*>?
        if (null != references) {
            for (i: Int in (references.size - 1)
                    downTo 0) {
                val ref: PositionRef =
                    (secondary as ArrayList<*>)[i] as PositionRef
                // References at or after the gap move up with their slots, and references before
                // it stay where they are.
                if (ref.position >= index) {
                    ref.position += count
                }
            }
        }
    }

    fun removeGap(first: Int, count: Int) {
        val positions = primary as IntArray?
        if (positions == null || first >= positions.size) {
            return
        }

        // Make sure we can actually remove the right number of items.
        ensureCapacity(first + count)
        // Shift existing values down by `count`.
        val src = first + count
        val grown = primary as IntArray
        // With 11 slots, first 2 and count 3, the six values at 5–10 move to 2–7, and slots 8–10
        // are then set to -1.
        System.arraycopy(
            grown,
            src,
            grown,
            first,
            grown.size - first - count
        )

        // Fill in the opened gap at the end of the array.
        val shifted = primary as IntArray
        Arrays.fill(
            shifted, shifted.size
                    - count, shifted.size, -1
        )

        // Keep any index references in sync with the shift, iterate from end to start so that we
        // may remove the references if they no longer fit in the range.
        val references = secondary as ArrayList<*>?
        if (null != references) {
            for (i: Int in (references.size - 1)
                    downTo 0) {
                val ref: PositionRef =
                    (secondary as ArrayList<*>)[i] as PositionRef
                // A reference inside the removed range [first, first + count) is dropped, and a
                // later one moves down, so with first 2 and count 3, position 4 is removed and 7
                // becomes 4. Walking backward means removeAt never shifts an entry that has not
                // been visited yet.
                if (ref.position >= first) {
                    if (ref.position < src) {
                        (secondary as ArrayList<*>).removeAt(i)
                    } else {
                        ref.position -= count
                    }
                }
            }
        }
    }

    override fun toString(): String {
        val sb: StringBuilder
        val components: ArrayList<*>
        val count: Int
        var i: Int
        when (kind) {
            17 -> {
                // Prints the target's simple class name and then the entries, for example
                // "Target{a=1, b=2}".
                sb = StringBuilder(100)
                sb.append(secondary!!.javaClass.simpleName)
                sb.append('{')
                components = primary as ArrayList<*>
                count = components.size
                i = 0
                while (i < count) {
                    sb.append(components.get(i) as String)
                    if (i < (count - 1)) {
                        sb.append(", ")
                    }
                    i++
                }
                sb.append('}')
                return sb.toString()
            }

            10 -> {
                sb = StringBuilder(128)
                sb.append("LoaderManager{")
                sb.append(Integer.toHexString(System.identityHashCode(this)))
                sb.append(" in ")
                val obj: Any = primary!!
                var className: String = obj.javaClass.simpleName
                // Anonymous classes have an empty simple name, so the code falls back to the text
                // after the last dot of the full name. For example, "p.Outer$1" becomes "Outer$1".
                if (className.isEmpty()) {
                    className = obj.javaClass.name
                    val end: Int = className.lastIndexOf('.')
                    if (end > 0) {
                        className = className.substring(end + 1)
                    }
                }
                sb.append(className)
                sb.append('{')
                sb.append(Integer.toHexString(System.identityHashCode(obj)))
                sb.append("}}")
                return sb.toString()
            }

            // Formats two Insets values as lower and upper bounds.
            8 -> return ("Bounds{lower="
                    + (primary as Insets) + " upper=" + (secondary as Insets) + "}")

            else -> return super.toString()
        }
    }

    /**
     * Clears the given flag bit and returns preInfo for flag 4 or postInfo for flag 8. It returns
     * null when the holder is absent or the bit is not set. Any other flag throws, but only after
     * its bit was found set and cleared.
     */
    fun popAction(holder: RecyclerView.ViewHolder, flag: Int): ItemHolderInfo? {
        val records = primary as SimpleArrayMap<Any?, Any?>
        val index: Int = records.indexOfKey(holder)
        if (index < 0) {
            return null
        }
        val record: InfoRecord? = records.valueAt(index) as InfoRecord?
        if (record != null && (record.flags and flag) != 0) {
            record.flags = record.flags and flag.inv()
            val ret: ItemHolderInfo?
            if (flag == 4) {
                ret = record.preInfo
            } else if (flag == 8) {
                ret = record.postInfo
            } else {
                throw IllegalArgumentException("Must provide flag PRE or POST")
            }
            /**
             * Mask 12 covers both flag 4 and flag 8. A record with flags 12 keeps living after 8
             * is popped, and is reset and returned to the pool once 4 is popped too.
             */
            if ((record.flags and 12) == 0) {
                records.removeAt(index)
                record.flags = 0
                record.preInfo = null
                record.postInfo = null
                InfoRecord.POOL.release(record)
            }
            return ret
        }
        return null
    }

    fun putDecodePath(
        firstLayerMapKey: Class<*>?,
        secondLayerMapKey: Class<*>?,
        valueRegistrationLoadDataTypes: Class<*>?,
        decodePaths: MutableList<*>?
    ) {
        // ArrayMap is not synchronized, so writes take its monitor. The first two classes must be
        // non-null, and a later call with an equal key replaces the stored paths.
        synchronized(secondary as ArrayMap<Any?, Any?>
        ) {
            (secondary as ArrayMap<Any?, Any?>
                    ).put(
                MultiClassKey(
                    firstLayerMapKey!!,
                    secondLayerMapKey!!,
                    valueRegistrationLoadDataTypes
                ), decodePaths
            )
        }
    }

    fun releaseLock(safeKey: String) {
        // The count and the map change together under this holder's monitor. The actual unlock
        // runs after the monitor is released.
        val innerLock: DiskWriteLock = synchronized(this) {
            @Suppress("UNCHECKED_CAST")
            val locks = primary as HashMap<String, Any?>
            val found = locks.get(safeKey)
            // An unknown key throws from checkNotNull before any count changes.
            Preconditions.checkNotNull(found, "Argument must not be null")
            val lock = found as DiskWriteLock
            val interestedThreads: Int = lock.interestedThreads
            if (interestedThreads < 1) {
                throw java.lang.IllegalStateException(
                    "Cannot release a lock that is not held, safeKey: "
                            + safeKey
                            + ", interestedThreads: "
                            + lock.interestedThreads
                )
            }
            lock.interestedThreads = interestedThreads - 1
            // At zero, the entry leaves the map and the lock object goes back to the pool for
            // reuse.
            if (lock.interestedThreads == 0) {
                val removed: DiskWriteLock = locks.remove(safeKey) as DiskWriteLock
                if (!removed.equals(lock)) {
                    throw java.lang.IllegalStateException(
                        "Removed the wrong lock, expected to remove: "
                                + lock
                                + ", but actually removed: "
                                + removed
                                + ", safeKey: "
                                + safeKey
                    )
                }
                val lockPool = secondary as DiskWriteLockPool
                lockPool.offer(removed)
            }
            lock
        }
        innerLock.lock.unlock()
    }

    fun clearPreFlag(holder: RecyclerView.ViewHolder) {
        val record: InfoRecord? = (primary as SimpleArrayMap<Any?, Any?>).getOrDefault(
            holder,
            null
        ) as InfoRecord?
        if (record == null) {
            return
        }
        // Clears only bit 1. The record stays in the map even if its flags end up 0.
        record.flags = record.flags and 1.inv()
    }

    fun removeKey(holder: RecyclerView.ViewHolder) {
        val oldHolders: LongSparseList =
            secondary as LongSparseList

        // Scans from the end and compares by identity, stopping at the first match.
        for (i in oldHolders.size() - 1 downTo 0) {
            if (holder === oldHolders.valueAt(i)) {
                val values = oldHolders.values
                if (values[i] !== LongSparseList.DELETED) {
                    // Marks the slot DELETED and sets garbage, so the list is compacted later
                    // rather than now.
                    values[i] = LongSparseList.DELETED
                    oldHolders.garbage = true
                }
                break
            }
        }

        // The holder's record, if any, is reset and returned to the pool.
        val record: InfoRecord? = (primary as SimpleArrayMap<Any?, Any?>).remove(holder) as InfoRecord?
        if (record != null) {
            record.flags = 0
            record.preInfo = null
            record.postInfo = null
            InfoRecord.POOL.release(record)
        }
    }
}
