// Lifecycle's CreationExtras and its empty instance (not in lifecycle 2.3.1).
package extras

abstract class ExtrasHolder {
    @JvmField val map: MutableMap<Any?, Any?> = LinkedHashMap()
}

class DefaultExtras private constructor() : ExtrasHolder() {
    companion object {
        @JvmField val INSTANCE = DefaultExtras()
    }
}
