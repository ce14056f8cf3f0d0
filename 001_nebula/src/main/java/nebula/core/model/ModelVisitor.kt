/*
 * Walks the model tree by double dispatch: a tag element's accept calls visitTagElement, which
 * recurses into its children, and each tag-specific method defaults to that same plain descent.
 * Text and entity references are leaves that do nothing unless overridden. The text-collecting
 * subclass keeps one builder for its whole life, so text from every walk it makes adds up.
 */
package nebula.core.model

import nebula.core.content.article.tags.A
import nebula.core.content.article.tags.Chapter
import nebula.core.content.article.tags.Code
import nebula.core.content.article.tags.CodeBlock
import nebula.core.content.article.tags.Icon
import nebula.core.content.article.tags.Procedure
import nebula.core.content.article.tags.Title
import nebula.core.model.ModelRootOwner.InterpolationVariable

open class ModelVisitor {
    open fun visitTagElement(element: ModelTagElement) {
        element.children.forEach { it.accept(this) }
    }

    open fun visitTextElement(element: ModelTextElement) {}

    open fun visitEntityRef(element: ModelEntityRefElement) {}

    open fun visitCode(element: Code) = visitTagElement(element)

    open fun visitCodeBlock(element: CodeBlock) = visitTagElement(element)

    open fun visitTitle(element: Title) = visitTagElement(element)

    open fun visitChapter(element: Chapter) = visitTagElement(element)

    open fun visitProcedure(element: Procedure) = visitTagElement(element)

    open fun visitA(element: A) = visitTagElement(element)

    open fun visitIcon(element: Icon) = visitTagElement(element)
}

/** Collects text as it is visited. */
open class ModelTextContentVisitor : ModelVisitor() {
    private val builder = StringBuilder()

    val collectedText: String get() = builder.toString()

    fun appendContent(text: String) {
        builder.append(text)
    }
}

/** Whether every text below an element is blank once all variables are interpolated. */
class IsBlankModelTextCheck : ModelTextContentVisitor() {
    /**
     * Interpolates with every variable scope, so a text holding only variables that resolve to
     * whitespace counts as blank.
     */
    override fun visitTextElement(element: ModelTextElement) = appendContent(element.getInterpolatedText(InterpolationVariable.Scope.ALL))

    fun hasBlankTextContent(element: ModelTagElement): Boolean {
        // Text from earlier calls on this instance stays in the builder and counts toward the
        // result.
        element.accept(this)
        return collectedText.isBlank()
    }
}
