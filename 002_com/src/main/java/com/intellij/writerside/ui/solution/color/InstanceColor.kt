/*
 * Builds small square icons from a pair of theme-aware colors. generateColoredAvatar paints a
 * diagonal gradient into an ARGB image. createRoundRectIcon rounds the corners, makes the image
 * HiDPI-aware and scales it to the icon size. iconByColor joins those two steps, and
 * InstanceIconPalette holds nine numbered color pairs in insertion order.
 */
package com.intellij.writerside.ui.solution.color

import com.intellij.ui.JBColor
import com.intellij.ui.scale.ScaleContext
import com.intellij.util.ui.ImageUtil
import com.intellij.util.ui.JBImageIcon
import java.awt.Color
import java.awt.GradientPaint
import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.ImageIcon

data class InstanceColor(
  val first: JBColor,
  val second: JBColor,
  val customOrder: Int,
) {
  
  /**
   * A LinkedHashMap keeps iteration in key order 1 to 9, so menus built from it list the colors in
   * that order.
   */
  object InstanceIconPalette {
    /**
     * Gradient pairs for the 16x16 instance icons; keys double as the digit hotkeys of the color menu.
     */
    
    val gradients: LinkedHashMap<Int, InstanceColor> = linkedMapOf(
      1 to InstanceColor(JBColor(0xDB3D3C, 0xCE443C), JBColor(0xFF8E42, 0xE77E41), 1),
      2 to InstanceColor(JBColor(0xF57236, 0xE27237), JBColor(0xFCBA3F, 0xE8A83E), 5),
      3 to InstanceColor(JBColor(0x2BC8BB, 0x2DBCAD), JBColor(0x36EBAE, 0x35D6A4), 7),
      4 to InstanceColor(JBColor(0x359AF2, 0x3895E1), JBColor(0x57DBFF, 0x51C5EA), 2),
      5 to InstanceColor(JBColor(0x8379FB, 0x7B75E8), JBColor(0x85A8FF, 0x7D99EB), 9),
      6 to InstanceColor(JBColor(0x7E54B5, 0x7854AD), JBColor(0x9486FF, 0x897AE6), 6),
      7 to InstanceColor(JBColor(0xD63CC8, 0x8F4593), JBColor(0xF582B9, 0xB572E3), 3),
      8 to InstanceColor(JBColor(0x954294, 0xC840B9), JBColor(0xC87DFF, 0xE074AE), 8),
      9 to InstanceColor(JBColor(0xE75371, 0xD75370), JBColor(0xFF78B5, 0xE96FA3), 4),
    )
  }
  
  companion object {
    /**
     * The same value sets the image size, the gradient end point and the final scale, so all three
     * stay in step.
     */
    private val size = 16
    
    /**
     * Create square icon with rounded corners.
     *
     * @see [ImageUtil.createRoundedImage]
     */
    private fun createRoundRectIcon(image: BufferedImage, size: Int): ImageIcon {
      val baseArcSize = 6.0
      val dimension = minOf(image.width, image.height)
      // The arc grows with the image so the corners keep the same proportion: a 32-pixel image
      // with size 16 gives an arc of 6 * 32 / 16 = 12.
      val arcSize = baseArcSize * dimension / size
      val roundedImage = ImageUtil.createRoundedImage(image, arcSize)
      val hidpi = ImageUtil.ensureHiDPI(roundedImage, ScaleContext.create())
      // The image is scaled back to size x size, so the icon always reports that size whatever the
      // source resolution.
      val scaledImage = ImageUtil.scaleImage(hidpi, size, size)
      return JBImageIcon(scaledImage)
    }
    
    /**
     * A new image is built on each call; nothing here caches it.
     */
    fun iconByColor(color: InstanceColor): Icon {
      return createRoundRectIcon(
        generateColoredAvatar(color.first, color.second), size
      )
    }
    
    private fun generateColoredAvatar(color1: Color, color2: Color): BufferedImage {
      val image = ImageUtil.createImage(size, size, BufferedImage.TYPE_INT_ARGB)
      val g2 = image.createGraphics()
      ImageUtil.applyQualityRenderingHints(g2)
      
      // Apply a linear gradient (diagonal 45 degrees)
      val gradient = GradientPaint(
        0f, 0f, color2,
        size.toFloat(), size.toFloat(), color1
      )
      // The gradient runs from color2 at the top-left corner to color1 at the bottom-right.
      g2.paint = gradient
      g2.fillRect(0, 0, size, size)
      
      g2.paint = JBColor.WHITE
      // Disposing the graphics context frees its resources; the painted pixels stay in the image.
      g2.dispose()
      
      return image
    }
  }
}
