/*
 * Attaches a reference to values matched by the pattern built from "bundle" and "property", so the
 * value resolves to the PSI file of the named property bundle. Resolution finds the propmap model
 * for the enclosing tag through withNebula, asks it for the bundle by the attribute text, and
 * turns that bundle into a PsiFile with bundleAsPsi.
 */
package stardust.project.navigation

import com.intellij.patterns.ElementPattern
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceBase
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.xml.XmlAttributeValue
import com.intellij.psi.xml.XmlTag
import com.intellij.util.ProcessingContext
import com.intellij.writerside.nebula.propmaps.IPropmapModel
import com.intellij.writerside.nebula.services.withNebula
import org.apache.commons.io.FilenameUtils
import stardust.project.navigation.SyntheticPropertyBundlePsiFilesService.Companion.bundleAsPsi
import stardust.util.PsiRefUtil

class PropBundleNameReferenceProvider : StardustReferenceProviderBase() {
    override fun getPattern(): ElementPattern<*> =
        PsiRefUtil.patternForValueOf("bundle", "property", false)

    override fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference> =
        arrayOf(PropBundleNameReference(element))

    inner class PropBundleNameReference(element: PsiElement) : PsiReferenceBase<PsiElement?>(element, false),
        StardustContentReference {

        // The attribute receives only the base name, without directory or extension, e.g. renaming
        // to "docs/labels.properties" writes "labels".
        override fun handleElementRename(newElementName: String): PsiElement? {
            // We only allow "basename" propmap model names
            return super.handleElementRename(FilenameUtils.getBaseName(newElementName))
        }

        override fun resolve(): PsiElement? {
            val xmlAttributeValue = element as? XmlAttributeValue ?: return null
            // A blank value resolves to nothing rather than looking up a bundle with an empty
            // name.
            if (xmlAttributeValue.value.isNullOrBlank()) return null
            // The propmap model is looked up from the enclosing tag, so a value outside any tag
            // has no target.
            val parentTag = PsiTreeUtil.getParentOfType(xmlAttributeValue, XmlTag::class.java) ?: return null
            val propmapModel = withNebula(xmlAttributeValue.project) { wrapper ->
                with(IPropmapModel) { wrapper.findPropmapModelForPropertyTag(parentTag) }
            }
                ?: return null

            return propmapModel.findPropertyBundle(xmlAttributeValue.value)?.bundleAsPsi(xmlAttributeValue.project)
        }
    }
}
