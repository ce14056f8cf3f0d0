package nebula.core.model

import com.intellij.openapi.progress.ProgressIndicatorProvider

import java.util.ArrayDeque
import java.util.Deque

import nebula.core.content.article.tags.A
import nebula.core.content.article.tags.Chapter
import nebula.core.content.article.tags.Code
import nebula.core.content.article.tags.CodeBlock
import nebula.core.content.article.tags.Procedure
import nebula.core.content.article.tags.Title
import nebula.core.model.ModelRootOwner.InterpolationVariable
import nebula.util.CapsUtils.CapsModifier
import nebula.util.capitalize

/**
 * Extracts human readable text from an element starting from [rootElement]. The `caps` property of intermediate
 * nodes is respected as well, whereas the value of `caps` property of the root node is not.
 */
internal open class TextContentExtractor(
    private val rootElement: ModelTagElement,

    /**
     * [rootElement] is used only to extract text from it.
     * A correct override for [rootElement] should be calculated by the caller. [rootElement] will not be used to
     * check local properties.
     */
    private val capsOverride: CapsModifier,

    private val interpolationScope: InterpolationVariable.Scope = InterpolationVariable.Scope.ALL,
) : ModelTextContentVisitor() {
    /**
     * The bottom entry is the caller's modifier for the root and is never popped, so peek always
     * returns a value.
     */
    private val modifiersStack: Deque<CapsModifier> = ArrayDeque<CapsModifier>().apply {
        push(capsOverride)
    }

    /**
     * The root's own caps property is ignored because the caller has already folded it into
     * capsOverride.
     */
    private fun mayBeOverriddenCapsValue(element: ModelTagElement): CapsModifier? =
        if (element != rootElement) element.localPropertyCapsValue() else null

    /**
     * A modifier is pushed only when the element defines one and popped after its children, so
     * nested text uses the nearest ancestor's caps.
     */
    private fun visitElementWithLocalCap(
        element: ModelTagElement,
        localCaps: CapsModifier?,
    ) {
        // Checking cancellation per element lets a long traversal be aborted.
        ProgressIndicatorProvider.checkCanceled()
        if (localCaps != null) {
            modifiersStack.push(localCaps)
        }
        visitTagElement(element)
        if (localCaps != null) {
            modifiersStack.pop()
        }
    }

    /**
     * Code text is always kept as written, whatever caps its ancestors or its own property
     * specify.
     */
    override fun visitCode(element: Code) {
        visitElementWithLocalCap(element, CapsModifier.ASWRITTEN)
    }

    override fun visitCodeBlock(element: CodeBlock) {
        visitElementWithLocalCap(element, CapsModifier.ASWRITTEN)
    }

    /**
     * Titles, chapters, procedures and links honour their own caps property, except at the root.
     */
    override fun visitTitle(element: Title) {
        val localCaps = mayBeOverriddenCapsValue(element)
        visitElementWithLocalCap(element, localCaps)
    }

    override fun visitChapter(element: Chapter) {
        val localCaps = mayBeOverriddenCapsValue(element)
        visitElementWithLocalCap(element, localCaps)
    }

    override fun visitProcedure(element: Procedure) {
        val localCaps = mayBeOverriddenCapsValue(element)
        visitElementWithLocalCap(element, localCaps)
    }

    override fun visitA(element: A) {
        val localCaps = mayBeOverriddenCapsValue(element)
        visitElementWithLocalCap(element, localCaps)
    }

    override fun visitTextElement(element: ModelTextElement) {
        ProgressIndicatorProvider.checkCanceled()
        // Text is capitalized with the innermost modifier currently on the stack.
        appendContent(capitalize(modifiersStack.peek(), element.getInterpolatedText(interpolationScope), element))
    }
}
