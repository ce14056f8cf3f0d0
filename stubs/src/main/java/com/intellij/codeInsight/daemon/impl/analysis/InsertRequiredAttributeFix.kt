// Stand-in for the IDE platform: the fix that inserts a required attribute with an empty value.
package com.intellij.codeInsight.daemon.impl.analysis

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.project.Project
import com.intellij.psi.xml.XmlTag

class InsertRequiredAttributeFix(private val tag: XmlTag, private val attributeName: String) : LocalQuickFix {
    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
        tag.setAttribute(attributeName, "")
    }
}
