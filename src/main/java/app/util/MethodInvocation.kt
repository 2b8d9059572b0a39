// Bouncy Castle's privileged method call.
package app.util

import java.lang.reflect.Method
import java.security.PrivilegedAction

/** Calls [method] on [target]; failures of the call are rethrown unchecked. */
class MethodInvocation(
    private val method: Method,
    private val target: Any?,
    private val arguments: Array<Any?>
) : PrivilegedAction<Any?> {
    override fun run(): Any? {
        return try {
            method.invoke(target, *arguments)
        } catch (e: ReflectiveOperationException) {
            throw RuntimeException(e)
        }
    }
}
