package nebula.core.compiler.artifacts

import com.intellij.openapi.vfs.VirtualFile
import nebula.core.compiler.ArtifactBuilder
import nebula.core.compiler.ProductCompiler.CompilationResults

/** Zips the site into the target folder; with a separate image archive, the images go to a zip of their own. */
class MainHelpArtifactBuilder(
    private val uniqueImages: List<VirtualFile>,
    private val isSeparateImageArchive: Boolean,
    private val productId: String,
) : ArtifactBuilder {
    override fun buildArtifact(results: CompilationResults) {
        val site = results.outputDirectory
        val images = uniqueImages.map { site.resolve("resources").resolve(it.name) }.toSet()
        ZipUtil.zipFolder(site, results.targetDir.resolve("$productId.zip"), { !isSeparateImageArchive || it !in images }, null)
        if (isSeparateImageArchive) ZipUtil.zipFolder(site, results.targetDir.resolve("$productId-images.zip"), { it in images }, null)
    }
}
