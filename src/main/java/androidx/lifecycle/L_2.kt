// Lifecycle's ViewModel (a() is clear()), CreationExtras key (b is VIEW_MODEL_KEY) and ViewModelStore (a is its map) under shrunk names.
package androidx.lifecycle

abstract class L_2 {
    abstract fun a()
}

class M_2 {
    companion object {
        @JvmField val b = M_2()
    }
}

class N_2 {
    @JvmField val a = HashMap<String, L_2>()
}
