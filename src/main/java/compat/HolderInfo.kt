// RecyclerView's ItemAnimator.ItemHolderInfo under the name the holder code uses.
package compat

typealias HolderInfo = androidx.recyclerview.widget.RecyclerView.ItemAnimator.ItemHolderInfo
