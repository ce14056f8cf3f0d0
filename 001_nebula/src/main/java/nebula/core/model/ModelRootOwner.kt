/*
 * Builds and owns the element tree of one XML file. root is built lazily from the PSI root tag the
 * first time it is read. Each tag's class comes from FACTORIES, defaulting to ModelTagElement, and
 * createChildren builds the child elements. Every element receives the product value current at
 * build time, and interpolate uses product to choose the instance's build-profile variables. So
 * product has to be set before root is first read or any text is interpolated. Errors found on
 * elements collect in a set that keeps insertion order and drops duplicates.
 */
package nebula.core.model

import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.xml.XmlElement
import com.intellij.psi.xml.XmlEntityRef
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag
import com.intellij.psi.xml.XmlText
import com.intellij.writerside.nebula.apidoc.tags.ApiDoc
import java.util.Collections
import nebula.core.compiler.RuntimeProblem
import nebula.core.config.product.ProductProfile
import nebula.core.config.product.TocElement
import nebula.core.content.article.tags.A
import nebula.core.content.article.tags.CardSummary
import nebula.core.content.article.tags.Chapter
import nebula.core.content.article.tags.Code
import nebula.core.content.article.tags.CodeBlock
import nebula.core.content.article.tags.ContributeUrl
import nebula.core.content.article.tags.Control
import nebula.core.content.article.tags.Icon
import nebula.core.content.article.tags.Path
import nebula.core.content.article.tags.Procedure
import nebula.core.content.article.tags.SeeAlso
import nebula.core.content.article.tags.Shortcut
import nebula.core.content.article.tags.Title
import nebula.core.content.article.tags.Topic
import nebula.core.content.article.tags.UiPath
import nebula.core.content.article.tags.WebSummary
import nebula.core.project.HelpModule
import nebula.core.project.HelpSolution

/**
 * Owns the model of one file: builds it from the file's PSI, keeps its elements' errors and tells
 * where an element starts.
 */
open class ModelRootOwner<T : ModelTagElement>(
    val helpSolution: HelpSolution,
    val module: HelpModule,
    val file: VirtualFile,
    private val psiFile: XmlFile?,
    /** The one-based line of an element, by default in the file's own text. */
    private val startLine: (XmlElement) -> Int = { StringUtil.offsetToLineColumn(it.containingFile.text, it.textOffset).line + 1 },
) {
    /** The instance this file is being built for; its build-profile variables are interpolated. */
    @Volatile
    var product: String? = null

    // Counts the ids that generateId hands out. It starts at 0, so the first id ends in _1.
    private var idCounter = 0
    // Synchronized so that problems can be added from several threads. The LinkedHashSet keeps
    // problems in arrival order and stores equal problems once.
    val errors: MutableSet<RuntimeProblem> = Collections.synchronizedSet(LinkedHashSet())

    // root is null when there is no PSI file or the file has no root tag. By default, lazy
    // synchronizes, so the tree is built once.
    @Suppress("UNCHECKED_CAST")
    val root: T? by lazy { psiFile?.rootTag?.let { create(it, null) as T } }

    // An equal problem that was already reported is not stored again.
    fun addError(problem: RuntimeProblem) {
        errors.add(problem)
    }

    fun getStartLine(element: ModelBaseXmlElement<*>): Int = startLine(element.baseElement)

    // One counter serves every element name, so a call with chapter followed by one with title
    // gives chapter_1 and then title_2.
    internal fun generateId(elementName: String) = "${elementName}_${++idCounter}"

    // Tag names with no entry in FACTORIES fall back to a plain ModelTagElement.
    private fun create(tag: XmlTag, parent: ModelTagElement?): ModelTagElement =
        (FACTORIES[tag.name] ?: ::ModelTagElement)(this, parent, product, tag)

    // Only tags, text and entity references become elements. Other PSI children, such as
    // attributes or comments, are skipped.
    internal fun createChildren(parent: ModelTagElement): List<ModelBaseXmlElement<*>> = parent.baseElement.children.mapNotNull {
        when (it) {
            is XmlTag -> create(it, parent)
            is XmlText -> ModelTextElement(this, parent, it)
            is XmlEntityRef -> ModelEntityRefElement(this, parent, it)
            else -> null
        }
    }

    /**
     * ALL replaces each `%name%` that the instance's build-profile variables define; LOCAL replaces
     * none and writes each `%name%` as `&#37;name&#37;`.
     */
    fun interpolate(text: String, scope: InterpolationVariable.Scope): String = InterpolationVariable.PATTERN.replace(text) {
        // The variable's name without the percent signs; PATTERN allows letters, digits,
        // underscore, dot and hyphen.
        val name = it.groupValues[1]
        when (scope) {
            // The marker replaces each percent sign, so PATTERN no longer matches the result and a
            // later pass leaves it alone.
            InterpolationVariable.Scope.LOCAL -> "${ModelTextRepresentation.ESCAPED_MARKER}$name${ModelTextRepresentation.ESCAPED_MARKER}"
            // The instance's own build-profile variable wins over the global one. An undefined
            // variable is kept as written, so %unknown% stays %unknown%.
            InterpolationVariable.Scope.ALL -> module.buildProfiles.getString(product, name) ?: it.value
        }
    }

    // A factory shaped like the element constructors: it takes the owner, the parent, the product
    // and the PSI element.
    fun interface ElementProvider<B, E> {
        fun create(owner: ModelRootOwner<*>, parent: ModelTagElement?, product: String?, baseElement: B): E
    }

    object InterpolationVariable {
        internal val PATTERN = Regex("%([\\w.-]+)%")

        /**
         * LOCAL escapes variables and ALL resolves them.
         */
        enum class Scope { LOCAL, ALL }
    }

    private companion object {
        /**
         * A new tag class must be added here. Otherwise its tag is built as a plain
         * ModelTagElement, and is checks like those in renderContent will not match it.
         */
        val FACTORIES: Map<String, (ModelRootOwner<*>, ModelTagElement?, String?, XmlTag) -> ModelTagElement> = mapOf(
            "topic" to ::Topic, "title" to ::Title, "chapter" to ::Chapter, "code" to ::Code, "code-block" to ::CodeBlock,
            "procedure" to ::Procedure, "a" to ::A, "web-summary" to ::WebSummary, "card-summary" to ::CardSummary,
            "control" to ::Control, "path" to ::Path, "shortcut" to ::Shortcut, "ui-path" to ::UiPath, "seealso" to ::SeeAlso,
            "contribute-url" to ::ContributeUrl, "icon" to Icon.FACTORY::create, "instance-profile" to ::ProductProfile,
            "toc-element" to ::TocElement, "api-doc" to ::ApiDoc,
        )
    }
}
