/*
 * An immutable linked list of coroutine context elements: each node holds one element plus the
 * context to its left, with the newest element at the head. get walks leftward in a loop, and
 * minusKey rebuilds only the nodes above the removed element while reusing the untouched tail.
 * Equality compares element counts first and then checks that every element of one context is held
 * by the other. ContextFolder supplies the text for toString, and EmptyContext is treated as the
 * end of a chain.
 */
package context

import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element
import kotlin.coroutines.CoroutineContext.Key
import kotlin.coroutines.EmptyCoroutineContext

class CombinedContext(
    @JvmField val element: Element,
    @JvmField val left: CoroutineContext
) : CoroutineContext, Serializable {

    /**
     * The left side folds first, so operation sees elements from oldest to newest: for a head B
     * with A on its left, the result is operation(operation(initial, A), B).
     */
    override fun <R> fold(initial: R, operation: (R, Element) -> R): R = operation(left.fold(initial, operation), element)

    /**
     * The iterative walk keeps long chains from growing the call stack.
     */
    override operator fun <E : Element> get(key: Key<E>): E? {
        var cur: CombinedContext = this
        while (true) {
            val found = cur.element[key]
            if (found != null) return found
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                return next[key]
            }
        }
    }

    override fun minusKey(key: Key<*>): CoroutineContext {
        // A match on this node's element drops the node and returns the tail unchanged.
        if ((element[key]) != null) return left
        val newLeft = left.minusKey(key)
        return when {
            // When nothing was removed further left, the same node is returned and nothing is
            // allocated.
            newLeft === left -> this
            // If removal empties the left side, the lone element is returned instead of a node
            // with an empty tail.
            newLeft === EmptyContext || newLeft === EmptyCoroutineContext -> element
            else -> CombinedContext(element, newLeft)
        }
    }

    // Uses the interface's default combining logic.
    public override operator fun plus(context: CoroutineContext): CoroutineContext = super.plus(context)

    public override fun equals(other: Any?): Boolean = when {
        this === other -> true
        other is CombinedContext -> other.size() == size() && other.conjunction(this)
        else -> false
    }

    public override fun hashCode(): Int = (left.hashCode()) + (element.hashCode())

    override fun toString(): String = "[" + (fold<Any?>("", ContextFolder.FOLD_TO_STRING) as String) + "]"

    private fun size(): Int {
        // A node whose left is not a CombinedContext holds two elements. Each further node adds
        // one: for a node C1 whose left is C2, and C2's left is a plain element, the count is 3.
        var cur = (left as? CombinedContext) ?: return 2
        var size = 2
        while (true) {
            ++size
            val next = (cur.left as? CombinedContext) ?: break
            cur = next
        }
        return size
    }

    // True when every element of the given context is also held by this one.
    private fun conjunction(context: CombinedContext): Boolean {
        var cur: CombinedContext = context
        while (true) {
            if (!contextContainsAtomic(cur.element)) return false
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                // The chain ends in a plain element, which is checked the same way as the node
                // elements.
                return contextContainsAtomic(next as Element)
            }
        }
    }

    /**
     * Looks up the element's own key here and requires the stored element to be equal to it.
     */
    private fun contextContainsAtomic(element: Element): Boolean = get(element.key) == element
}
