// Stand-in for the IDE platform: the screen scale, here always 1.
package com.intellij.ui.scale

class ScaleContext private constructor(val scale: Double) {
    companion object {
        @JvmStatic
        fun create() = ScaleContext(1.0)
    }
}
