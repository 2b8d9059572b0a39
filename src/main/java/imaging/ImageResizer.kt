// Glide's resizing step as a type only: the holder takes one and calls nothing on it.
package imaging

interface ImageResizer
