/*
 * Flags a product profile in a tree file that is not a library and has no start page. The tree
 * file's name up to the first dot is used to look up the profile. The problem is reported on the
 * profile's XML tag, with a quick fix that inserts the start-page attribute.
 */
package com.intellij.writerside.inspections

import com.intellij.codeInsight.daemon.impl.analysis.InsertRequiredAttributeFix
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.LocalInspectionToolSession
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile
import com.intellij.psi.XmlElementVisitor
import com.intellij.psi.xml.XmlFile
import com.intellij.writerside.nebula.filetype.TreeFileType

import stardust.project.HelpSolution
import stardust.util.StardustBundle

class MissingStartPageInspection : LocalInspectionTool() {
    /**
     * Only files whose type is TreeFileType are inspected.
     */
    override fun isAvailableForFile(file: PsiFile) = file.virtualFile.fileType is TreeFileType

    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean, session: LocalInspectionToolSession): PsiElementVisitor = ProductProfileVisitor(holder)

    private class ProductProfileVisitor(private val holder: ProblemsHolder) : XmlElementVisitor() {
        override fun visitXmlFile(file: XmlFile) {
            // For example, "guide.tree" gives "guide" and "a.b.tree" gives "a".
            val instanceId = file.name.substringBefore(".")
            // If no profile has this id, nothing is reported.
            val productProfile = HelpSolution.getInstance(file.project).getProductById(instanceId) ?: return

            // Library profiles need no start page; a null library flag counts as not a library.
            if (productProfile.isLibrary().value == true) return

            if (productProfile.startPage.stringValue == null)
                // A profile with no XML tag has nowhere to report, so it is skipped.
                productProfile.xmlTag?.let {
                    holder.registerProblem(
                        it,
                        StardustBundle.message("inspection.message.missing.start.page"),
                        InsertRequiredAttributeFix(it, "start-page")
                    )
                }
        }
    }
}
