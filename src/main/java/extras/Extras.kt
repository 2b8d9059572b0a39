// Lifecycle's CreationExtras, its empty instance and its VIEW_MODEL_KEY (not in lifecycle 2.3.1).
package extras

abstract class ExtrasHolder {
    @JvmField val map: MutableMap<Any?, Any?> = LinkedHashMap()
}

class DefaultExtras private constructor() : ExtrasHolder() {
    companion object {
        @JvmField val INSTANCE = DefaultExtras()
    }
}

class ExtrasKey {
    companion object {
        @JvmField val VIEW_MODEL_KEY = ExtrasKey()
    }
}
