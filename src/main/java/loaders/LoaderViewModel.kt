// LoaderManagerImpl's LoaderViewModel: the loaders of one owner, kept across configuration changes.
package loaders

import androidx.lifecycle.L_2
import collection.SparseList

class LoaderViewModel : L_2() {
    @JvmField val loaders = SparseList()

    // Clearing the model drops its loaders.
    override fun a() {
        loaders.values.fill(null, 0, loaders.size)
        loaders.size = 0
    }
}
