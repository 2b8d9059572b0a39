// Bouncy Castle's privileged constructor lookup.
package app.util

import java.lang.reflect.Constructor
import java.security.PrivilegedAction

/** The public constructor of [className] taking [parameterTypes], or null when there is none. */
class ConstructorLookup(
    private val className: String,
    private val parameterTypes: Array<out Class<*>>
) : PrivilegedAction<Constructor<*>?> {
    override fun run(): Constructor<*>? {
        return try {
            Class.forName(className, false, ConstructorLookup::class.java.classLoader).getConstructor(*parameterTypes)
        } catch (e: Exception) {
            null
        }
    }
}
