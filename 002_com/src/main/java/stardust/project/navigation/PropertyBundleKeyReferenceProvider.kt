/*
 * Resolves the value matched by the pattern built from "key" and "property" to the place where
 * that key is defined. The "bundle" attribute on the same enclosing tag names the bundle. The
 * propmap model found for that tag must know both the bundle and the property; otherwise the
 * result is null. The bundle becomes a PsiFile through bundleAsPsi, and the key's offset inside
 * that file selects the element that is returned.
 */
package stardust.project.navigation

import com.intellij.patterns.ElementPattern
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceBase
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.xml.XmlAttributeValue
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag
import com.intellij.util.ProcessingContext
import com.intellij.writerside.nebula.propmaps.IPropmapModel
import com.intellij.writerside.nebula.propmaps.XmlPropmaps
import com.intellij.writerside.nebula.services.withNebula
import stardust.project.navigation.SyntheticPropertyBundlePsiFilesService.Companion.bundleAsPsi
import stardust.util.PsiRefUtil

class PropertyBundleKeyReferenceProvider : StardustReferenceProviderBase() {
    override fun getPattern(): ElementPattern<*> =
        PsiRefUtil.patternForValueOf("key", "property", false)

    override fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference> =
        arrayOf(PropertyBundleKeyReference(element))

    class PropertyBundleKeyReference(element: PsiElement) : PsiReferenceBase<PsiElement?>(element, false),
        StardustContentReference {
        override fun resolve(): PsiElement? {
            val propKey = (element as XmlAttributeValue).value
            val parentTag = PsiTreeUtil.getParentOfType(element, XmlTag::class.java) ?: return null
            val bundleName = parentTag.getAttributeValue("bundle")
            // Without a bundle name there is nothing to search, so a key alone never resolves.
            if (bundleName.isNullOrBlank()) return null
            val propmapModel = withNebula(element.project) { wrapper ->
                with(IPropmapModel) { wrapper.findPropmapModelForPropertyTag(parentTag) }
            }
                ?: return null
            val bundle = propmapModel.findPropertyBundle(bundleName) ?: return null
            val property = propmapModel.findProperty(bundleName, propKey) ?: return null
            val bundlePsiFile = bundle.bundleAsPsi(element.project)
            // Finds where the key is defined and returns the parent of the token at that offset: in a
            // propmaps file the key attribute of the prop in this bundle's own propmap, otherwise the
            // first line that starts with the key, e.g. the whole "title=Guide" line for key "title".
            val keyOffset = if (bundlePsiFile is XmlFile) {
                // Only Propmap bundles supply a products value; a tag without a products attribute
                // is compared as "*", so any other bundle kind matches no tag here and resolution
                // ends with null.
                val products = (bundle as? XmlPropmaps.Propmap)?.products
                // lastOrNull picks the last prop with this key, so a later duplicate inside the
                // same propmap is the one navigated to.
                bundlePsiFile.rootTag?.subTags
                    ?.firstOrNull { it.getAttributeValue("bundle") == bundleName && (it.getAttributeValue("products") ?: "*") == products }
                    ?.subTags?.lastOrNull { it.getAttributeValue("key") == property.key }
                    ?.getAttribute("key")?.valueElement?.textOffset
            } else {
                // The key is escaped so characters like dots match literally, and the lookahead
                // needs whitespace, "=", ":" or the line end after it, e.g. key "title" matches "
                // title = x" but not "titles=x".
                Regex("""(?m)^[ \t\f]*${Regex.escape(property.key)}(?=[\s=:]|$)""").find(bundlePsiFile.text)?.range?.first
            }
            return bundlePsiFile.findElementAt(keyOffset ?: return null)?.parent
        }
    }
}
