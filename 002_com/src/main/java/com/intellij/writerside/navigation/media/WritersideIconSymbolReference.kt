/*
 * Links the src and dark-src values of icon tags to the image file they name. The provider hands
 * out a reference only for those two attributes on an icon tag. The reference resolves a value
 * that contains a slash against the containing file's folder. Any other value goes through the
 * icon lookup of the file's help module for the current instance.
 */
package com.intellij.writerside.navigation.media

import com.intellij.model.Symbol
import com.intellij.model.psi.PsiSymbolReference
import com.intellij.model.psi.PsiSymbolReferenceProvider
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.xml.XmlAttribute
import com.intellij.psi.xml.XmlAttributeValue
import com.intellij.util.PathUtil
import com.intellij.writerside.nebula.services.NebulaHelpSolutionWrapper
import com.intellij.writerside.nebula.services.withNebula
import com.intellij.writerside.navigation.model.WritersideFileSymbol
import nebula.core.content.article.tags.Icon
import nebula.core.content.article.tags.Icon.Companion.findIconInModule
import nebula.core.content.article.tags.isContainsSlash
import stardust.util.helpModuleOf

/** An icon's `src` or `dark-src`: a name in the module's icon folders, or a path from the file's folder. */
class WritersideIconSymbolReference(override val element: XmlAttributeValue) : PsiSymbolReference {
    /**
     * Covers the text between the quotes. For text shorter than two characters the end stays at 1,
     * so the range is empty rather than reversed.
     */
    override val rangeInElement get() = TextRange(1, maxOf(1, element.text.length - 1))

    override fun resolveReference(): Collection<Symbol> {
        // Backslashes become slashes before the slash check, and a blank value resolves to
        // nothing.
        val src = PathUtil.toSystemIndependentName(element.value)!!.takeIf { it.isNotBlank() } ?: return emptyList()
        val file = element.containingFile.virtualFile
        // A path that names a folder, or a file outside every help module, resolves to no symbol.
        val found = if (src.isContainsSlash()) file.parent?.findFileByRelativePath(src)?.takeIf { !it.isDirectory }
        else withNebula(element.project) { wrapper ->
            wrapper.solution.helpModuleOf(file)?.findIconInModule(NebulaHelpSolutionWrapper.getInstance(element.project).currentProduct.id, src)
        }
        return listOfNotNull(found?.let { PsiManager.getInstance(element.project).findFile(it) }?.let(::WritersideFileSymbol))
    }
}

class WritersideIconSymbolReferenceProvider : PsiSymbolReferenceProvider {
    override fun getReferences(element: PsiElement): Collection<WritersideIconSymbolReference> {
        val attribute = (element as? XmlAttributeValue)?.parent as? XmlAttribute ?: return emptyList()
        val isIconSource = attribute.parent?.name == Icon.TAG_ICON && attribute.name in setOf(Icon.ATTR_SRC, Icon.ATTR_DARK_SRC)
        return if (isIconSource) listOf(WritersideIconSymbolReference(element)) else emptyList()
    }
}
