/*
 * Turns a Markdown topic into topic XML that the model can load. The commonmark parser and
 * renderer are built once, with the YAML front matter extension and block source spans. The parser
 * reads the file, and each top-level block is rendered to HTML and padded with newlines so that it
 * starts on its source line. Front matter values become escaped metadata, TopicXml wraps the body,
 * and the returned owner gets its start lines from the wrapped topic's getStartLineInContent.
 */
package com.intellij.writerside.nebula.markdown

import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.readText
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.xml.XmlFile
import nebula.core.content.article.tags.Topic
import nebula.core.model.ModelRootOwner
import nebula.core.project.HelpModule
import org.commonmark.ext.front.matter.YamlFrontMatterExtension
import org.commonmark.ext.front.matter.YamlFrontMatterVisitor
import org.commonmark.node.Heading
import org.commonmark.node.Node
import org.commonmark.node.Text
import org.commonmark.parser.IncludeSourceSpans
import org.commonmark.parser.Parser
import org.commonmark.renderer.html.HtmlRenderer
import org.apache.commons.text.StringEscapeUtils

/**
 * The XML declaration and the topic doctype, visible anywhere inside the module.
 */
internal const val PROLOG = """<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE topic SYSTEM "topic.dtd">"""

/** What the front matter, or the first `# ` heading, tells of a Markdown topic. */
class MarkdownMetadata(
    val title: String?,
    val auxId: String?,
    val keywords: String?,
    val meta: String?,
    val properties: List<Property>,
    val customPropsAsXmlAttributes: List<String>,
) {
    class Property(val name: String, val value: String)
}

/**
 * The parser and the renderer share one extension list, so both of them know the front matter
 * extension.
 */
private val extensions = listOf(YamlFrontMatterExtension.create())
/**
 * Block-level source spans give each top-level block the line index that the layout loop below
 * relies on.
 */
private val parser = Parser.builder().extensions(extensions).includeSourceSpans(IncludeSourceSpans.BLOCKS).build()
private val renderer = HtmlRenderer.builder().extensions(extensions).build()

/**
 * Reads a `.md` topic as XHTML-compatible XML wrapped in a topic. Each block starts on the line
 * it has in the `.md` file, so the problems of the topic name the lines of that file.
 */
fun loadMarkdownTopic(module: HelpModule, file: VirtualFile): ModelRootOwner<Topic> {
    val document = parser.parse(file.readText())
    // A key with several values is joined by commas, so every key maps to one string; for example,
    // keywords `[a, b]` becomes `a,b`.
    val frontMatter = YamlFrontMatterVisitor().also { document.accept(it) }.data.mapValues { it.value.joinToString(",") }
    // Only top-level nodes are searched, and the first level-one heading is used.
    val heading = generateSequence(document.firstChild, Node::getNext).firstOrNull { it is Heading && it.level == 1 }
    // The heading keeps only its direct Text children, so text inside emphasis or code spans is
    // left out of the title.
    val title = frontMatter["title"] ?: heading?.let { generateSequence(it.firstChild, Node::getNext).filterIsInstance<Text>().joinToString("") { t -> t.literal } }
    // The heading is unlinked only when it supplied the title, so it is not rendered again in the
    // body.
    if (frontMatter["title"] == null) heading?.unlink()

    val xml = StringBuilder()
    // Counts the newlines written so far, which is the zero-based source line the next block
    // starts on.
    var line = 0
    for (block in generateSequence(document.firstChild, Node::getNext)) {
        // A block with no source span stays on the current line. For example, with line at 2 and a
        // block at index 5, three newlines are appended first.
        val blockLine = block.sourceSpans.firstOrNull()?.lineIndex ?: line
        while (line < blockLine) {
            xml.append('\n')
            line++
        }
        // Trailing newlines are trimmed so that only the newlines inside the block advance the
        // line. A block that renders longer than its source pushes the blocks after it down, and
        // the while loop never moves them back up.
        val html = renderer.render(block).trimEnd()
        xml.append(html)
        line += html.count { it == '\n' }
    }

    // Values used as attributes are escaped for XML 1.1, while meta is passed as it stands.
    val attribute = { value: String -> StringEscapeUtils.escapeXml11(value) }
    // Every key other than the five named ones becomes a raw `name="value"` attribute string with
    // an escaped value, and last-modified is the only property.
    val metadata = MarkdownMetadata(
        title = title,
        auxId = frontMatter["help-id"]?.let(attribute),
        keywords = frontMatter["keywords"]?.let(attribute),
        meta = frontMatter["meta"],
        properties = frontMatter.filterKeys { it == "last-modified" }.map { MarkdownMetadata.Property(it.key, attribute(it.value)) },
        customPropsAsXmlAttributes = frontMatter.filterKeys { it !in setOf("title", "help-id", "keywords", "meta", "last-modified") }
            .map { "${it.key}=\"${attribute(it.value)}\"" },
    )
    val topicXml = TopicXml.wrapToTopicXml(xml.toString(), file.name, metadata, true)
    // Plain text is used when no language with the id XML is registered.
    val language = Language.findLanguageByID("XML") ?: PlainTextLanguage.INSTANCE
    val psiFile = PsiFileFactory.getInstance(module.ideaProject).createFileFromText(file.name, language, topicXml.xml) as XmlFile
    return ModelRootOwner(module.solution, module, file, psiFile) { topicXml.getStartLineInContent(it) }
}
