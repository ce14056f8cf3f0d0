/*
 * Gives each test its own copy of the example docs folder inside a new temp directory, lets it
 * rewrite files in that copy, runs the same start-stop build over it, and reads back what the
 * build wrote to out. The constructor's edit block runs after the copy, so its edits always land
 * in the copy. build sends the printer's progress into printed, which output returns as text, and
 * returns the same Docs so calls can chain.
 */
package nebula

import com.intellij.openapi.project.Project
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipFile
import kotlin.io.path.copyToRecursively
import kotlin.io.path.readText
import nebula.core.compiler.BuildPrinter
import nebula.util.startup.LlmsTxtOptions
import nebula.util.startup.StarterStopper
import nebula.util.startup.StarterStopper.StartStopOptions

/** A copy of example/docs, built as the host builds it. */
@OptIn(kotlin.io.path.ExperimentalPathApi::class)
class Docs(tmp: Path, edit: Docs.() -> Unit = {}) {
    // Every Docs gets a fresh directory, so out sits next to root there and never clashes with
    // another build's output.
    val root: Path = Files.createTempDirectory(tmp, "build").resolve("docs")
    val out: Path = root.resolveSibling("out")
    val printed = ByteArrayOutputStream()

    init {
        Path.of("../example/docs").copyToRecursively(root, followLinks = false)
        edit()
    }

    fun edit(file: String, from: String, to: String) = Files.writeString(root.resolve(file), root.resolve(file).readText().replace(from, to))

    fun build(vararg instances: String, flatXml: Boolean = false, llms: LlmsTxtOptions? = null, frontend: String = "../example/frontend") = apply {
        val options = StartStopOptions(out, frontend, instances = instances.toList(), flatXml = flatXml, llmsTxt = llms)
        StarterStopper(options, BuildPrinter(PrintStream(printed, true))).run(Project(root.toString()))
    }

    fun text(file: String) = out.resolve(file).readText()

    fun exists(file: String) = Files.exists(out.resolve(file))

    fun zipEntries(file: String) = ZipFile(out.resolve(file).toFile()).use { zip -> zip.entries().toList().map { it.name } }

    val output get() = printed.toString()
}
