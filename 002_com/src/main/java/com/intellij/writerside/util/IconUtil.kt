/*
 * Loads an image file into an IconData holding its name, dimensions, SVG flag and an optional
 * ImageIcon.
 */
package com.intellij.writerside.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.SVGLoader
import com.intellij.util.ui.ImageUtil
import java.io.IOException
import javax.imageio.ImageIO
import javax.swing.ImageIcon
import nebula.core.content.article.tags.isImageFile
import nebula.util.ImageUtils

/**
 * SVG images are loaded at scale 1 by default, other images unscaled.
 * Use [scaleOverride] to scale the image.
 */
fun loadIconData(project: Project, iconFile: VirtualFile, scaleOverride: Float? = null): IconData {
  val iconName = iconFile.name
  // The SVG check is a case-sensitive suffix test on the file name.
  val isSvg = iconName.endsWith(".svg")
  
  val icon = try {
    when {
      // Non-image files get a null icon, but their dimensions are still requested.
      !iconFile.isImageFile() -> null
      // SVG files default to scale 1f; raster images are scaled only when an override is given.
      iconName.endsWith(".svg") -> SVGLoader.load(iconFile.inputStream, scaleOverride ?: 1f)
      else -> iconFile.inputStream.use { ImageIO.read(it) }.let { image ->
        if (scaleOverride != null) ImageUtil.scaleImage(image, scaleOverride) else image
      }
    }?.let { ImageIcon(it) }
  }
  catch (e: IOException) {
    // A read failure leaves the icon null and loading continues.
    null
  }
  
  // The !! throws if no dimensions are returned.
  val dimension = ImageUtils.getDimensions(iconFile, project)!!
  
  return IconData(iconName, dimension, isSvg, icon)
}
