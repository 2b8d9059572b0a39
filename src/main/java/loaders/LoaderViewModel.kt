// LoaderManagerImpl's LoaderViewModel: the loaders of one owner, kept across configuration changes.
package loaders

import collection.SparseList

class LoaderViewModel : ClearableModel() {
    @JvmField val loaders = SparseList()

    // Clearing the model drops its loaders.
    override fun clear() {
        loaders.values.fill(null, 0, loaders.size)
        loaders.size = 0
    }
}
