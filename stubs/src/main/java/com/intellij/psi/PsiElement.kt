// Stand-in for the IDE platform: the PSI tree of a file, its visitors and the services that make it.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.LightVirtualFile
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.readText
import com.intellij.lang.Language
import com.intellij.psi.impl.PsiElementBase
import com.intellij.psi.xml.XmlFile
import java.util.concurrent.ConcurrentHashMap

interface PsiElement {
    val text: String
    val textOffset: Int
    val textRange: TextRange
    val parent: PsiElement?
    val children: Array<PsiElement>
    val containingFile: PsiFile
    val project: Project
    val references: Array<PsiReference>
    fun accept(visitor: PsiElementVisitor)
}

/** A file that is not XML: it holds one element a line, each holding one leaf. */
open class PsiFile internal constructor(
    override val project: Project,
    val virtualFile: VirtualFile,
    text: String,
) : PsiElementBase(null, 0, text.length) {
    final override var text: String = text
        internal set

    val name: String get() = virtualFile.name

    init {
        build()
    }

    internal open fun build() {
        var start = 0
        for (line in text.split('\n')) {
            val lineElement = PsiElementBase(this, start, start + line.length)
            add(lineElement)
            lineElement.add(PsiElementBase(this, start, start + line.length))
            start += line.length + 1
        }
    }

    /** The deepest element whose range holds the offset. */
    fun findElementAt(offset: Int): PsiElement? {
        if (offset !in 0 until text.length) return null
        var element: PsiElement = this
        while (true) {
            element = element.children.lastOrNull { offset >= it.textRange.startOffset && offset < it.textRange.endOffset } ?: break
        }
        return element.takeIf { it !== this }
    }

    override fun accept(visitor: PsiElementVisitor) = visitor.visitFile(this)

    internal companion object {
        private val XML_EXTENSIONS = setOf("xml", "topic", "tree", "propmaps", "list")

        /** XML for the XML extensions and for in-memory text that starts with an XML declaration. */
        fun create(project: Project, file: VirtualFile, text: String): PsiFile =
            if (file.extension in XML_EXTENSIONS || (file is LightVirtualFile && text.startsWith("<?xml"))) XmlFile(project, file, text)
            else PsiFile(project, file, text)
    }
}

open class PsiElementVisitor {
    open fun visitElement(element: PsiElement) {}

    open fun visitFile(file: PsiFile) = visitElement(file)
}

open class XmlElementVisitor : PsiElementVisitor() {
    open fun visitXmlFile(file: XmlFile) = visitFile(file)
}

/** One PSI file a virtual file, kept for as long as the project. */
class PsiManager(private val project: Project) {
    private val files = ConcurrentHashMap<VirtualFile, PsiFile>()

    fun findFile(file: VirtualFile): PsiFile? =
        if (!file.exists || file.isDirectory) null
        else files.computeIfAbsent(file) { PsiFile.create(project, it, it.readText()) }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): PsiManager = project.getService(PsiManager::class.java)
    }
}

class PsiFileFactory(private val project: Project) {
    fun createFileFromText(name: String, language: Language, text: CharSequence): PsiFile =
        PsiFile.create(project, LightVirtualFile(name, text.toString()), text.toString())

    companion object {
        @JvmStatic
        fun getInstance(project: Project): PsiFileFactory = project.getService(PsiFileFactory::class.java)
    }
}
