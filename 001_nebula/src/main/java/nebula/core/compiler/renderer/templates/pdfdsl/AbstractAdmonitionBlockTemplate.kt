/*
 * Renders an admonition element as an HTML string for the PDF output: a blockquote holding an SVG
 * icon and a content div with an optional title followed by the element's rendered children. The
 * subclass's elementName picks both the color class and the icon path, and renderer.classes turns
 * the style objects into class values. The kotlinx.html builder runs top to bottom, so the output
 * keeps that order.
 */
package nebula.core.compiler.renderer.templates.pdfdsl

import com.intellij.internal.statistic.eventLog.util.StringUtil

import kotlinx.html.blockQuote
import kotlinx.html.div
import kotlinx.html.stream.createHTML
import kotlinx.html.svg
import kotlinx.html.unsafe

import nebula.core.compiler.renderer.article.ArticleRenderUtils
import nebula.core.compiler.renderer.article.PdfRenderer
import nebula.core.compiler.renderer.templates.BorderedElementRoundedCss
import nebula.core.compiler.renderer.templates.DetachedCss
import nebula.core.compiler.renderer.templates.FlexCss
import nebula.core.compiler.renderer.templates.NoteCss
import nebula.core.compiler.renderer.templates.PdfCss
import nebula.core.compiler.renderer.templates.PdfTemplate
import nebula.core.compiler.renderer.templates.PromptContentCss
import nebula.core.compiler.renderer.templates.PromptContentPCss
import nebula.core.compiler.renderer.templates.PromptCss
import nebula.core.compiler.renderer.templates.PromptIconCss
import nebula.core.compiler.renderer.templates.PromptTitleCss
import nebula.core.compiler.renderer.templates.TipCss
import nebula.core.compiler.renderer.templates.WarningCss
import nebula.core.compiler.renderer.templates.htmldsl.includeChildren
import nebula.core.model.ModelTagElement

internal abstract class AbstractAdmonitionBlockTemplate : PdfTemplate<ModelTagElement>() {
    /**
     * SVG path data for the note icon, copied verbatim into the d attribute of the icon's path
     * element.
     */
    private val noteIconPath =
        "M21 12a9 9 0 1 1-9-9 9 9 0 0 1 9 9zM10.5 7.5A1.5 1.5 0 1 0 12 6a1.5 1.5 0 0 0-1.5 1.5zm-.5 3.54v1h1V18h2v-6a.96.96 0 0 0-.96-.96z"

    private val tipIconPath =
        "M18.339 7a6.982 6.982 0 0 0-6.3 4 6.982 6.982 0 0 0-6.3-4H3v10h2.739a6.983 6.983 0 0 1 6.3 4 6.582 6.582 0 0 1 6-4.033h2.994L21 7z"

    private val warningIconPath =
        "M12.946 3.552L21.52 18.4c.424.735.33 1.6-.519 1.6H3.855c-.85 0-1.817-.865-1.392-1.6l8.573-14.848a1.103 1.103 0 0 1 1.91 0zm.545 12.948a1.5 1.5 0 1 0-1.5 1.5 1.5 1.5 0 0 0 1.5-1.5zM13 8h-2v5h2z"

    override fun doRender(renderer: PdfRenderer, element: ModelTagElement): String {
        // Only "note" and "warning" get their own color class; any other elementName, including
        // "tip", gets TipCss.
        val colorCss: PdfCss = if (elementName == "note") {
            NoteCss
        } else if (elementName == "warning") {
            WarningCss
        } else {
            TipCss
        }
        // createHTML(true, false) pretty-prints the output and does not use XHTML-style empty
        // tags.
        return createHTML(true, false).blockQuote(
            classes = renderer.classes(
                PromptCss,
                FlexCss,
                BorderedElementRoundedCss,
                colorCss,
                DetachedCss
            )
        ) {
            svg(classes = renderer.classes(PromptIconCss)) {
                customTag("path") {
                    // The icon is chosen apart from the color: "note" and "tip" map to their own
                    // paths, and every other name gets the warning path.
                    attributes["d"] = when (elementName) {
                        "note" -> noteIconPath
                        "tip" -> tipIconPath
                        else -> warningIconPath
                    }
                }
            }
            div(classes = renderer.classes(PromptContentCss, PromptContentPCss)) {
                // The helper may return null, so the title div is written only for a non-blank
                // result; a title of only spaces yields no title div.
                val titleExtracted = ArticleRenderUtils.escapePotentiallyEscapedText(element.title)
                if (titleExtracted != null && !StringUtil.isEmptyOrSpaces(titleExtracted)) div(renderer.classes(PromptTitleCss)) {
                    // unsafe writes the title as raw markup without kotlinx.html escaping.
                    unsafe {
                        +titleExtracted
                    }
                }
                // Children follow the title inside the same content div.
                includeChildren(renderer, element)
            }
        }
    }
}
