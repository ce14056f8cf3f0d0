// Stand-in for the IDE platform: path and collection helpers.
package com.intellij.util

object PathUtil {
    @JvmStatic
    fun toSystemIndependentName(path: String?): String? = path?.replace('\\', '/')
}
