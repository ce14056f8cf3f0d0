/*
 * Model classes for the tags of a topic file, which ModelRootOwner creates according to each tag's
 * name. Some classes route a visitor to a dedicated visit method through accept. Others only give
 * their tag a type of its own, which lets code such as Renderer.renderContent filter them with is
 * checks. VisualAid marks images, and FlexiblyDisplayed parses size overrides from the width and
 * height attributes.
 */
package nebula.core.content.article.tags

import com.intellij.psi.xml.XmlTag
import java.time.Instant
import nebula.core.model.ModelRootOwner
import nebula.core.model.ModelTagElement
import nebula.core.model.ModelVisitor

/** A topic: the root of a `.topic` file, or of the XML a Markdown topic becomes. */
class Topic(owner: ModelRootOwner<*>, parent: ModelTagElement?, product: String?, baseElement: XmlTag) : ModelTagElement(owner, parent, product, baseElement) {
    /**
     * Throws if the topic has no id attribute.
     */
    val id: String get() = getProperty("id")!!

    /** The page's file name when the topic names one (`web-file-name`). */
    val webName: String? get() = getProperty("web-file-name")

    /**
     * The file's timestamp, read as milliseconds since the epoch. Instant.ofEpochMilli never
     * returns null, so this value is never null.
     */
    val filesystemLastModified: Instant? get() = Instant.ofEpochMilli(containerFile.timeStamp)
}

/**
 * Renderer.renderContent leaves Title out, because the page body writes the title as its own
 * heading.
 */
class Title(owner: ModelRootOwner<*>, parent: ModelTagElement?, product: String?, baseElement: XmlTag) : ModelTagElement(owner, parent, product, baseElement) {
    override fun accept(visitor: ModelVisitor) = visitor.visitTitle(this)
}

/**
 * Each accept override calls the visitor method for its own type, so a visitor can handle
 * chapters, code and the other tags without type checks.
 */
class Chapter(owner: ModelRootOwner<*>, parent: ModelTagElement?, product: String?, baseElement: XmlTag) : ModelTagElement(owner, parent, product, baseElement) {
    override fun accept(visitor: ModelVisitor) = visitor.visitChapter(this)
}

class Code(owner: ModelRootOwner<*>, parent: ModelTagElement?, product: String?, baseElement: XmlTag) : ModelTagElement(owner, parent, product, baseElement) {
    override fun accept(visitor: ModelVisitor) = visitor.visitCode(this)
}

class CodeBlock(owner: ModelRootOwner<*>, parent: ModelTagElement?, product: String?, baseElement: XmlTag) : ModelTagElement(owner, parent, product, baseElement) {
    override fun accept(visitor: ModelVisitor) = visitor.visitCodeBlock(this)
}

class Procedure(owner: ModelRootOwner<*>, parent: ModelTagElement?, product: String?, baseElement: XmlTag) : ModelTagElement(owner, parent, product, baseElement) {
    override fun accept(visitor: ModelVisitor) = visitor.visitProcedure(this)
}

class A(owner: ModelRootOwner<*>, parent: ModelTagElement?, product: String?, baseElement: XmlTag) : ModelTagElement(owner, parent, product, baseElement) {
    override fun accept(visitor: ModelVisitor) = visitor.visitA(this)
}

/**
 * renderContent leaves this out of a page's content, and CardSummary as well.
 */
class WebSummary(owner: ModelRootOwner<*>, parent: ModelTagElement?, product: String?, baseElement: XmlTag) : ModelTagElement(owner, parent, product, baseElement)

class CardSummary(owner: ModelRootOwner<*>, parent: ModelTagElement?, product: String?, baseElement: XmlTag) : ModelTagElement(owner, parent, product, baseElement)

/**
 * Like the classes that follow, this only gives the tag a distinct type and adds no behaviour.
 */
class Control(owner: ModelRootOwner<*>, parent: ModelTagElement?, product: String?, baseElement: XmlTag) : ModelTagElement(owner, parent, product, baseElement)

class Path(owner: ModelRootOwner<*>, parent: ModelTagElement?, product: String?, baseElement: XmlTag) : ModelTagElement(owner, parent, product, baseElement)

class Shortcut(owner: ModelRootOwner<*>, parent: ModelTagElement?, product: String?, baseElement: XmlTag) : ModelTagElement(owner, parent, product, baseElement)

class UiPath(owner: ModelRootOwner<*>, parent: ModelTagElement?, product: String?, baseElement: XmlTag) : ModelTagElement(owner, parent, product, baseElement)

class SeeAlso(owner: ModelRootOwner<*>, parent: ModelTagElement?, product: String?, baseElement: XmlTag) : ModelTagElement(owner, parent, product, baseElement)

/** A topic's own contribution link: its text is the URL, empty to drop the link. */
class ContributeUrl(owner: ModelRootOwner<*>, parent: ModelTagElement?, product: String?, baseElement: XmlTag) : ModelTagElement(owner, parent, product, baseElement) {
    /**
     * Trimmed, so text made only of whitespace counts as empty.
     */
    val url: String get() = textContent.trim()
}

/** An image shown in the documentation. */
interface VisualAid

/** An element whose displayed size the `width` and `height` attributes may override. */
interface FlexiblyDisplayed {
    /**
     * The two size parsers below read only through this, so it is the one member an implementer
     * must supply.
     */
    fun getProperty(name: String): String?

    fun parseWidthOverride(): Int? = getProperty("width")?.trim()?.toIntOrNull()

    /**
     * Parses the same way as width: the value is trimmed, so " 200 " gives 200. A missing
     * attribute, or a value such as 50% or 12px, yields null.
     */
    fun parseHeightOverride(): Int? = getProperty("height")?.trim()?.toIntOrNull()
}
