/*
 * Creates Handler objects whose messages are asynchronous, meaning Looper sync barriers do not
 * hold them back. On Android P and later it calls Handler.createAsync. On older versions it
 * reaches the hidden three-argument constructor by reflection, and falls back to an ordinary
 * synchronous Handler when that constructor is absent.
 */
package handlers

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.lang.reflect.Constructor
import kotlinx.coroutines.android.asCoroutineDispatcher

abstract class AsyncHandlers{
    companion object{
        @Volatile
        private var choreographer: Choreographer? = null

        /**
         * Builds a dispatcher on an asynchronous main-looper handler once per process. Any failure is
         * swallowed, so loading this class never throws.
         */
        init{
            runCatching{
                create(Looper.getMainLooper()).asCoroutineDispatcher()
            }.getOrNull()
        }

        @JvmStatic
        fun create(looper: Looper): Handler{
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                return Handler::class.java
                    .getDeclaredMethod("createAsync", Looper::class.java)
                    .invoke(null, looper) as Handler
            }
            val constructor: Constructor<Handler> = try{
                Handler::class.java.getDeclaredConstructor(
                    Looper::class.java,
                    Handler.Callback::class.java,
                    Boolean::class.javaPrimitiveType,
                )
            }catch(e: NoSuchMethodException){
                return Handler(looper)
            }
            // The true argument marks the handler as asynchronous, and the null callback leaves
            // message dispatch to the Handler's default handling.
            return constructor.newInstance(looper, null, true)
        }
    }
}
