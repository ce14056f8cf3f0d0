package nebula.core.compiler.renderer.article

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.cfg.ContextAttributes
import com.fasterxml.jackson.databind.ser.std.StdSerializer
import com.fasterxml.jackson.dataformat.xml.ser.ToXmlGenerator
import com.intellij.openapi.util.Pair
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path
import java.util.Collections
import nebula.core.compiler.GenerationInput
import nebula.core.compiler.renderer.CollectorKey
import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.templates.PdfCss
import nebula.core.compiler.renderer.templates.Template
import nebula.core.compiler.renderer.templates.pdfdsl.NoteTemplate
import nebula.core.compiler.renderer.templates.pdfdsl.SeeAlsoTemplate
import nebula.core.compiler.renderer.templates.pdfdsl.TipTemplate
import nebula.core.compiler.renderer.templates.pdfdsl.WarningTemplate
import nebula.core.config.product.ProductProfile
import nebula.core.content.article.tags.Topic
import nebula.core.model.ModelTagElement
import nebula.core.problems.ProblemHolder
import nebula.util.SdsUtil
import nebula.util.startup.StarterStopper
import org.apache.commons.io.FilenameUtils
import org.apache.commons.text.StringEscapeUtils

object ArticleRenderUtils {
    /** Escapes text for HTML whether or not it was escaped already. */
    @JvmStatic
    fun escapePotentiallyEscapedText(text: String?): String? = text?.let { StringEscapeUtils.escapeXml10(StringEscapeUtils.unescapeHtml4(it)) }
}

/** Renders the print-ready HTML, keeping the CSS rules of the classes it uses. */
class PdfRenderer(
    productProfile: ProductProfile,
    startStopOptions: StarterStopper.StartStopOptions,
    generationInput: GenerationInput,
    problemHolder: ProblemHolder,
) : Renderer(productProfile, startStopOptions, generationInput, problemHolder) {
    override val templates: Map<String, Template<*>> =
        super.templates + listOf(NoteTemplate(), TipTemplate(), WarningTemplate(), SeeAlsoTemplate()).associateBy { it.elementName }

    private val used: MutableSet<PdfCss> = Collections.synchronizedSet(LinkedHashSet())

    val usedCss: String get() = used.joinToString("\n") { it.rule }

    fun classes(vararg css: PdfCss): String {
        used.addAll(css)
        return css.joinToString(" ") { it.className }
    }
}

/** The files the pages use. */
object ResourcesCollector {
    @JvmField
    val KEY = CollectorKey<VirtualFile>("resources")
}

/** The flat XML of each topic, by its path below `topics/`. */
object FlatXmlCollector {
    @JvmField
    val COLLECTOR_KEY = CollectorKey<Pair<Path, String>>("flat-xml")

    /** The mapper hands the renderer to ExternalizedSerializer as a context attribute. */
    fun collect(renderer: Renderer, topic: Topic) {
        val mapper = SdsUtil.FLAT_XML_MAPPER.copy()
        mapper.setDefaultAttributes(ContextAttributes.getEmpty().withSharedAttribute(FlatXmlExternalContentCollector.COLLECTOR_KEY, renderer))
        renderer.collect(COLLECTOR_KEY, Pair(Path.of(topic.containerFile.name), mapper.writeValueAsString(topic)))
    }
}

/** The snippets taken out of each topic's flat XML, by topic file name. */
object FlatXmlExternalContentCollector {
    @JvmField
    val COLLECTOR_KEY = CollectorKey<Pair<String, String>>("flat-xml-external")

    /** The library topic the snippets of a topic go to. */
    fun autoIncludeName(topic: String) = FilenameUtils.getBaseName(topic) + "_auto-include.topic"

    const val LIBRARY_TEMPLATE = """<?xml version="1.0" encoding="UTF-8"?>
<topic id="%s_auto-include" title="Auto include" is-library="true">
%s
</topic>
"""
}

/**
 * Writes the element as an include of a snippet, and hands the snippet to the renderer that the
 * writer's attributes name.
 */
class ExternalizedSerializer<T : ModelTagElement>(type: Class<T>) : StdSerializer<T>(type) {
    override fun serialize(value: T, gen: JsonGenerator, provider: SerializerProvider) {
        val topicName = value.containerFile.name
        val id = value.getProperty("id")
        val snippet = "<snippet id=\"$id\">${SdsUtil.FLAT_XML_MAPPER_NO_INCLUDES.writeValueAsString(value)}</snippet>"
        (provider.getAttribute(FlatXmlExternalContentCollector.COLLECTOR_KEY) as Renderer?)
            ?.collect(FlatXmlExternalContentCollector.COLLECTOR_KEY, Pair(topicName, snippet))
        val writer = (gen as ToXmlGenerator).staxWriter
        writer.writeEmptyElement("include")
        writer.writeAttribute("from", FlatXmlExternalContentCollector.autoIncludeName(topicName))
        writer.writeAttribute("element-id", id)
    }
}
