/*
 * Writes one HTML document for print. Every non-library topic of the instance is rendered by a
 * PdfRenderer into its own section, in TOC order, and the document carries the CSS the renderer
 * reports as used. A builder exists only when the build profile names a pdf document.
 */
package nebula.core.compiler.artifacts

import java.nio.file.Files
import nebula.core.compiler.ArtifactBuilder
import nebula.core.compiler.ProductCompiler.CompilationResults
import nebula.core.compiler.articleFromOrigin
import nebula.core.compiler.renderer.article.ArticleRenderUtils
import nebula.core.compiler.renderer.article.PdfRenderer
import nebula.core.config.product.ProductProfile
import org.apache.commons.io.FilenameUtils

/** The print-ready HTML of every topic of the instance, with the CSS rules its blocks use. */
class FormattedHelpArtifactBuilder private constructor(private val fileName: String) : ArtifactBuilder {
    override fun buildArtifact(results: CompilationResults) {
        val input = results.generationInput
        val renderer = PdfRenderer(results.product, results.options, input, results.generationProblems)
        // Topics listed in several entries appear once, and topics with is-library set to true are
        // left out.
        val sections = input.tocElementsWithArticles.mapNotNull { articleFromOrigin(it, it.topic!!) }.distinct()
            .filter { it.getProperty("is-library") != "true" }
            .joinToString("\n") {
                // A topic with no title gets an empty heading.
                val title = ArticleRenderUtils.escapePotentiallyEscapedText(it.title).orEmpty()
                """<section id="${it.getGlobalPdfId()}"><h1>$title</h1>${renderer.renderContent(it)}</section>"""
            }
        // en-US is used when no target language is set.
        val lang = results.options.targetLangCode ?: "en-US"
        // usedCss is read only after every section has been rendered, so it covers the rules of
        // all the topics.
        Files.writeString(
            results.targetDir.resolve(fileName),
            """<!DOCTYPE html><html lang="$lang"><head><meta charset="utf-8"><style>${renderer.usedCss}</style></head><body>$sections</body></html>""",
        )
    }

    /**
     * For example, a pdf value of `docs/guide.pdf` gives `guide.html` in the target folder, and a
     * blank value gives no builder.
     */
    companion object {
        /** A builder when the build profile's `pdf` variable names the document, else null. */
        fun createIfNeededFor(product: ProductProfile): FormattedHelpArtifactBuilder? =
            product.buildProfiles.getString(product.id, "pdf")?.takeIf { it.isNotBlank() }
                ?.let { FormattedHelpArtifactBuilder(FilenameUtils.getBaseName(it) + ".html") }
    }
}
