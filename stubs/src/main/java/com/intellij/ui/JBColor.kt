// Stand-in for the IDE platform: a colour with a light and a dark value; the light one is painted.
package com.intellij.ui

import java.awt.Color

class JBColor(light: Int, val dark: Int) : Color(light) {
    companion object {
        @JvmField
        val WHITE = JBColor(0xFFFFFF, 0xFFFFFF)
    }
}
