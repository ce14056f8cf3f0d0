package nebula.core.model

import nebula.core.model.ModelRootOwner.InterpolationVariable
import nebula.util.CapsUtils.CapsModifier

/**
 * The text, within this tag element, without formatting and recursively from all the children.
 */
@JvmOverloads
fun ModelTagElement.interpolateRecursivelyNoCaps(interpolationScope: InterpolationVariable.Scope = InterpolationVariable.Scope.ALL): String =
    extractTextContentRecursively(CapsModifier.ASWRITTEN, interpolationScope)

/**
 * Plain text is checked after interpolating all variables; tag elements are checked by
 * IsBlankModelTextCheck; any other element kind throws.
 */
fun ModelBaseXmlElement<*>.hasBlankTextContent(): Boolean =
    when (this) {
        is ModelTextRepresentation ->
            getInterpolatedText(InterpolationVariable.Scope.ALL).isBlank()

        is ModelTagElement ->
            IsBlankModelTextCheck().hasBlankTextContent(this)

        else ->
            throw IllegalArgumentException("Unexpected class: ${this::class} for: ${this}")
    }

/**
 * Extracts human readable text from an element. The `caps` property is respected.
 */
@JvmOverloads
fun ModelTagElement.extractTextContentRecursively(
    overriddenModifier: CapsModifier? = null,
    interpolationScope: InterpolationVariable.Scope = InterpolationVariable.Scope.ALL,
): String {
    // An explicit override wins; otherwise the root's own caps modifier applies, because the
    // extractor ignores the root's local caps property.
    val modifier = overriddenModifier ?: capitalizeModifier
    val extractor = TextContentExtractor(this, modifier, interpolationScope)
    accept(extractor)
    return extractor.collectedText
}

/**
 * Same as extractTextContentRecursively, except that WebSummary and CardSummary subtrees
 * contribute no text.
 */
@JvmOverloads
fun ModelTagElement.extractSummaryTextContent(
    overriddenModifier: CapsModifier? = null,
    interpolationScope: InterpolationVariable.Scope = InterpolationVariable.Scope.ALL,
): String {
    val modifier = overriddenModifier ?: capitalizeModifier
    val extractor = SummaryTextContentExtractor(this, modifier, interpolationScope)
    accept(extractor)
    return extractor.collectedText
}

/**
 * Returns local caps value for a node, or null if the node does not define own caps property.
 */
internal fun ModelTagElement.localPropertyCapsValue(): CapsModifier? {
    val capsPropertyValue = getProperty("caps") ?: return null
    // An unrecognized caps value yields null, like a missing property, so the inherited modifier
    // stays in effect.
    return CapsModifier.entries.firstOrNull { it.value == capsPropertyValue }
}
