package nebula.util

/** An image file name split at its extension. */
class ImageName private constructor(private val base: String, private val extension: String) {
    /** The dark variant: `star.svg` gives `star_dark.svg`. */
    fun dark() = ImageName(base + "_dark", extension)

    override fun toString() = base + extension

    companion object {
        @JvmStatic
        fun of(src: String): ImageName {
            val dot = src.lastIndexOf('.').takeIf { it > src.lastIndexOf('/') } ?: src.length
            return ImageName(src.substring(0, dot), src.substring(dot))
        }
    }
}
