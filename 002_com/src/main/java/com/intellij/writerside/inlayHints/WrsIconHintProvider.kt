/*
 * Adds an inline image preview after the src or dark-src attribute of an icon tag, in files that
 * pass isOurFile. For each such attribute, the collector asks PsiSymbolReferenceService for a
 * Writerside icon reference on the attribute value and resolves it to a file symbol. It then loads
 * the image scaled to the editor's line height and wraps it in a padded, line-centred
 * presentation. The provider has no settings, so its configurable is an empty panel.
 */
package com.intellij.writerside.inlayHints

import com.intellij.codeInsight.hints.ChangeListener
import com.intellij.codeInsight.hints.ImmediateConfigurable
import com.intellij.codeInsight.hints.InlayHintsCollector
import com.intellij.codeInsight.hints.InlayHintsProvider
import com.intellij.codeInsight.hints.InlayHintsSink
import com.intellij.codeInsight.hints.NoSettings
import com.intellij.codeInsight.hints.SettingsKey
import com.intellij.codeInsight.hints.presentation.InlayPresentation
import com.intellij.codeInsight.hints.presentation.PresentationFactory
import com.intellij.codeInsight.hints.presentation.ScaleAwarePresentationFactory
import com.intellij.model.psi.PsiSymbolReferenceService
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.xml.XmlAttribute
import com.intellij.writerside.navigation.media.WritersideIconSymbolReference
import com.intellij.writerside.navigation.model.WritersideFileSymbol
import com.intellij.writerside.util.loadIconData

import javax.swing.Icon
import javax.swing.JPanel

import nebula.util.ImageUtils

import stardust.util.isOurFile
import stardust.util.StardustBundle

class WrsIconHintProvider : InlayHintsProvider<NoSettings> {

    override val name: String
        get() = StardustBundle.message("xml.inlay.icons.name")

    override val description: String
        get() = StardustBundle.message("xml.inlay.icons.description")
    override val previewText: String?
        get() = null

    /**
     * Identifies this provider's settings entry; with NoSettings nothing is actually stored under
     * it.
     */
    override val key: SettingsKey<NoSettings> = SettingsKey("WrsIconHintProviderSettingsKey")

    override fun getCollectorFor(
        file: PsiFile,
        editor: Editor,
        settings: NoSettings,
        sink: InlayHintsSink
    ): InlayHintsCollector? {
        // A null collector means files failing isOurFile never get icon hints.
        if (!file.isOurFile) return null
        return object : InlayHintsCollector {
            override fun collect(
                element: PsiElement,
                editor: Editor,
                sink: InlayHintsSink
            ): Boolean {
                // Every exit returns true so traversal continues; a non-matching or unresolvable
                // element simply contributes no hint.
                val attr = getSrcOrNull(element) ?: return true
                val iconFile = resolveFile(attr) ?: return true
                val icon = loadIcon(iconFile, editor) ?: return true
                val presentation = showIcon(icon, editor)
                // Placed at the attribute's end offset so the icon sits right after its closing
                // quote, bound to the preceding text rather than pushed to the line end.
                sink.addInlineElement(element.textRange.endOffset, true, presentation, false)

                return true
            }
        }
    }

    override fun createSettings(): NoSettings {
        return NoSettings()
    }

    override fun createConfigurable(settings: NoSettings): ImmediateConfigurable {
        return object : ImmediateConfigurable {
            override fun createComponent(listener: ChangeListener): JPanel {
                return JPanel()
            }
        }
    }

    private fun getSrcOrNull(element: PsiElement): XmlAttribute? {
        if (element !is XmlAttribute) return null
        // Only attributes sitting directly on a tag named icon count, and both the light and dark
        // image variants qualify.
        val hasIconParent: Boolean = element.parent?.name == "icon"
        val isSrc: Boolean = element.name == "src" || element.name == "dark-src"
        return if (hasIconParent && isSrc) element else null
    }

    private fun resolveFile(attribute: XmlAttribute): VirtualFile? {
        val attrValue = attribute.valueElement ?: return null
        // Only the first reference of the Writerside icon type is used; without one there is no
        // hint.
        val wrsIconRef = PsiSymbolReferenceService.getService()
            .getReferences(attrValue)
            .filterIsInstance<WritersideIconSymbolReference>()
            .firstOrNull()
            ?: return null
        // Only the first resolved target is considered, and anything other than a
        // WritersideFileSymbol gives null.
        val symbol = wrsIconRef.resolveReference()?.firstOrNull() as? WritersideFileSymbol
        return symbol?.psiFile?.virtualFile
    }

    private fun loadIcon(file: VirtualFile, editor: Editor): Icon? {
        // An editor with no project gives no icon.
        val project = editor.project ?: return null
        val imageSize = ImageUtils.getDimensions(file, project)
        // scale the image so that it fits the editor line height
        val iconScale = editor.lineHeight.toFloat() / imageSize.height
        return loadIconData(project, file, iconScale).icon
    }

    private fun showIcon(icon: Icon, editor: Editor): InlayPresentation {
        val presentationFactory = PresentationFactory(editor)
        val factory = ScaleAwarePresentationFactory(editor, presentationFactory)
        // The inset is built by the scale-aware factory, so the padding follows the editor's
        // scaling.
        val inset = presentationFactory.icon(icon).let { factory.inset(it, 2, 2) }
        return factory.lineCentered(inset)
    }

}
