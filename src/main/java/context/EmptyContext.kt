/*
 * The empty end of a context chain: it holds nothing, fold returns the initial value unchanged,
 * and plus returns the other context as it is, so adding to it never builds a node.
 * CombinedContext and ContextFolder compare against it by identity, alongside
 * EmptyCoroutineContext.
 */
package context

import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element
import kotlin.coroutines.CoroutineContext.Key

object EmptyContext: CoroutineContext, Serializable {
    override fun <R> fold(initial: R, operation: (R, Element) -> R): R = initial

    override operator fun<E : Element> get(key: Key<E>): E?  = null

    override fun minusKey(key: Key<*>): CoroutineContext = this

    override operator fun plus(context: CoroutineContext): CoroutineContext = context

    override fun hashCode(): Int = 0

    override fun toString(): String = "EmptyCoroutineContext"
}
