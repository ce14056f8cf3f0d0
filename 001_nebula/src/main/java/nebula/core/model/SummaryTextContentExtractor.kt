/*
 * Gathers an element's readable text as TextContentExtractor does, caps handling included, but
 * leaves out web and card summaries.
 */
package nebula.core.model

import nebula.core.content.article.tags.CardSummary
import nebula.core.content.article.tags.WebSummary
import nebula.core.model.ModelRootOwner.InterpolationVariable
import nebula.util.CapsUtils.CapsModifier

internal class SummaryTextContentExtractor(
    rootElement: ModelTagElement,
    capsOverride: CapsModifier,
    interpolationScope: InterpolationVariable.Scope = InterpolationVariable.Scope.ALL,

) : TextContentExtractor(
    rootElement,
    capsOverride,
    interpolationScope,
) {
    /**
     * Returning Unit without calling super skips the summary element and everything beneath it.
     */
    override fun visitTagElement(element: ModelTagElement) = when (element) {
        is WebSummary -> Unit
        is CardSummary -> Unit
        else -> super.visitTagElement(element)
    }
}
