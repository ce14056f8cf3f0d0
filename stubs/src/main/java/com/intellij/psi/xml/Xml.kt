// Stand-in for the IDE platform: the XML PSI, built by one small scanner that keeps the true offsets
// of every tag, attribute, text and entity reference.
package com.intellij.psi.xml

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile
import com.intellij.psi.XmlElementVisitor
import com.intellij.psi.impl.PsiElementBase

interface XmlElement : PsiElement

class XmlFile internal constructor(project: Project, virtualFile: VirtualFile, text: String) :
    PsiFile(project, virtualFile, text), XmlElement {

    /**
     * Tags sit directly under the file here; on the platform the file holds an XmlDocument with
     * the prolog and root tag, so the root tag's parent is that document.
     */
    val rootTag: XmlTag? get() = children.firstNotNullOfOrNull { it as? XmlTag }

    override fun accept(visitor: PsiElementVisitor) =
        if (visitor is XmlElementVisitor) visitor.visitXmlFile(this) else visitor.visitFile(this)

    /** Replaces the text and builds the tree anew. */
    internal fun reparse(newText: String) {
        text = newText
        endOffset = newText.length
        clear()
        build()
    }

    override fun build() {
        val text = text
        val open = ArrayDeque<PsiElementBase>().apply { add(this@XmlFile) }
        var i = 0
        fun skipPast(end: String) = text.indexOf(end, i).let { if (it < 0) text.length else it + end.length }
        while (i < text.length) {
            when {
                // Comments, processing instructions and declarations leave no element here, unlike
                // the platform's XmlComment, XmlProcessingInstruction and XmlDoctype.
                text.startsWith("<!--", i) -> i = skipPast("-->")
                text.startsWith("<![CDATA[", i) -> skipPast("]]>").let { open.last().add(XmlText(this, i, it)); i = it }
                text.startsWith("<?", i) -> i = skipPast("?>")
                text.startsWith("<!", i) -> i = if (text.indexOf('[', i) in i until text.indexOf('>', i)) skipPast("]>") else skipPast(">")
                // Closes whichever tag was opened last, whatever the name; the platform's parser
                // matches end tags to start tags by name.
                text.startsWith("</", i) -> {
                    i = skipPast(">")
                    (open.removeLastOrNull() as? XmlTag)?.endOffset = i
                }
                text[i] == '<' -> i = scanTag(i, open)
                else -> {
                    val end = text.indexOf('<', i).let { if (it < 0) text.length else it }
                    var start = i
                    for (ref in ENTITY_REF.findAll(text.substring(i, end))) {
                        val refStart = i + ref.range.first
                        if (refStart > start) open.last().add(XmlText(this, start, refStart))
                        open.last().add(XmlEntityRef(this, refStart, i + ref.range.last + 1))
                        start = i + ref.range.last + 1
                    }
                    if (end > start) open.last().add(XmlText(this, start, end))
                    i = end
                }
            }
        }
    }

    private fun scanTag(start: Int, open: ArrayDeque<PsiElementBase>): Int {
        var i = start + 1
        while (i < text.length && !text[i].isWhitespace() && text[i] !in "/>") i++
        val tag = XmlTag(this, start, text.substring(start + 1, i))
        open.last().add(tag)
        while (true) {
            while (i < text.length && text[i].isWhitespace()) i++
            if (i >= text.length || text[i] in "/>") break
            val nameStart = i
            while (i < text.length && !text[i].isWhitespace() && text[i] !in "=/>") i++
            val attribute = XmlAttribute(this, nameStart, text.substring(nameStart, i))
            while (i < text.length && text[i] in "= \t\r\n") i++
            if (i < text.length && text[i] in "\"'") {
                val valueEnd = text.indexOf(text[i], i + 1).let { if (it < 0) text.length else it + 1 }
                attribute.add(XmlAttributeValue(this, i, valueEnd))
                i = valueEnd
            }
            attribute.endOffset = i
            tag.add(attribute)
        }
        tag.headEnd = i
        val selfClosing = text.startsWith("/>", i)
        i = text.indexOf('>', i).let { if (it < 0) text.length else it + 1 }
        if (selfClosing) tag.endOffset = i else open.add(tag)
        return i
    }

    private companion object {
        val ENTITY_REF = Regex("&(?!(amp|lt|gt|quot|apos);)[A-Za-z_][\\w.-]*;")
    }
}

class XmlTag internal constructor(file: XmlFile, start: Int, val name: String) : PsiElementBase(file, start, file.text.length), XmlElement {
    /** Where the start tag's `>` or `/>` stands: a new attribute goes there. */
    internal var headEnd = start

    val attributes: Array<XmlAttribute> get() = children.filterIsInstance<XmlAttribute>().toTypedArray()
    val subTags: Array<XmlTag> get() = children.filterIsInstance<XmlTag>().toTypedArray()
    val parentTag: XmlTag? get() = parent as? XmlTag

    fun getAttribute(name: String): XmlAttribute? = attributes.firstOrNull { it.name == name }

    fun getAttributeValue(name: String): String? = getAttribute(name)?.value

    /** Rewrites the file's text with the attribute set, rebuilds its tree and gives the new attribute. */
    fun setAttribute(name: String, value: String): XmlAttribute? {
        val file = containingFile as XmlFile
        val escaped = value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")
        val old = getAttribute(name)
        val newText = if (old != null) file.text.replaceRange(old.startOffset, old.endOffset, "$name=\"$escaped\"")
        else file.text.substring(0, headEnd) + " $name=\"$escaped\"" + file.text.substring(headEnd)
        // Rebuilds the whole tree, so this tag and all elements taken before are left with stale
        // offsets; on the platform the tag stays valid and is changed in place within a write
        // action.
        file.reparse(newText)
        return (file.findElementAt(startOffset) as? XmlTag)?.getAttribute(name)
    }
}

class XmlAttribute internal constructor(file: XmlFile, start: Int, val name: String) : PsiElementBase(file, start, start), XmlElement {
    override val parent: XmlTag? get() = super.parent as XmlTag?
    val valueElement: XmlAttributeValue? get() = children.firstNotNullOfOrNull { it as? XmlAttributeValue }
    val value: String? get() = valueElement?.value
}

class XmlAttributeValue internal constructor(file: XmlFile, start: Int, end: Int) : PsiElementBase(file, start, end), XmlElement {
    /** The text within the quotes, its entities decoded. */
    val value: String
        get() = text.substring(1, maxOf(1, text.length - 1))
            .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")
}

class XmlText internal constructor(file: XmlFile, start: Int, end: Int) : PsiElementBase(file, start, end), XmlElement

/** A `&name;` that is not one of XML's five predefined entities. */
class XmlEntityRef internal constructor(file: XmlFile, start: Int, end: Int) : PsiElementBase(file, start, end), XmlElement
