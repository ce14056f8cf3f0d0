/*
 * Renders a see-also element as a bordered div for the PDF output, carrying the element's global
 * PDF id and an optional section attribute, then a heading and the rendered children.
 */
package nebula.core.compiler.renderer.templates.pdfdsl

import kotlinx.html.div
import kotlinx.html.h4
import kotlinx.html.id
import kotlinx.html.stream.createHTML

import nebula.core.compiler.renderer.article.PdfRenderer
import nebula.core.compiler.renderer.templates.DetachedCss
import nebula.core.compiler.renderer.templates.PdfTemplate
import nebula.core.compiler.renderer.templates.SecondaryTitleCss
import nebula.core.compiler.renderer.templates.TopBottomBorderedElementCss
import nebula.core.compiler.renderer.templates.htmldsl.includeChildren
import nebula.core.compiler.renderer.templates.htmldsl.optionalSectionAttribute
import nebula.core.content.article.tags.SeeAlso
import nebula.util.i18n.NebulaBundle

internal class SeeAlsoTemplate : PdfTemplate<SeeAlso>() {
    override val elementName: String = "seealso"

    /**
     * createHTML(false) turns pretty printing off, so no line breaks or indentation are added.
     */
    override fun doRender(renderer: PdfRenderer, element: SeeAlso): String = createHTML(false).div(
        classes = renderer.classes(TopBottomBorderedElementCss, DetachedCss)
    ) {
        id = element.getGlobalPdfId()
        optionalSectionAttribute(element)
        h4(renderer.classes(SecondaryTitleCss)) {
            +(element.title ?: NebulaBundle.message("pdf.render.see.also"))
        }
        includeChildren(renderer, element)
    }
}
