/*
 * Walks the docs folder in sorted path order. For each file it prints annotations, resolved
 * references and inspection problems, then hint sizes, applying each problem's corrective actions
 * as it goes, so later output sees the edited file. After the walk it subscribes to profile change
 * events, runs each instance's colour menu, then clears the out folder, builds into it and lists
 * what was written. descendants and where supply the element walk and the file:line labels used in
 * the printed lines.
 */
package example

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
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.xml.XmlFile
import com.intellij.writerside.nebula.services.NebulaHelpSolutionWrapper
import com.intellij.writerside.ui.solution.SELECTED_TOC
import com.intellij.writerside.ui.solution.color.InstanceColorActionGroup
import java.awt.event.KeyEvent
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isRegularFile
import nebula.core.compiler.BuildPrinter
import nebula.util.startup.StarterStopper
import nebula.util.startup.StarterStopper.StartStopOptions
import stardust.project.HelpSolution
import stardust.project.dom.config.containers.ProductProfile

/**
 * Plays the IDE: opens a project on the docs folder, runs what the plug-in registers over every
 * file, shows each instance's colour menu, then builds every instance into the out folder.
 * Usage: Example <docs-folder> <out-folder>
 */
fun main(args: Array<String>) {
    // Both paths are made absolute and normalized, so relativize later gives clean relative paths.
    val docs = Path.of(args[0]).toAbsolutePath().normalize()
    val out = Path.of(args[1]).toAbsolutePath().normalize()
    val project = Project(docs.toString())
    val annotators = ExtensionPointName<Annotator>("com.intellij.annotator").extensionList
    val inspections = ExtensionPointName<LocalInspectionTool>("com.intellij.localInspection").extensionList
    val inlayProviders = ExtensionPointName<InlayHintsProvider<Any>>("com.intellij.codeInsight.inlayProvider").extensionList
    val editor = Editor(project, 16)

    // The sorted list is collected and the stream closed before any file is processed, and the
    // sort fixes the print order from run to run.
    for (path in Files.walk(docs).use { paths -> paths.filter { it.isRegularFile() }.sorted().toList() }) {
        // Files that the PSI manager cannot open are skipped.
        val file = PsiManager.getInstance(project).findFile(VirtualFile(path)) ?: continue
        println("== ${docs.relativize(path)} (${file.virtualFile.fileType.name})")
        val annotations = AnnotationHolder()
        file.descendants().forEach { element -> annotators.forEach { it.annotate(element, annotations) } }
        annotations.annotations.forEach { println("  ${it.severity} ${it.element?.where()}: ${it.message}") }
        for (element in file.descendants()) {
            // An unresolved reference prints null after the arrow.
            element.references.forEach { println("  reference ${element.text} at ${element.where()} -> ${it.resolve()?.let { target -> "${target.where()} ${target.text.lines().first()}" }}") }
        }
        for (tool in inspections.filter { it.isAvailableForFile(file) }) {
            val problems = ProblemsHolder(file)
            val visitor = tool.buildVisitor(problems, false, LocalInspectionToolSession(file))
            // The visitor is offered every element, so an inspection sees the tags as well as the
            // file.
            file.descendants().forEach { it.accept(visitor) }
            for (problem in problems.results) {
                println("  problem at ${problem.psiElement.where()}: ${problem.descriptionTemplate}")
                // Corrections are applied at once, so the files after this one and the build below
                // see the corrected tree.
                problem.fixes.forEach { it.applyFix(project, problem) }
                println("  after the fix: ${(file as XmlFile).rootTag?.text?.lines()?.first()}")
            }
        }
        for (provider in inlayProviders) {
            val sink = InlayHintsSink()
            // A provider that offers no collector for this file is skipped.
            val collector = provider.getCollectorFor(file, editor, provider.createSettings(), sink) ?: continue
            file.descendants().forEach { collector.collect(it, editor, sink) }
            sink.hints.forEach { println("  ${provider.name} hint at offset ${it.offset}: ${it.presentation.width}x${it.presentation.height}") }
        }
    }

    // Subscribed before the menus run, so each colour choice prints the id of its instance.
    project.messageBus.connect().subscribe(HelpSolution.STARDUST_INTERNAL_EVENTS, HelpSolution.InternalEventsListener { println("  event: solutionDomItemChanged(${(it as ProductProfile).xmlTag?.getAttributeValue("id")})") })
    for (product in NebulaHelpSolutionWrapper.getInstance(project).solution.products) {
        // Both come from the same solution's instance list, so each id finds its profile.
        val event = AnActionEvent(project, "SolutionTree", mapOf(SELECTED_TOC to HelpSolution.getInstance(project).getProductById(product.id)!!))
        val menu = InstanceColorActionGroup(false)
        menu.update(event)
        val entries = menu.getChildren(event)
        println("Colour menu of ${product.id}: enabled=${event.presentation.isEnabled}, " +
            entries.joinToString { "[${KeyEvent.getKeyText(it.shortcut!!.keyCode)}] ${it.templatePresentation.icon!!.iconWidth}px" })
        // Applies the first colour to each instance, which fires one event per instance.
        entries.first().actionPerformed(event)
    }

    // Removes earlier output, so the listing below shows only this build's files.
    out.toFile().deleteRecursively()
    // The frontend folder is taken as the docs folder's sibling.
    StarterStopper(StartStopOptions(out, docs.resolveSibling("frontend").toString()), BuildPrinter(System.out)).run(project)
    println("Written:")
    Files.walk(out).use { paths -> paths.filter { it.isRegularFile() }.sorted().forEach { println("  ${out.relativize(it)}") } }
}

/**
 * The element first, then its children depth first, which gives document order.
 */
private fun PsiElement.descendants(): List<PsiElement> = listOf(this) + children.flatMap { it.descendants() }

/**
 * offsetToLineColumn counts lines from zero, so one is added to print a 1-based line.
 */
private fun PsiElement.where() = "${containingFile.name}:${StringUtil.offsetToLineColumn(containingFile.text, textOffset).line + 1}"
