// Stand-in for the IDE platform: PSI references, asked of the providers that the plug-in registers.
package com.intellij.psi

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.TextRange
import com.intellij.patterns.ElementPattern
import com.intellij.psi.xml.XmlAttribute
import com.intellij.psi.xml.XmlAttributeValue
import com.intellij.util.ProcessingContext

interface PsiReference {
    val element: PsiElement
    val rangeInElement: TextRange
    fun resolve(): PsiElement?
    fun handleElementRename(newElementName: String): PsiElement?
}

/**
 * soft is stored but never read; the platform answers it through isSoft.
 */
abstract class PsiReferenceBase<T : PsiElement?>(element: T & Any, private val soft: Boolean) : PsiReference {
    override val element: T & Any = element

    /** The text within the element, quotes left out. */
    override val rangeInElement: TextRange
        get() {
            val text = element.text
            val quoted = text.length >= 2 && text.first() in "\"'" && text.last() == text.first()
            return if (quoted) TextRange(1, text.length - 1) else TextRange(0, text.length)
        }

    /** Sets the attribute value's text; gives the new value element. */
    override fun handleElementRename(newElementName: String): PsiElement? {
        // Needs an attribute value and replaces its whole text; the platform's manipulator
        // replaces only the reference's range, for any element type with a manipulator.
        val attribute = (element as XmlAttributeValue).parent as XmlAttribute
        return attribute.parent?.setAttribute(attribute.name, newElementName)?.valueElement
    }
}

abstract class PsiReferenceProvider {
    abstract fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference>
}

abstract class PsiReferenceContributor {
    abstract fun registerReferenceProviders(registrar: PsiReferenceRegistrar)
}

class PsiReferenceRegistrar private constructor() {
    private val providers = mutableListOf<kotlin.Pair<ElementPattern<*>, PsiReferenceProvider>>()

    fun registerReferenceProvider(pattern: ElementPattern<*>, provider: PsiReferenceProvider) {
        providers.add(pattern to provider)
    }

    internal companion object {
        private val registered by lazy {
            PsiReferenceRegistrar().also { registrar ->
                ExtensionPointName<PsiReferenceContributor>("com.intellij.psi.referenceContributor").extensionList
                    .forEach { it.registerReferenceProviders(registrar) }
            }.providers
        }

        /** The references of every registered provider whose pattern accepts the element. */
        fun referencesOf(element: PsiElement): Array<PsiReference> = registered.flatMap { (pattern, provider) ->
            val context = ProcessingContext()
            if (pattern.accepts(element, context)) provider.getReferencesByElement(element, context).toList() else emptyList()
        }.toTypedArray()
    }
}
