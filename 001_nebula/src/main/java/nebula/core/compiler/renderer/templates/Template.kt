/*
 * Defines the template contract that Renderer uses to look up templates by element name. It also
 * defines a print variant whose templates expect a PdfRenderer, and the CSS classes the print
 * output may use. A PdfCss rule reaches the output only after PdfRenderer.classes has been called
 * with it.
 */
package nebula.core.compiler.renderer.templates

import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.article.PdfRenderer
import nebula.core.model.ModelTagElement

/** Renders the tags of one name. */
abstract class Template<T : ModelTagElement> {
    /**
     * The tag name under which the renderer's template map stores this template.
     */
    abstract val elementName: String

    /**
     * Returns the element's HTML. It may call back into renderer to render children or to collect
     * side data.
     */
    abstract fun render(renderer: Renderer, element: T): String
}

/** A template of the print-ready HTML. */
abstract class PdfTemplate<T : ModelTagElement> : Template<T>() {
    abstract fun doRender(renderer: PdfRenderer, element: T): String

    /**
     * The cast throws ClassCastException if a print template is registered on a plain Renderer.
     */
    override fun render(renderer: Renderer, element: T) = doRender(renderer as PdfRenderer, element)
}

/** A CSS class of the print-ready HTML, with its rule. */
abstract class PdfCss(val className: String, declarations: String) {
    /**
     * For example, FlexCss yields ".flex { display: flex; }".
     */
    val rule = ".$className { $declarations }"
}

object PromptCss : PdfCss("prompt", "margin: 16px 0; padding: 12px 16px; gap: 12px;")
object FlexCss : PdfCss("flex", "display: flex;")
object BorderedElementRoundedCss : PdfCss("bordered-rounded", "border: 1px solid; border-radius: 6px;")
object DetachedCss : PdfCss("detached", "page-break-inside: avoid;")
object NoteCss : PdfCss("prompt-note", "border-color: #359af2; background: #eef6fe;")
object TipCss : PdfCss("prompt-tip", "border-color: #2bc8bb; background: #eefbfa;")
object WarningCss : PdfCss("prompt-warning", "border-color: #f57236; background: #fef3ee;")
object PromptIconCss : PdfCss("prompt-icon", "flex: none; width: 24px; height: 24px;")
object PromptContentCss : PdfCss("prompt-content", "flex: auto;")
object PromptContentPCss : PdfCss("prompt-content-p", "margin: 0;")
object PromptTitleCss : PdfCss("prompt-title", "font-weight: bold; margin-bottom: 4px;")
object TopBottomBorderedElementCss : PdfCss("top-bottom-bordered", "border-top: 1px solid #ccc; border-bottom: 1px solid #ccc; padding: 8px 0;")
object SecondaryTitleCss : PdfCss("secondary-title", "font-size: 1.1em; margin: 0 0 8px;")
