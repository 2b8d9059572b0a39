// emoji2's EmojiTextWatcher and EmojiEditableFactory; the app has no EmojiCompat, so no emoji spans are ever added.
package emoji

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/** Watches [editText]; with no emoji processor configured the text is left as typed. */
class EditTextWatcher(@JvmField val editText: EditText) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {}
}

/**
 * The EditText's editable factory, installed once. [watcherClass] is the layout watcher that emoji
 * processing would hold back; without it the factory makes plain editables.
 */
class WatcherEditableFactory : Editable.Factory() {
    companion object {
        @JvmField val LOCK = Any()

        @Volatile
        @JvmField var instance: WatcherEditableFactory? = null

        @JvmField var watcherClass: Class<*>? = null
    }
}
