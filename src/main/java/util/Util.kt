// Glide's Preconditions and MultiClassKey under the names the holder code uses.
package util

typealias Checks = com.bumptech.glide.util.Preconditions
typealias MultiClassKey = com.bumptech.glide.util.MultiClassKey
