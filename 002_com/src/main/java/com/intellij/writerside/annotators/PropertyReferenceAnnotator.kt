/*
 * Flags attribute values in files accepted by PsiRefUtil.OUR_TOPIC_FILE whose property-key or
 * property-bundle references fail to resolve, placing a warning over the value.
 */
package com.intellij.writerside.annotators

import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.Annotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.xml.XmlAttribute
import com.intellij.psi.xml.XmlAttributeValue
import stardust.project.navigation.PropBundleNameReferenceProvider
import stardust.project.navigation.PropertyBundleKeyReferenceProvider
import stardust.util.PsiRefUtil

class PropertyReferenceAnnotator : Annotator {
    /**
     * Keyed by attribute name; the prefix is joined with the raw value, so an unresolved key="a.b"
     * yields "Unresolved property key: a.b".
     */
    val messages = mapOf(
        "key" to "Unresolved property key: ",
        "bundle" to "Unresolved property bundle: "
    )

    override fun annotate(element: PsiElement, holder: AnnotationHolder) {
        if (element !is XmlAttributeValue || !PsiRefUtil.OUR_TOPIC_FILE.accepts(element.containingFile)) return

        // Each unresolved reference of either kind adds its own warning.
        for (reference in element.references) {
            if ((reference is PropertyBundleKeyReferenceProvider.PropertyBundleKeyReference || reference is PropBundleNameReferenceProvider.PropBundleNameReference) && reference.resolve() == null) {
                // Returning here ends the whole scan, not just this reference.
                val attribute = PsiTreeUtil.getParentOfType(element, XmlAttribute::class.java, false) ?: return
                holder.newAnnotation(HighlightSeverity.WARNING, messages[attribute.name] + element.value)
                        .range(element)
                        .create()
            }
        }
    }
}
