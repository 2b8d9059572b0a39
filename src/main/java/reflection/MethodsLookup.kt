// Bouncy Castle's privileged lookup of a class's declared methods.
package reflection

import java.lang.reflect.Method
import java.security.PrivilegedAction

/** The methods [className] declares, or null when the class cannot be loaded. */
class MethodsLookup(private val className: String) : PrivilegedAction<Array<Method>?> {
    override fun run(): Array<Method>? {
        return try {
            Class.forName(className, false, MethodsLookup::class.java.classLoader).declaredMethods
        } catch (e: Exception) {
            null
        }
    }
}
