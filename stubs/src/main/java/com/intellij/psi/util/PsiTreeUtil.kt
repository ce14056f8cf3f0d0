// Stand-in for the IDE platform: walking up the PSI tree.
package com.intellij.psi.util

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

object PsiTreeUtil {
    /** The nearest ancestor of the class, the element itself included when not strict; files end the walk. */
    @JvmStatic
    @JvmOverloads
    fun <T : PsiElement> getParentOfType(element: PsiElement?, aClass: Class<T>, strict: Boolean = true): T? {
        var current = if (strict) element?.parent else element
        while (current != null) {
            if (aClass.isInstance(current)) return aClass.cast(current)
            if (current is PsiFile) return null
            current = current.parent
        }
        return null
    }
}
