package nebula.core.compiler

import com.intellij.openapi.vfs.VirtualFile
import nebula.core.compiler.ProductCompiler.CompilationResults
import nebula.core.compiler.renderer.article.ResourcesCollector
import nebula.core.config.product.ProductProfile
import nebula.core.config.product.TocElement
import nebula.core.content.article.tags.Topic
import nebula.core.content.article.tags.isImageFile
import nebula.util.ensureEndsWith
import org.apache.commons.text.StringEscapeUtils

/** A page that sends the reader to the start page: the instance's `start-page`, else the first topic. */
fun createIndexPage(results: CompilationResults, finalizer: DeliveryFinalizer): String {
    val input = results.generationInput
    val startPage = results.configJson.startPage
        ?: input.tocElementsWithArticles.firstNotNullOfOrNull { GenerationInput.findWebName(input, it) }.orEmpty()
    val url = StringEscapeUtils.escapeXml10(startPage)
    return """<!DOCTYPE html><html><head><meta charset="utf-8"><meta http-equiv="refresh" content="0; url=$url"></head><body><a href="$url">$url</a></body></html>"""
}

fun createCurrentHelpVersion(results: CompilationResults): String = results.product.getProperty("version").orEmpty()

/** The build profile's `web-root`, empty when it has none. */
fun buildCanonicalSiteUrl(product: ProductProfile): String = product.buildProfiles.getString(product.id, "web-root").orEmpty()

fun buildUrl(product: ProductProfile, prefix: String, webName: String): String =
    if (prefix.isEmpty()) webName else ensureEndsWith(prefix, "/") + webName

/** The topic a TOC entry names, as its module loaded it. */
fun articleFromOrigin(toc: TocElement, ref: String): Topic? = toc.module.getTopic(ref)

/** The images the pages use, each once. */
fun collectUniqueImages(results: CompilationResults): List<VirtualFile> =
    results.completedRenderers.flatMap { it.getCollectorStoredDataIfAny(ResourcesCollector.KEY) }.distinct().filter { it.isImageFile() }
