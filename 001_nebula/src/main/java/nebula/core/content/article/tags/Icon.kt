/*
 * Models an icon tag: it resolves a light and a dark image from the `src` and `dark-src`
 * attributes, works out display dimensions, and exposes alt and title text, with every value
 * computed lazily on first access. Resolution flows from `getIconSource` through
 * `resolveIconSource` to `searchIcon`. That search looks up a bare file name recursively in the
 * module's designated icon folders and resolves a path containing a slash relative to the element.
 * A failed lookup is not thrown; it becomes a `RuntimeProblem` built from the given template and
 * recorded through `addError`, and the source is then null.
 */
package nebula.core.content.article.tags

import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileVisitor
import com.intellij.openapi.vfs.isFile
import com.intellij.psi.xml.XmlTag
import com.intellij.util.PathUtil
import com.intellij.writerside.nebula.services.DesignatedFolderKind
import com.intellij.writerside.nebula.services.DesignatedFolderService
import nebula.core.compiler.ProblemId
import nebula.core.compiler.RuntimeProblem
import nebula.core.content.article.tags.ImageSource.ImageFromSolution
import nebula.core.model.ModelRootOwner
import nebula.core.model.ModelTagElement
import nebula.core.model.ModelVisitor
import nebula.core.problems.MayBeProblem
import nebula.core.project.HelpModule
import nebula.util.ImageName
import nebula.util.ImageUtils.ImageDimensions

class Icon private constructor(
    owner: ModelRootOwner<*>, parent: ModelTagElement?, product: String?, baseElement: XmlTag
) : ModelTagElement(owner, parent, product, baseElement), FlexiblyDisplayed, VisualAid {
    /**
     * Blank attribute values count as absent, so `src=" "` yields null and no lookup is attempted.
     */
    private val src by lazy { getProperty(ATTR_SRC)?.takeIf { it.isNotBlank() } }
    private val darkSrc by lazy { getProperty(ATTR_DARK_SRC)?.takeIf { it.isNotBlank() } }

    val iconSource by lazy { getIconSource(src) }
    // Without an explicit dark source, the light source name with a dark postfix is tried
    val darkIconSource by lazy {
        // A dark variant is looked up only after the light source resolved; a missing derived name
        // is reported as VIS011, while a missing explicit `dark-src` is reported as VIS001.
        if (src == null || iconSource == null) null
        else getIconSource(darkSrc ?: addDarkPostfix(src), onNotFoundProblemId =
            if (darkSrc == null) ProblemId.VisualAid.VIS011 else ProblemId.VisualAid.VIS001)
    }

    /**
     * Explicit overrides win: width 32 and height 16 give (32, 16) without reading the image. With
     * one override, the image's own dimensions are scaled by it. Otherwise the raw dimensions are
     * used, and a non-solution or unresolved source gives null.
     */
    private val dimensions: ImageDimensions? by lazy {
        val w = parseWidthOverride()
        val h = parseHeightOverride()

        when {
            w != null && h != null -> return@lazy ImageDimensions(w, h)
            iconSource is ImageFromSolution -> {
                val rawDimensions = (iconSource as ImageFromSolution).getDimensions(owner.helpSolution)

                if (w != null) return@lazy rawDimensions.scaleByWidth(w)
                if (h != null) return@lazy rawDimensions.scaleByHeight(h)

                return@lazy rawDimensions
            }

            else -> null
        }
    }

    val width by lazy { dimensions?.width }
    val height by lazy { dimensions?.height }

    val alt by lazy { getProperty(ATTR_ALT)?.takeIf { it.isNotBlank() } }
    /**
     * Falls back to the alt text when no non-blank title is given.
     */
    val iconTitle by lazy { getProperty("title")?.takeIf { it.isNotBlank() } ?: alt }

    override val isInlineElement get() = true

    override fun accept(visitor: ModelVisitor) {
        visitor.visitIcon(this)
    }

    /**
     * Problems from the search are reported on this element, and any result that is not an
     * `ImageFromSolution` becomes null.
     */
    private fun getIconSource(
        src: String?,
        onNotFoundProblemId: ProblemId = ProblemId.VisualAid.VIS001
    ): ImageSource? {
        if (src == null) return null
        return resolveIconSource(src) {
            RuntimeProblem.fromTemplate(onNotFoundProblemId, this, src)
        }.unwrapErrors(this::addError) as? ImageFromSolution
    }

    private fun addDarkPostfix(src: String?): String? {
        if (src == null) return null

        return ImageName.of(src).dark().toString()
    }

    companion object {
        @JvmField
        val FACTORY = ModelRootOwner.ElementProvider<XmlTag, Icon> { owner, parent, product, baseElement ->
            Icon(owner, parent, product, baseElement)
        }

        const val ATTR_SRC = "src"
        const val ATTR_DARK_SRC = "dark-src"
        const val ATTR_ALT = "alt"

        const val TAG_ICON = "icon"

        private const val MAX_NESTED_DEPTH = 16

        /**
         * Folders are checked in the order the service returns them for this module and product,
         * and the first match wins.
         */
        fun HelpModule.findIconInModule(productKey: String, safeSrc: String): VirtualFile? {
            val iconFolders: Collection<VirtualFile> = DesignatedFolderService.getInstance(ideaProject)
                .getDesignatedFolders(
                    DesignatedFolderKind.ICON_FILES,
                    name, productKey
                )

            for (iconFolder in iconFolders) {
                findIconVirtualFile(iconFolder, safeSrc)?.let { return it }
            }

            return null
        }

        /**
         * Matches only a file whose name equals `name` exactly, so directories with that name are
         * passed over.
         */
        private fun findIconVirtualFile(folder: VirtualFile, name: String): VirtualFile? {
            var iconFile: VirtualFile? = null

            val visitor = object : VirtualFileVisitor<Any>() {
                override fun visitFileEx(file: VirtualFile): Result {
                    if (!file.isDirectory && file.name == name) {
                        iconFile = file
                        // Stop the whole traversal once the icon is found
                        return skipTo(folder)
                    }
                    return CONTINUE
                }
            }

            VfsUtil.visitChildrenRecursively(folder, visitor)

            return iconFile
        }

        private fun ModelTagElement.resolveIconSource(
            src: String,
            onNotFound: () -> RuntimeProblem
        ): MayBeProblem<ImageSource?> = searchIcon(this, src, onNotFound)

        private fun searchIcon(
            element: ModelTagElement,
            src: String,
            onNotFound: () -> RuntimeProblem
        ): MayBeProblem<ImageSource?> {
            // Separators are normalized first, so `img\a.png` becomes `img/a.png` and is treated
            // as a path, not a bare name.
            val safeSrc = PathUtil.toSystemIndependentName(src)

            // An `origin` attribute redirects the lookup to the help module with that name,
            // falling back to the element's own module if no module has that name.
            val module = if (element.hasProperty("origin")) {
                element.solution.getHelpModuleByName(element.getProperty("origin")) ?: element.module
            } else {
                element.module
            }

            // A bare name is searched across icon folders, while a path is resolved relative to
            // the element and must point at a file, not a directory.
            val found: VirtualFile? = when {
                !safeSrc!!.isContainsSlash() -> module.findIconInModule(element.productKey, safeSrc)
                else -> resolveRelativePath(element, safeSrc)?.takeIf { it.isFile }
            }

            // A file that `toImageSource` cannot convert is reported the same way as a file that
            // was not found.
            if (found != null) {
                val imageSource = toImageSource(found, element)

                if (imageSource != null) return imageSource
            }

            return MayBeProblem.error(onNotFound())
        }

    }
}
