/*
 * Checks CompatHelper.combineContexts against this package's CombinedContext. An element whose key
 * is already present replaces the earlier one. The dispatcher is kept as the outer element, after
 * the others. Adding EmptyContext returns the same instance.
 */
package context

import app.util.CompatHelper
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.junit.Assert.*
import org.junit.Test

class ContextTest {
    @Test
    fun combiningReplacesSameKeysAndPutsTheInterceptorOutermost() {
        assertEquals(CoroutineName("b"), CompatHelper.combineContexts(CoroutineName("a"), CoroutineName("b")))
        val withDispatcher = CompatHelper.combineContexts(Dispatchers.Unconfined, CoroutineName("n")) as CombinedContext
        assertSame(Dispatchers.Unconfined, withDispatcher.element)
        assertEquals(CoroutineName("n"), withDispatcher.left)
        val job = Job()
        val three = CompatHelper.combineContexts(withDispatcher, job)
        // The other elements are listed first and the dispatcher last, because the dispatcher
        // stays outermost even when the Job is added after it.
        assertEquals("[CoroutineName(n), $job, Dispatchers.Unconfined]", three.toString())
        assertSame(withDispatcher, CompatHelper.combineContexts(withDispatcher, EmptyContext))
    }

    @Test
    fun minusKeyUnwrapsTheLastElement() {
        val job = Job()
        // Removing one key from a two-element context returns the remaining element itself, not a
        // new one-element wrapper.
        assertSame(job, CombinedContext(job, CoroutineName("n")).minusKey(CoroutineName))
    }
}
