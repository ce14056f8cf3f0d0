package nebula.core.compiler

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future
import nebula.core.compiler.ProductCompiler.CompilationResults

/** Builds one artifact from a build's results. */
fun interface ArtifactBuilder {
    fun buildArtifact(results: CompilationResults)
}

fun interface ModernArtifactBuilder {
    fun buildArtifact(results: CompilationResults): Future<*>
}

/** Runs the builder at once and gives a future that is done. */
fun ArtifactBuilder.modernize() = ModernArtifactBuilder { CompletableFuture.completedFuture(buildArtifact(it)) }
