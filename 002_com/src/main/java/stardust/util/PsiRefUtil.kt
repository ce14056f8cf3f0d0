package stardust.util

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.patterns.ElementPattern
import com.intellij.psi.PsiFile
import com.intellij.psi.xml.XmlAttribute
import com.intellij.psi.xml.XmlAttributeValue
import com.intellij.util.ProcessingContext
import com.intellij.writerside.nebula.services.withNebula
import java.text.MessageFormat
import java.util.ResourceBundle
import nebula.core.project.HelpModule
import nebula.core.project.HelpSolution

object PsiRefUtil {
    /** A topic file of one of the solution's help modules. */
    @JvmField
    val OUR_TOPIC_FILE: ElementPattern<PsiFile> = pattern { it is PsiFile && it.virtualFile.extension == "topic" && it.isOurFile }

    /** The value of the attribute on tags of that name; in the solution's files only, unless [anyFile]. */
    @JvmStatic
    fun patternForValueOf(attribute: String, tag: String, anyFile: Boolean): ElementPattern<XmlAttributeValue> = pattern {
        val owner = (it as? XmlAttributeValue)?.parent as? XmlAttribute
        owner?.name == attribute && owner.parent?.name == tag && (anyFile || it.containingFile.isOurFile)
    }

    private fun <T> pattern(condition: (Any?) -> Boolean) = object : ElementPattern<T> {
        override fun accepts(o: Any?) = condition(o)

        override fun accepts(o: Any?, context: ProcessingContext?) = condition(o)
    }
}

/** A file below the root of one of the solution's help modules. */
val PsiFile.isOurFile: Boolean
    get() = withNebula(project) { wrapper -> wrapper.solution.helpModuleOf(virtualFile) } != null

/** The first of the solution's help modules that the file lies below. */
fun HelpSolution.helpModuleOf(file: VirtualFile): HelpModule? = helpModules.firstOrNull { file.path.startsWith(it.root.path + "/") }

object StardustBundle {
    private val bundle = ResourceBundle.getBundle("messages.StardustBundle")

    @JvmStatic
    fun message(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
}
