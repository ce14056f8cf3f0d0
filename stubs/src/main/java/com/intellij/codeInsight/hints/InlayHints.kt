// Stand-in for the IDE platform: inlay hint providers, and the sink that collects their hints.
package com.intellij.codeInsight.hints

import com.intellij.codeInsight.hints.presentation.InlayPresentation
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import javax.swing.JComponent

interface InlayHintsProvider<T : Any> {
    val name: String
    val description: String?
    val previewText: String?
    val key: SettingsKey<T>
    fun getCollectorFor(file: PsiFile, editor: Editor, settings: T, sink: InlayHintsSink): InlayHintsCollector?
    fun createSettings(): T
    fun createConfigurable(settings: T): ImmediateConfigurable
}

interface InlayHintsCollector {
    fun collect(element: PsiElement, editor: Editor, sink: InlayHintsSink): Boolean
}

class InlayHint(val offset: Int, val relatesToPrecedingText: Boolean, val presentation: InlayPresentation, val placeAtTheEndOfLine: Boolean)

class InlayHintsSink {
    val hints = mutableListOf<InlayHint>()

    /**
     * Only appends the hint to hints; the platform's sink is an interface whose implementations
     * put the inlay into the editor.
     */
    fun addInlineElement(offset: Int, relatesToPrecedingText: Boolean, presentation: InlayPresentation, placeAtTheEndOfLine: Boolean) {
        hints.add(InlayHint(offset, relatesToPrecedingText, presentation, placeAtTheEndOfLine))
    }
}

class NoSettings

class SettingsKey<T>(val id: String)

interface ChangeListener {
    fun settingsChanged()
}

interface ImmediateConfigurable {
    fun createComponent(listener: ChangeListener): JComponent
}
