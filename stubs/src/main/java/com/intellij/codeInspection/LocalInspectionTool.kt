// Stand-in for the IDE platform: local inspections, the holder that collects their problems, and fixes.
package com.intellij.codeInspection

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile

abstract class LocalInspectionTool {
    open fun isAvailableForFile(file: PsiFile): Boolean = true

    abstract fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean, session: LocalInspectionToolSession): PsiElementVisitor
}

class LocalInspectionToolSession(val file: PsiFile)

interface LocalQuickFix {
    fun applyFix(project: Project, descriptor: ProblemDescriptor)
}

class ProblemDescriptor(val psiElement: PsiElement, val descriptionTemplate: String, val fixes: List<LocalQuickFix>)

class ProblemsHolder(val file: PsiFile) {
    val results = mutableListOf<ProblemDescriptor>()

    /**
     * Keeps element, text and fixes only; the platform's descriptor also has a highlight type,
     * GENERIC_ERROR_OR_WARNING for this overload.
     */
    fun registerProblem(element: PsiElement, descriptionTemplate: String, vararg fixes: LocalQuickFix) {
        results.add(ProblemDescriptor(element, descriptionTemplate, fixes.toList()))
    }
}
