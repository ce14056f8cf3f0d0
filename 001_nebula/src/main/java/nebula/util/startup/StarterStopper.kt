package nebula.util.startup

import com.intellij.openapi.project.Project
import com.intellij.writerside.nebula.services.NebulaHelpSolutionWrapper
import java.nio.file.Path
import nebula.core.compiler.BuildPrinter
import nebula.core.compiler.PayloadDeliverer
import nebula.core.compiler.ProductCompiler
import nebula.core.compiler.ProductCompiler.CompilationResults

/** The build: compiles each asked instance of the project's solution and delivers its output. */
class StarterStopper(private val options: StartStopOptions, private val printer: BuildPrinter) {

    /** Builds the instances the options name, else every instance that is not a library. */
    fun run(project: Project): List<CompilationResults> {
        val solution = NebulaHelpSolutionWrapper.getInstance(project).solution
        val products = if (options.instances.isEmpty()) solution.products.filterNot { it.isLibrary }
        else options.instances.map { solution.getProductById(it) ?: throw IllegalArgumentException("No instance '$it'") }
        return products.map { product ->
            printer.println("Building ${product.id}")
            ProductCompiler(options, printer).compile(product).also {
                PayloadDeliverer(printer, products.size > 1, options.llmsTxt).deliver(it)
            }
        }
    }

    /**
     * An instance's site goes to `<outputDirectory>/<id>`, its archives to [targetDir]. [frontend]
     * is the URL of the pages' scripts and styles, or a local folder or `.zip` that is copied.
     */
    class StartStopOptions(
        val outputDirectory: Path,
        val frontend: String,
        val targetDir: Path = outputDirectory,
        val instances: List<String> = emptyList(),
        val targetLangCode: String? = null,
        private val flatXml: Boolean = false,
        val isForPreview: Boolean = false,
        val llmsTxt: LlmsTxtOptions? = null,
        val sitemapPrefix: String? = null,
    ) {
        fun buildFlatXml() = flatXml
    }
}

/** A text file a topic for language models, in [directoryName], and their combination in [fileName]. */
class LlmsTxtOptions(val artifactGenerationMode: ArtifactGenerationMode, val directoryName: String = "llms", val fileName: String = "llms-full.txt") {
    enum class ArtifactGenerationMode(private val combined: Boolean, private val removeIndividual: Boolean) {
        INDIVIDUAL_FILES(false, false),
        COMBINED_FILE(true, true),
        ALL(true, false);

        fun shouldGenerateCombinedFile() = combined

        fun shouldRemoveIndividualFiles() = removeIndividual
    }
}
