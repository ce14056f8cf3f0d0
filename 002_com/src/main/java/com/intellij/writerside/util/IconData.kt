package com.intellij.writerside.util

import javax.swing.Icon
import nebula.util.ImageUtils.ImageDimensions

/** An icon file's image, null when it could not be read. */
data class IconData(val name: String, val dimension: ImageDimensions, val isSvg: Boolean, val icon: Icon?)
