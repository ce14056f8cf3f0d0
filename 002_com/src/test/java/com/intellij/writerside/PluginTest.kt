/*
 * Drives the plug-in's registered extensions against a fresh copy of the example docs: the
 * annotator, reference resolution and rename, the start-page inspection with its corrective
 * action, icon inlay hints, and the instance colour menu. root copies the docs lazily, once per
 * test and after tmp is injected, and project opens on that copy. extension looks an extension up
 * by point name and type. Tests read files back through file(), so they see any edits the plug-in
 * made.
 */
package com.intellij.writerside

import com.intellij.codeInsight.hints.InlayHintsProvider
import com.intellij.codeInsight.hints.InlayHintsSink
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.LocalInspectionToolSession
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.Annotator
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.psi.PsiManager
import com.intellij.psi.xml.XmlAttributeValue
import com.intellij.psi.xml.XmlFile
import com.intellij.writerside.ui.solution.SELECTED_TOC
import com.intellij.writerside.ui.solution.color.InstanceColor
import com.intellij.writerside.ui.solution.color.InstanceColorActionGroup
import com.intellij.writerside.ui.solution.color.InstanceColorStateManager
import java.awt.event.KeyEvent
import java.nio.file.Path
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.copyToRecursively
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir
import stardust.project.HelpSolution

@OptIn(ExperimentalPathApi::class)
class PluginTest {
    @TempDir
    lateinit var tmp: Path

    private val root by lazy { tmp.resolve("docs").also { Path.of("../example/docs").copyToRecursively(it, followLinks = false) } }
    private val project by lazy { Project(root.toString()) }

    /**
     * single() fails the test when the point holds none, or more than one, extension of that type.
     */
    private inline fun <reified T : Any> extension(point: String) = ExtensionPointName<Any>("com.intellij.$point").extensionList.filterIsInstance<T>().single()

    private fun file(path: String): PsiFile = PsiManager.getInstance(project).findFile(VirtualFile(root.resolve(path)))!!

    /**
     * Lists the element first, then its subtree depth first, in document order.
     */
    private fun PsiElement.descendants(): List<PsiElement> = listOf(this) + children.flatMap { it.descendants() }

    /**
     * Compares against the value's text including its quotes, so only exact values match.
     */
    private fun values(file: PsiFile, text: String) = file.descendants().filterIsInstance<XmlAttributeValue>().filter { it.text == "\"$text\"" }

    @Test
    fun `the annotator warns on each property bundle or key that does not resolve in a topic`() {
        val holder = AnnotationHolder()
        // The annotator runs on both files, but the check after it shows that every warning comes
        // from the topic, so the tree file yields none.
        for (path in listOf("topics/overview.topic", "guide.tree")) file(path).descendants().forEach { extension<Annotator>("annotator").annotate(it, holder) }
        assertEquals(listOf("Unresolved property bundle: nosuch", "Unresolved property key: vendor", "Unresolved property key: nokey"), holder.annotations.map { it.message })
        assertTrue(holder.annotations.all { it.element!!.containingFile.name == "overview.topic" })
    }

    @Test
    fun `property references resolve to the bundle's file or the merged bundle, and to the key's line`() {
        // A key's text that stands earlier in a comment or another value is not where it is defined.
        root.resolve("product.propmaps").run { writeText(readText().replace("<propmaps>", "<propmaps><!-- vendor -->").replace("<prop key=\"edition\">", "<prop key=\"note\">edition</prop><prop key=\"edition\">")) }
        val topic = file("topics/overview.topic")
        val merged = values(topic, "labels").first().references.single().resolve() as PsiFile
        // The merged bundle lists each key as key=value, one per line, now including note.
        assertEquals(setOf("version=2.1", "note=edition", "edition=Community"), merged.text.lines().toSet())
        assertEquals("version=2.1", values(topic, "version").single().references.single().resolve()!!.text)
        assertEquals("edition=Community", values(topic, "edition").single().references.single().resolve()!!.text)
        // The topic's second vendor value resolves into the prop tag rather than into the comment.
        assertEquals("<prop key=\"vendor\">Example Corp</prop>", values(topic, "vendor")[1].references.single().resolve()!!.parent!!.text)
        val fromNotes = values(topic, "product")[1].references.single()
        assertEquals("product.propmaps", (fromNotes.resolve() as PsiFile).name)
        // Renaming the target to x.properties writes the bare name x into the attribute, which the
        // later check on the file's text confirms.
        assertEquals("x", (fromNotes.handleElementRename("x.properties") as XmlAttributeValue).value)
        assertContains(file("topics/overview.topic").text, """<property bundle="x" key="vendor" from-product="notes"/>""")
    }

    @Test
    fun `an instance without a start page is reported in its tree file, and the fix inserts one`() {
        val inspection = extension<LocalInspectionTool>("localInspection")
        // The inspection is not offered for a topic file.
        assertFalse(inspection.isAvailableForFile(file("topics/overview.topic")))
        fun problems(file: PsiFile) = ProblemsHolder(file).also { file.accept(inspection.buildVisitor(it, false, LocalInspectionToolSession(file))) }.results
        assertTrue(problems(file("guide.tree")).isEmpty())
        val problem = problems(file("notes.tree")).single()
        assertEquals("The instance has no start page", problem.descriptionTemplate)
        problem.fixes.single().applyFix(project, problem)
        // The corrective action inserts an empty start-page attribute, and that is enough to clear
        // the problem.
        assertEquals("", (file("notes.tree") as XmlFile).rootTag!!.getAttributeValue("start-page"))
        assertTrue(problems(file("notes.tree")).isEmpty())
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun `icon hints follow each resolved source, scaled to the line height`() {
        val provider = extension<InlayHintsProvider<*>>("codeInsight.inlayProvider") as InlayHintsProvider<Any>
        val topic = file("topics/overview.topic")
        val editor = Editor(project, 16)
        val sink = InlayHintsSink()
        val collector = provider.getCollectorFor(topic, editor, provider.createSettings(), sink)!!
        topic.descendants().forEach { collector.collect(it, editor, sink) }
        // Three resolved sources give three hints, each 16 high like the editor built above, with
        // widths that vary by icon.
        assertEquals(listOf(20 to 16, 25 to 16, 20 to 16), sink.hints.map { it.presentation.width to it.presentation.height })
        // The first hint sits right after the closing quote of src="star.svg".
        assertEquals(topic.text.indexOf("src=\"star.svg\"") + "src=\"star.svg\"".length, sink.hints.first().offset)
        val elsewhere = PsiFileFactory.getInstance(project).createFileFromText("x.topic", PlainTextLanguage.INSTANCE, topic.text)
        // A plain-text file gets no collector, even though its name and text are those of a topic.
        assertNull(provider.getCollectorFor(elsewhere, editor, provider.createSettings(), InlayHintsSink()))
    }

    @Test
    fun `the colour menu lists nine colours on digit keys and colours the selected instance`() {
        val product = HelpSolution.getInstance(project).getProductById("notes")!!
        // The event carries the notes profile as the selected instance.
        val event = AnActionEvent(project, "SolutionTree", mapOf(SELECTED_TOC to product))
        val menu = InstanceColorActionGroup(false)
        menu.update(event)
        assertTrue(event.presentation.isEnabled)
        val entries = menu.getChildren(event)
        // Nine entries, bound to the digit keys 1 to 9 in order.
        assertEquals((KeyEvent.VK_1..KeyEvent.VK_9).toList(), entries.map { it.shortcut!!.keyCode })
        assertTrue(entries.all { it.templatePresentation.icon!!.iconWidth == 16 })
        val published = mutableListOf<Any>()
        project.messageBus.connect().subscribe(HelpSolution.STARDUST_INTERNAL_EVENTS, HelpSolution.InternalEventsListener { published.add(it) })
        // The third entry picks the palette's fourth gradient, as asserted below. Performing it
        // publishes the profile on the internal events topic and gives the profile an icon.
        entries[2].actionPerformed(event)
        assertEquals(listOf<Any>(product), published)
        assertNotNull(product.icon)
        assertSame(InstanceColor.InstanceIconPalette.gradients[3], InstanceColorStateManager.getInstanceColorStateManager(project).getInstanceColor(product))
        // With no selected instance, the menu is disabled, hidden because this place is not the
        // window title, and empty.
        val none = AnActionEvent(project, "SolutionTree")
        menu.update(none)
        assertFalse(none.presentation.isEnabled || none.presentation.isVisible)
        assertEquals(0, menu.getChildren(none).size)
    }
}
