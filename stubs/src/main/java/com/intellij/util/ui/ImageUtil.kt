// Stand-in for the IDE platform: image helpers done with AWT.
package com.intellij.util.ui

import com.intellij.ui.scale.ScaleContext
import java.awt.Graphics2D
import java.awt.Image
import java.awt.RenderingHints
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import javax.swing.ImageIcon

object ImageUtil {
    @JvmStatic
    fun createImage(width: Int, height: Int, type: Int) = BufferedImage(width, height, type)

    @JvmStatic
    fun applyQualityRenderingHints(g: Graphics2D) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
    }

    /** The image clipped to a rectangle with corners of the given arc. */
    @JvmStatic
    fun createRoundedImage(image: BufferedImage, arc: Double): BufferedImage {
        val result = createImage(image.width, image.height, BufferedImage.TYPE_INT_ARGB)
        val g = result.createGraphics()
        applyQualityRenderingHints(g)
        g.clip = RoundRectangle2D.Double(0.0, 0.0, image.width.toDouble(), image.height.toDouble(), arc, arc)
        g.drawImage(image, 0, 0, null)
        g.dispose()
        return result
    }

    /**
     * In this stub any scale other than 1 redraws the image with more pixels and a larger size,
     * unlike the IDE platform, which wraps the image in a HiDPI image that keeps its logical size.
     */
    @JvmStatic
    fun ensureHiDPI(image: Image, context: ScaleContext): Image =
        if (context.scale == 1.0) image else scaleImage(image, context.scale.toFloat())

    @JvmStatic
    fun scaleImage(image: Image, width: Int, height: Int): Image {
        val result = createImage(width, height, BufferedImage.TYPE_INT_ARGB)
        val g = result.createGraphics()
        applyQualityRenderingHints(g)
        g.drawImage(image, 0, 0, width, height, null)
        g.dispose()
        return result
    }

    @JvmStatic
    fun scaleImage(image: Image, scale: Float): Image =
        scaleImage(image, maxOf(1, Math.round(image.getWidth(null) * scale)), maxOf(1, Math.round(image.getHeight(null) * scale)))
}

class JBImageIcon(image: Image) : ImageIcon(image)
