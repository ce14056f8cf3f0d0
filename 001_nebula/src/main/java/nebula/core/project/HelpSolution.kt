/*
 * Finds the documentation modules of an IDE project and loads their content on demand.
 * HelpSolution scans the project folder once when constructed; each HelpModule then reads its
 * build profiles, instances, category list, glossary and topics lazily, parsing XML through the
 * PSI manager and wrapping each file in a ModelRootOwner. Topic models are cached per module and
 * propmap models per solution, each map guarded by a synchronized block. A module's file walk
 * stops at subfolders that hold a .tree file, so a nested module's files stay out of its parent.
 */
package nebula.core.project

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.psi.xml.XmlFile
import com.intellij.writerside.nebula.markdown.loadMarkdownTopic
import com.intellij.writerside.nebula.propmaps.AggregatedPropmapModel
import com.intellij.writerside.nebula.propmaps.IPropmapModel
import com.intellij.writerside.nebula.propmaps.SingleFilePropmaps
import java.nio.file.Path
import nebula.core.config.buildprofiles.BuildProfiles
import nebula.core.config.product.ProductProfile
import nebula.core.content.article.tags.Topic
import nebula.core.model.ModelRootOwner
import nebula.core.model.ModelTagElement

/**
 * The documentation project in the IDE project's folder. Its help modules are the folder itself
 * and each direct subfolder, where they hold an instance file `<id>.tree`.
 */
class HelpSolution(val ideaProject: Project) {
    private val root = VirtualFile(Path.of(ideaProject.basePath))

    /**
     * The root comes first, so getHelpModuleByName finds it before a subfolder with the same name.
     * A folder counts as a module only when a .tree file sits directly in it.
     */
    val helpModules: List<HelpModule> = (listOf(root) + root.children.filter { it.isDirectory })
        .filter { folder -> folder.children.any { it.extension == "tree" } }
        .map { HelpModule(this, it) }

    /**
     * Recomputed on each read by joining every module's instances in module order.
     */
    val products: List<ProductProfile> get() = helpModules.flatMap { it.products }

    val cacheStorage = CacheStorage()

    fun getHelpModuleByName(name: String?): HelpModule? = helpModules.firstOrNull { it.name == name }

    /**
     * When two modules share an instance id, the instance from the earlier module is returned.
     */
    fun getProductById(id: String): ProductProfile? = products.firstOrNull { it.id == id }

    inner class CacheStorage {
        val property = PropertyCacheStorage()
    }

    inner class PropertyCacheStorage {
        private val models = HashMap<String, IPropmapModel?>()

        /** One model an instance, fed from its module's propmap files; null when the module has none. */
        fun findPropmapModel(profile: ProductProfile): IPropmapModel? = synchronized(models) {
            // Built once per instance id. A null result, from a module with no propmap files, is
            // rebuilt on every call, because getOrPut treats a stored null as absent.
            models.getOrPut(profile.id) {
                val module = profile.module
                // return@getOrPut leaves only the lambda and gives null as the model.
                val files = module.propmapFiles.takeIf { it.isNotEmpty() } ?: return@getOrPut null
                AggregatedPropmapModel(ideaProject, module.name, profile.id).apply {
                    for (file in files) {
                        // .properties files are read as Java-style propmaps. Any other file goes
                        // through the project-aware reader, and each propmap it yields is tied
                        // back to its source file. A null from that reader is still put under the
                        // file's path.
                        val content = if (file.extension == "properties") SingleFilePropmaps.fromJavaStylePropmapFile(file)
                        else SingleFilePropmaps.fromFile(ideaProject, file)?.apply { propmaps.forEach { it.originalFile = file } }
                        putCache(file.toNioPath(), content)
                    }
                }
            }
        }
    }
}

/** A help module: a folder with its instances, topics, images, configuration and propmaps. */
class HelpModule(val solution: HelpSolution, val root: VirtualFile) {
    val name: String get() = root.name
    val ideaProject: Project get() = solution.ideaProject

    /**
     * The configuration folder is cfg for every module. xml gives null when PSI finds no XML file
     * there.
     */
    val buildProfiles: BuildProfiles by lazy {
        val file = file("${getBuildConfigurationFolder(this)}/buildprofiles.xml")
        BuildProfiles(solution, this, file, xml(file))
    }

    val products: List<ProductProfile> by lazy {
        // Each .tree file directly in the module folder is one instance; files whose model has no
        // root are dropped.
        root.children.filter { it.extension == "tree" }.mapNotNull { owner<ProductProfile>(it).root }
    }

    val categoriesOwner: ModelRootOwner<ModelTagElement> by lazy { owner(file("c.list")) }

    val glossary: ModelRootOwner<ModelTagElement>? by lazy {
        file("${getBuildConfigurationFolder(this)}/glossary.xml").takeIf { it.exists }?.let { owner(it) }
    }

    /** The topic files under `topics/`, by file name. */
    private val topicFiles: Map<String, VirtualFile> by lazy {
        // Keyed by file name alone, so when two subfolders hold files with the same name, the one
        // found later in the walk wins.
        walk(root.findChild("topics")).filter { it.extension == "topic" || it.extension == "md" }.associateBy { it.name }
    }

    private val topics = HashMap<String, ModelRootOwner<Topic>>()

    /** Every `.properties` and `.propmaps` file of the module, other modules' folders left out. */
    val propmapFiles: List<VirtualFile> by lazy {
        walk(root).filter { it.extension == "properties" || it.extension == "propmaps" }
    }

    /** The loaded topic of that file name: one model a file, whichever instance asks. */
    fun getTopic(fileName: String): Topic? = synchronized(topics) {
        val file = topicFiles[fileName] ?: return null
        // Filled on the first request for a name. Markdown files go through loadMarkdownTopic and
        // other files are parsed as XML. A name with no file returns null and leaves the cache
        // untouched.
        topics.getOrPut(fileName) { if (file.extension == "md") loadMarkdownTopic(this, file) else owner(file) }.root
    }

    /**
     * A null folder, such as a missing topics folder, gives an empty list.
     */
    private fun walk(folder: VirtualFile?): List<VirtualFile> = folder?.children.orEmpty().flatMap {
        when {
            !it.isDirectory -> listOf(it)
            // A subfolder holding a .tree file is another module and is skipped entirely.
            it.children.any { child -> child.extension == "tree" } -> emptyList()
            else -> walk(it)
        }
    }

    /**
     * The path resolves against the module root and may name a missing file; glossary checks
     * exists before using it.
     */
    private fun file(relativePath: String) = VirtualFile(root.toNioPath().resolve(relativePath))

    private fun xml(file: VirtualFile) = PsiManager.getInstance(ideaProject).findFile(file) as? XmlFile

    private fun <T : ModelTagElement> owner(file: VirtualFile) = ModelRootOwner<T>(solution, this, file, xml(file))
}

fun getBuildConfigurationFolder(module: HelpModule): String = "cfg"
