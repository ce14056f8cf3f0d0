// Stand-in for the IDE platform: the one implementation of PSI elements, a range of its file's text.
package com.intellij.psi.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceRegistrar

open class PsiElementBase(private val file: PsiFile?, internal val startOffset: Int, internal var endOffset: Int) : PsiElement {
    private val childList = mutableListOf<PsiElement>()
    internal var parentElement: PsiElement? = null

    override val parent: PsiElement? get() = parentElement
    override val children: Array<PsiElement> get() = childList.toTypedArray()
    override val containingFile: PsiFile get() = file ?: this as PsiFile
    /**
     * An element from before an XmlFile reparse keeps old offsets yet reads the new text; the
     * platform invalidates replaced elements.
     */
    override val text: String get() = containingFile.text.substring(startOffset, endOffset)
    override val textOffset: Int get() = startOffset
    override val textRange: TextRange get() = TextRange(startOffset, endOffset)
    override val project: Project get() = containingFile.project
    override val references: Array<PsiReference> get() = PsiReferenceRegistrar.referencesOf(this)

    override fun accept(visitor: PsiElementVisitor) = visitor.visitElement(this)

    internal fun add(child: PsiElementBase) {
        child.parentElement = this
        childList.add(child)
    }

    internal fun clear() = childList.clear()
}
