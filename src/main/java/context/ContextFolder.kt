/*
 * Holds two shared two-argument functions for working with context chains: FOLD_TO_STRING builds
 * the comma-separated text used by CombinedContext.toString, and FOLD_COMBINE takes an accumulated
 * context and one element, in the shape of a plus step.
 */
package context

import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.jvm.internal.Lambda

// kind 0 joins elements into the toString text, any other kind merges two contexts
// so that a continuation interceptor always ends up as the outermost element.
class ContextFolder(
    num: Int,
    @JvmField val kind: Int
) : Lambda<Any?>(num), (Any?, Any?) -> Any? {

    override fun invoke(acc: Any?, element: Any?): Any? {
        when (kind) {
            0 -> {
                acc as String
                element as Element
                // Example: "" with element A gives "A", then "A" with B gives "A, B";
                // CombinedContext.toString wraps the result as "[A, B]".
                return if (acc.length == 0) element.toString() else acc + ", " + element
            }
            else -> {
                acc as CoroutineContext
                element as Element
                // Removing the same key first means the new element replaces an existing one
                // instead of appearing twice.
                val minusKey = acc.minusKey(element.key)
                if (minusKey === EmptyContext || minusKey === EmptyCoroutineContext) return element
                val interceptor = minusKey[ContinuationInterceptor]
                return if (interceptor == null) {
                    CombinedContext(element, minusKey)
                } else {
                    val left = minusKey.minusKey(ContinuationInterceptor)
                    when {
                        left === EmptyContext || left === EmptyCoroutineContext -> CombinedContext(interceptor, element)
                        else -> CombinedContext(interceptor, CombinedContext(element, left))
                    }
                }
            }
        }
    }

    companion object {
        @JvmField
        val FOLD_COMBINE = ContextFolder(2, 1)

        @JvmField
        val FOLD_TO_STRING = ContextFolder(2, 0)
    }
}
