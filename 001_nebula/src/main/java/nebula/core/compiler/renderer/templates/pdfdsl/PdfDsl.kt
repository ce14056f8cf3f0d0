/*
 * Adds a builder for tags with any name, and declares the note, tip and warning templates. In the
 * code here these three differ only in the element name they handle.
 */
package nebula.core.compiler.renderer.templates.pdfdsl

import kotlinx.html.HTMLTag
import kotlinx.html.Tag
import kotlinx.html.visit

/** A tag that kotlinx.html has no builder for, such as SVG's `path`. */
fun Tag.customTag(name: String, block: HTMLTag.() -> Unit) =
    HTMLTag(name, consumer, emptyMap(), null, inlineTag = false, emptyTag = false).visit(block)

internal class NoteTemplate : AbstractAdmonitionBlockTemplate() {
    override val elementName = "note"
}

internal class TipTemplate : AbstractAdmonitionBlockTemplate() {
    override val elementName = "tip"
}

internal class WarningTemplate : AbstractAdmonitionBlockTemplate() {
    override val elementName = "warning"
}
