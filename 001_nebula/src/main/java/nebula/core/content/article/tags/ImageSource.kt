package nebula.core.content.article.tags

import com.intellij.openapi.vfs.VirtualFile
import nebula.core.config.product.ProductProfile
import nebula.core.model.ModelTagElement
import nebula.core.problems.MayBeProblem
import nebula.core.project.HelpSolution
import nebula.util.ImageUtils

sealed class ImageSource {
    /** An image file of the documentation project. */
    data class ImageFromSolution(val file: VirtualFile) : ImageSource() {
        fun getDimensions(helpSolution: HelpSolution) = ImageUtils.getDimensions(file, helpSolution.ideaProject)
    }
}

private val IMAGE_EXTENSIONS = setOf("png", "jpg", "jpeg", "gif", "svg", "webp", "bmp")

fun VirtualFile.isImageFile(): Boolean = !isDirectory && extension?.lowercase() in IMAGE_EXTENSIONS

/** An image source for an image file, null for any other file. */
fun toImageSource(file: VirtualFile, element: ModelTagElement): MayBeProblem<ImageSource?>? =
    if (file.isImageFile()) MayBeProblem.value(ImageSource.ImageFromSolution(file)) else null

/** The path resolved against the folder of the element's file. */
fun resolveRelativePath(element: ModelTagElement, path: String): VirtualFile? =
    element.containerFile.parent?.findFileByRelativePath(path)

fun String.isContainsSlash(): Boolean = contains('/')

/** The build-profile switch that puts the images into an archive of their own. */
val ProductProfile.isSeparateImageArchive: Boolean
    get() = module.buildProfiles.getBoolean(id, "separate-image-archive", false)
