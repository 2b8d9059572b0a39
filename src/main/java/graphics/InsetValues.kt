// androidx core's Insets under the name the holder code uses.
package graphics

typealias InsetValues = androidx.core.graphics.Insets
