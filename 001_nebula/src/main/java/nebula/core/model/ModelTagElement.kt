package nebula.core.model

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.xml.XmlTag
import nebula.core.compiler.RuntimeProblem
import nebula.core.content.article.tags.Topic
import nebula.core.project.HelpModule
import nebula.core.project.HelpSolution
import nebula.util.CapsUtils.CapsModifier

/**
 * A tag of the model. Its properties are the tag's attributes; every tag has an `id`, its own or a
 * generated one marked by the `_auto-generated-id` property.
 */
open class ModelTagElement(
    owner: ModelRootOwner<*>,
    parent: ModelTagElement?,
    private val product: String?,
    baseElement: XmlTag,
) : ModelBaseXmlElement<XmlTag>(owner, parent, baseElement) {
    private val properties = LinkedHashMap<String, String>().apply {
        baseElement.attributes.forEach { put(it.name, it.value.orEmpty()) }
        if ("id" !in this) {
            put("id", owner.generateId(baseElement.name))
            put(AUTO_GENERATED_ID, "true")
        }
    }

    val children: List<ModelBaseXmlElement<*>> = owner.createChildren(this)

    override val elementName: String get() = baseElement.name

    fun getProperty(name: String): String? = properties[name]

    fun hasProperty(name: String) = name in properties

    val propertyNames: List<String> get() = properties.keys.toList()

    /** The tag children by id. */
    val childElements: Map<String, ModelTagElement>
        get() = children.filterIsInstance<ModelTagElement>().associateBy { it.getProperty("id")!! }

    val isWithRealId: Boolean get() = !hasProperty(AUTO_GENERATED_ID)

    val module: HelpModule get() = owner.module

    val solution: HelpSolution get() = owner.helpSolution

    /** The instance this element was made for, else the one its file is being built for. */
    val productKey: String get() = product ?: owner.product.orEmpty()

    val containerFile: VirtualFile get() = owner.file

    /** The topic this element lies in. */
    val article: Topic? get() = generateSequence(this) { it.parent }.firstNotNullOfOrNull { it as? Topic }

    /** The `title` attribute, else the text of the `<title>` child. */
    val title: String? get() = getProperty("title") ?: getFirstChildElementByName("title")?.interpolateRecursivelyNoCaps()

    val textContent: String get() = extractTextContentRecursively()

    /** The element's own `caps`, else its parent's. */
    val capitalizeModifier: CapsModifier get() = localPropertyCapsValue() ?: parent?.capitalizeModifier ?: CapsModifier.ASWRITTEN

    open val isInlineElement: Boolean get() = false

    override fun accept(visitor: ModelVisitor) = visitor.visitTagElement(this)

    fun addError(problem: RuntimeProblem) = owner.addError(problem)

    fun <T> getDescendantElementsByType(type: Class<T>): List<T> = children.filterIsInstance<ModelTagElement>().flatMap {
        listOfNotNull(type.takeIf { t -> t.isInstance(it) }?.cast(it)) + it.getDescendantElementsByType(type)
    }

    fun getFirstChildElementByName(name: String): ModelTagElement? =
        children.firstNotNullOfOrNull { (it as? ModelTagElement)?.takeIf { tag -> tag.elementName == name } }

    /** Unique in a document of many topics: the topic's id, then the element's. */
    fun getGlobalPdfId(): String = listOfNotNull(article?.getProperty("id"), getProperty("id")).distinct().joinToString("_")

    companion object {
        const val AUTO_GENERATED_ID = "_auto-generated-id"
    }
}
