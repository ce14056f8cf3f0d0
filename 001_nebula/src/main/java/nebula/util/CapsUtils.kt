package nebula.util

import nebula.core.model.ModelBaseXmlElement

object CapsUtils {
    /** The values of the `caps` attribute. */
    enum class CapsModifier(val value: String) {
        ASWRITTEN("aswritten"),
        UPPER("upper"),
        LOWER("lower"),
        TITLE("title"),
        SENTENCE("sentence"),
    }
}

/**
 * Title case raises the first letter of each word; sentence case raises the first letter of the
 * text when the element is the first content of its parent, and leaves the rest as written.
 */
fun capitalize(modifier: CapsUtils.CapsModifier, text: String, element: ModelBaseXmlElement<*>): String = when (modifier) {
    CapsUtils.CapsModifier.ASWRITTEN -> text
    CapsUtils.CapsModifier.UPPER -> text.uppercase()
    CapsUtils.CapsModifier.LOWER -> text.lowercase()
    CapsUtils.CapsModifier.TITLE -> text.replace(Regex("\\b\\p{Ll}")) { it.value.uppercase() }
    CapsUtils.CapsModifier.SENTENCE ->
        if (element.parent?.children?.firstOrNull() === element) text.replaceFirstChar { it.uppercase() } else text
}
