// Stand-in for the IDE platform: SVG images rendered by the served jsvg library.
package com.intellij.util

import com.github.weisj.jsvg.parser.LoaderContext
import com.github.weisj.jsvg.parser.SVGLoader as JsvgLoader
import com.intellij.util.ui.ImageUtil
import java.awt.Image
import java.awt.image.BufferedImage
import java.io.IOException
import java.io.InputStream

object SVGLoader {
    /** The SVG drawn at its own size times the scale. */
    @JvmStatic
    fun load(stream: InputStream, scale: Float): Image {
        val document = stream.use { JsvgLoader().load(it, null, LoaderContext.createDefault()) } ?: throw IOException("Not an SVG image")
        val size = document.size()
        val image = ImageUtil.createImage(maxOf(1, Math.round(size.width * scale)), maxOf(1, Math.round(size.height * scale)), BufferedImage.TYPE_INT_ARGB)
        val g = image.createGraphics()
        ImageUtil.applyQualityRenderingHints(g)
        g.scale(scale.toDouble(), scale.toDouble())
        document.render(null, g)
        g.dispose()
        return image
    }
}
