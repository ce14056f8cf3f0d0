// Stand-in for the IDE platform: annotators and the holder that collects what they make.
package com.intellij.lang.annotation

import com.intellij.psi.PsiElement

interface Annotator {
    fun annotate(element: PsiElement, holder: AnnotationHolder)
}

class HighlightSeverity private constructor(val name: String) {
    override fun toString() = name

    companion object {
        @JvmField
        val WARNING = HighlightSeverity("WARNING")
    }
}

data class Annotation(val severity: HighlightSeverity, val message: String, val element: PsiElement?)

class AnnotationHolder {
    val annotations = mutableListOf<Annotation>()

    fun newAnnotation(severity: HighlightSeverity, message: String) = AnnotationBuilder(severity, message)

    inner class AnnotationBuilder internal constructor(private val severity: HighlightSeverity, private val message: String) {
        private var element: PsiElement? = null

        fun range(element: PsiElement) = apply { this.element = element }

        // Without range the element stays null; on the platform the annotation then covers the
        // element being annotated.
        fun create() {
            annotations.add(Annotation(severity, message, element))
        }
    }
}
