// Stand-in for the IDE platform: symbol references, asked of the providers that the plug-in registers.
package com.intellij.model.psi

import com.intellij.model.Symbol
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

interface PsiSymbolReference {
    val element: PsiElement
    val rangeInElement: TextRange
    fun resolveReference(): Collection<Symbol>
}

interface PsiSymbolReferenceProvider {
    fun getReferences(element: PsiElement): Collection<PsiSymbolReference>
}

class PsiSymbolReferenceService private constructor() {
    /**
     * Asks every provider, with none of the platform's filtering by host element class or
     * language.
     */
    fun getReferences(element: PsiElement): Collection<PsiSymbolReference> =
        ExtensionPointName<PsiSymbolReferenceProvider>("com.intellij.psi.symbolReferenceProvider").extensionList
            .flatMap { it.getReferences(element) }

    companion object {
        private val service = PsiSymbolReferenceService()

        @JvmStatic
        fun getService() = service
    }
}
