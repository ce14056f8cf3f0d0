package stardust.project.dom.config.containers

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.psi.xml.XmlElement
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag
import com.intellij.util.xml.GenericAttributeValue
import javax.swing.Icon
import stardust.project.HelpSolution

/** An instance as the IDE sees it: the `<instance-profile>` tag of its `.tree` file, as it is now. */
class ProductProfile(val manager: HelpSolution, private val file: VirtualFile) {
    var icon: Icon? = null

    val xmlTag: XmlTag? get() = (PsiManager.getInstance(manager.project).findFile(file) as? XmlFile)?.rootTag

    val xmlElement: XmlElement? get() = xmlTag

    val startPage get() = GenericAttributeValue(xmlTag, "start-page") { it }

    fun isLibrary() = GenericAttributeValue(xmlTag, "is-library") { it.toBooleanStrictOrNull() }
}
