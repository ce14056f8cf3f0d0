package com.intellij.writerside.nebula.markdown

import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.xml.XmlElement
import org.apache.commons.text.StringEscapeUtils
import java.text.MessageFormat

internal data class TopicXml(val xml: String, private val firstContentLine: Int) {

  /**
   * Inclusive
   */
  fun getStartLineInContent(baseElement: XmlElement): Int {
    // The line from `offsetToLineColumn` is zero-based, counted over the whole text of the
    // element's containing file.
    val startLineInXml = StringUtil.offsetToLineColumn(baseElement.containingFile.text, baseElement.textOffset)
    return documentLineIndexToContentLineIndex(startLineInXml.line)
  }

  private fun documentLineIndexToContentLineIndex(documentLine: Int): Int {
    return documentLine - firstContentLine
  }

  companion object {
    private const val WRAPPER = """<topic xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
    xsi:noNamespaceSchemaLocation="{7}"
    id="{0}" title="{1}"{3}{4}{6}{8}>
    {5}
    {2}
</topic>"""

    /**
     * Zero-based line of `WRAPPER` on which the `{5}` placeholder sits, with the `{2}` body on the
     * line after it.
     */
    private val WRAPPER_INSIDE_TAG_FIRST_LINE = 3

    @JvmStatic
    @Suppress("DEPRECATION")
    fun wrapToTopicXml(xmlInside: String, id: String, metadata: MarkdownMetadata, addProlog: Boolean): TopicXml {
      val withoutProlog = MessageFormat.format(
        WRAPPER,
        /*{0}*/id.substringBeforeLast(".md"),
        /*{1}*/StringEscapeUtils.escapeXml11(metadata.title ?: ""),
        /*{2}*/xmlInside,
        /*{3}*/metadata.auxId?.let { " help-id=\"$it\"" }.orEmpty(),
        /*{4}*/metadata.keywords?.takeIf { it.isNotBlank() }?.let { " meta-keywords=\"$it\"" }.orEmpty(),
        /*{5}*/metadata.meta?.takeIf { it.isNotBlank() }?.let { " $it" }.orEmpty(),
        /*{6}*/metadata.customPropsAsXmlAttributes.takeIf { it.isNotEmpty() }?.joinToString(separator = " ", prefix = " ").orEmpty(),
        /*{7}*/"https://resources.jetbrains.com/writerside/1.0/topic.v2.xsd",
        /*{8}*/metadata.properties.firstOrNull { it.name == "last-modified" }?.let { " ${it.name}=\"${it.value}\"" }.orEmpty(),
      )
      return if (addProlog) {
        val PROLOG_IS_2_LINES = 2
        // The prolog and the newline after it are counted as two extra lines in front of the
        // wrapper.
        TopicXml(PROLOG + "\n" + withoutProlog, PROLOG_IS_2_LINES + WRAPPER_INSIDE_TAG_FIRST_LINE)
      }
      else {
        TopicXml(withoutProlog, WRAPPER_INSIDE_TAG_FIRST_LINE)
      }
    }
  }
}
