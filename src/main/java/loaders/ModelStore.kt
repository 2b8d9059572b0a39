// Lifecycle's ViewModel, cleared when it is replaced, and ViewModelStore, which keeps the models by key.
package loaders

abstract class ClearableModel {
    abstract fun clear()
}

class ModelStore {
    @JvmField val models = HashMap<String, ClearableModel>()
}
