/*
 * Turns a topic's model into HTML text. render picks a path by element kind: a tag goes to the
 * template registered under its element name, or else to renderTag, which writes the element back
 * out with its kept attributes and renders its children through renderChildren. Text nodes are
 * interpolated and then escaped. Templates call back into the same renderer for their children, so
 * recursion can pass through both templates and renderTag. While rendering, side data such as
 * files or flat XML is gathered under CollectorKeys into a concurrent map, which callers read
 * afterwards.
 */
package nebula.core.compiler.renderer

import java.util.concurrent.ConcurrentHashMap
import nebula.core.compiler.GenerationInput
import nebula.core.compiler.renderer.article.ArticleRenderUtils
import nebula.core.compiler.renderer.templates.Template
import nebula.core.compiler.renderer.templates.htmldsl.IconTemplate
import nebula.core.compiler.renderer.templates.htmldsl.PropertyTemplate
import nebula.core.compiler.renderer.templates.htmldsl.TopicTemplate
import nebula.core.config.product.ProductProfile
import nebula.core.content.article.tags.CardSummary
import nebula.core.content.article.tags.ContributeUrl
import nebula.core.content.article.tags.Title
import nebula.core.content.article.tags.Topic
import nebula.core.content.article.tags.WebSummary
import nebula.core.model.ModelBaseXmlElement
import nebula.core.model.ModelRootOwner.InterpolationVariable
import nebula.core.model.ModelTagElement
import nebula.core.model.ModelTextRepresentation
import nebula.core.problems.ProblemHolder
import nebula.util.startup.StarterStopper

/** Names the data of one kind that renderers collect. */
class CollectorKey<E>(private val name: String) {
    /**
     * equals is not overridden, so keys compare by identity: two keys with the same name fill
     * separate collectors.
     */
    override fun toString() = name
}

class Collector<T>(val storedData: T)

/**
 * Renders a topic: each tag with the template for its name, else as an element of the same name
 * with its attributes and children; text is escaped after every variable is interpolated.
 */
open class Renderer(
    val productProfile: ProductProfile,
    val startStopOptions: StarterStopper.StartStopOptions,
    val generationInput: GenerationInput,
    val problemHolder: ProblemHolder,
) {
    /**
     * Keyed by each template's elementName; if two templates share a name, associateBy keeps the
     * last one. PdfRenderer overrides this to add its own templates.
     */
    protected open val templates: Map<String, Template<*>> = listOf(TopicTemplate(), IconTemplate(), PropertyTemplate()).associateBy { it.elementName }

    /**
     * Concurrent map, so collectors for different keys can be created from several threads.
     */
    private val collectors = ConcurrentHashMap<CollectorKey<*>, Collector<*>>()

    /**
     * The cast is unchecked, so T must match what was stored. collect always stores a
     * MutableList<E>, which means T is List<E> for any key that collect fills.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getCollector(key: CollectorKey<*>): Collector<T>? = collectors[key] as Collector<T>?

    fun <E> getCollectorStoredDataIfAny(key: CollectorKey<E>): List<E> = getCollector<List<E>>(key)?.storedData.orEmpty()

    /**
     * The first item for a key creates its list, and later items are appended in call order.
     * getCollector hands out that same list, so data read early also shows items collected later.
     */
    @Suppress("UNCHECKED_CAST")
    fun <E> collect(key: CollectorKey<E>, item: E) {
        (collectors.getOrPut(key) { Collector(mutableListOf<E>()) }.storedData as MutableList<E>).add(item)
    }

    /**
     * Text is interpolated with every build-profile variable and then escaped. The !! holds
     * because escaping non-null text gives non-null text. Any other element kind renders as an
     * empty string.
     */
    @Suppress("UNCHECKED_CAST")
    fun render(element: ModelBaseXmlElement<*>): String = when (element) {
        is ModelTagElement -> (templates[element.elementName] as Template<ModelTagElement>?)?.render(this, element) ?: renderTag(element)
        is ModelTextRepresentation -> ArticleRenderUtils.escapePotentiallyEscapedText(element.getInterpolatedText(InterpolationVariable.Scope.ALL))!!
        else -> ""
    }

    /**
     * Rendered children are joined in document order with no separator.
     */
    fun renderChildren(element: ModelTagElement): String = element.children.joinToString("") { render(it) }

    /** The topic's content: its children less the title, summaries and contribution link. */
    fun renderContent(topic: Topic): String =
        topic.children.filterNot { it is Title || it is ContributeUrl || it is WebSummary || it is CardSummary }.joinToString("") { render(it) }

    /**
     * Example: <b class="x">a&amp;b</b> comes out unchanged. Attribute values and text are
     * unescaped and then escaped again, so entities that are already there are not doubled.
     */
    private fun renderTag(element: ModelTagElement): String = buildString {
        append('<').append(element.elementName)
        for (name in element.propertyNames.filter { it != ModelTagElement.AUTO_GENERATED_ID && (it != "id" || element.isWithRealId) }) {
            append(' ').append(name).append("=\"").append(ArticleRenderUtils.escapePotentiallyEscapedText(element.getProperty(name))).append('"')
        }
        // Every tag gets an explicit closing tag, even when it has no children, for example
        // <br></br>.
        append('>').append(renderChildren(element)).append("</").append(element.elementName).append('>')
    }
}
