// Stand-in for the IDE platform: inlay presentations, measured but not painted.
package com.intellij.codeInsight.hints.presentation

import com.intellij.openapi.editor.Editor
import javax.swing.Icon

interface InlayPresentation {
    val width: Int
    val height: Int
}

private fun presentation(width: Int, height: Int) = object : InlayPresentation {
    override val width = width
    override val height = height
}

class PresentationFactory(private val editor: Editor) {
    fun icon(icon: Icon): InlayPresentation = presentation(icon.iconWidth, icon.iconHeight)
}

class ScaleAwarePresentationFactory(private val editor: Editor, private val factory: PresentationFactory) {
    fun inset(base: InlayPresentation, left: Int = 0, right: Int = 0, top: Int = 0, down: Int = 0): InlayPresentation =
        presentation(base.width + left + right, base.height + top + down)

    /** As high as the editor's line, the base centred in it. */
    fun lineCentered(presentation: InlayPresentation): InlayPresentation =
        presentation(presentation.width, maxOf(presentation.height, editor.lineHeight))
}
