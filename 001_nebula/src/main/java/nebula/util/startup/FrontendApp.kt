/*
 * Chooses where built pages load their front-end scripts and styles from, and what is copied at
 * delivery. computeFrontendUrl maps the frontend option to a remote URL, a local folder or a zip.
 * Each sealed subclass implements writeToArtifact against the DeliveryFinalizer: the remote
 * variant copies nothing, and the other two copy their files.
 */
package nebula.util.startup

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.inputStream
import kotlin.io.path.name
import nebula.core.compiler.DeliveryFinalizer
import nebula.core.compiler.GenerationInput
import nebula.core.compiler.ProblemId
import nebula.core.compiler.RuntimeProblem
import nebula.core.problems.ProblemHolder
import nebula.util.Utils

/** Where the pages find their scripts and styles, and what of it the build copies. */
sealed class FrontendApp(val url: String) {
    abstract suspend fun writeToArtifact(finalizer: DeliveryFinalizer)

    /** Served elsewhere: nothing is copied. */
    class RemoteFrontend(url: String) : FrontendApp(url) {
        override suspend fun writeToArtifact(finalizer: DeliveryFinalizer) {}
    }

    class LocalFrontendBuild(url: String, val localPath: Path) : FrontendApp(url) {
        override suspend fun writeToArtifact(finalizer: DeliveryFinalizer) = finalizer.writeCustomLocalFrontend(this)
    }

    class ZipFrontend(url: String, private val zip: Path) : FrontendApp(url) {
        override suspend fun writeToArtifact(finalizer: DeliveryFinalizer) = zip.inputStream().use { finalizer.copyZipContents(zip.name, it, url) }
    }

    companion object {
        private const val LOCAL_FOLDER = "frontend"

        /** A local folder or zip that is missing is reported to the problem holder. */
        fun computeFrontendUrl(options: StarterStopper.StartStopOptions, input: GenerationInput, problemHolder: ProblemHolder? = null): FrontendApp {
            // A value with a URI scheme, such as https:, is used as the URL as it stands.
            if (Utils.isExternalLink(options.frontend)) return RemoteFrontend(options.frontend)
            val path = Path.of(options.frontend).toAbsolutePath()
            // A missing path is only reported; a FrontendApp is still returned for it.
            if (!Files.exists(path)) problemHolder?.addProblem(RuntimeProblem.fromTemplate(ProblemId.Config.CFG002, null, options.frontend))
            // Local content is served from the frontend folder, so pages link to frontend/app.js.
            // A path ending in .zip goes through copyZipContents, and any other path is copied as
            // a folder.
            return if (path.name.endsWith(".zip")) ZipFrontend(LOCAL_FOLDER, path) else LocalFrontendBuild(LOCAL_FOLDER, path)
        }
    }
}
