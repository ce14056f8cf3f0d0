/*
 * Compiles one instance inside a read action. It keeps the TOC entries whose topic can be loaded,
 * and stamps each topic with the instance id and its last-modified date. It then copies
 * build-profile settings onto the instance as user data and renders each topic once into the
 * output folder. Rendered pages feed a release map and optional plain-text copies, and model
 * errors join the render problems in one ProblemHolder. Everything is returned in
 * CompilationResults, which artifact builders and the deliverer read afterward.
 */
package nebula.core.compiler

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.nio.file.Files
import java.nio.file.Path
import java.util.Date
import nebula.core.compiler.BuildDataKeys.ContentSettings
import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.article.FlatXmlCollector
import nebula.core.config.buildprofiles.AnalyticsSetup
import nebula.core.config.product.ProductProfile
import nebula.core.config.product.TocElement
import nebula.core.content.article.tags.TopicLastModifiedAttr
import nebula.core.model.extractSummaryTextContent
import nebula.core.problems.ProblemHolder
import nebula.util.readActionIfNeeded
import nebula.util.startup.StarterStopper.StartStopOptions

/** Renders every page of an instance into its output folder. */
class ProductCompiler(private val options: StartStopOptions, private val printer: BuildPrinter) {

    fun compile(product: ProductProfile): CompilationResults = readActionIfNeeded {
        val id = product.id
        val profiles = product.buildProfiles
        // Each instance gets its own subfolder, named by its id.
        val outputDirectory = Files.createDirectories(options.outputDirectory.resolve(id))
        val problems = ProblemHolder()
        // Entries with no topic, or whose topic the module cannot find, are dropped here; the `!!`
        // on the next line relies on this.
        val tocWithArticles = product.allTocElements.filter { toc -> toc.topic?.let { articleFromOrigin(toc, it) } != null }
        // distinct means a topic listed in several TOC entries is rendered only once.
        val articles = tocWithArticles.map { articleFromOrigin(it, it.topic!!)!! }.distinct()
        for (article in articles) {
            article.owner.product = id
            // A missing or unparsable value stores null.
            val stamp = TopicLastModifiedAttr.parse(article)?.valueAsDate(printer.stream)
            article.putUserData(BuildDataKeys.Engine.LAST_MODIF_STAMP, stamp?.let(Date::from))
        }
        for (key in listOf(ContentSettings.COLOR_PRESET, ContentSettings.PRIMARY_COLOR, ContentSettings.LINK_COLOR, ContentSettings.LINK_COLOR_DARK))
            product.putUserData(key, profiles.getString(id, key.toString()))
        for (key in listOf(ContentSettings.CONTENT_MAX_WIDTH, ContentSettings.SIDEBAR_WIDTH))
            // A width that is not a number becomes null.
            product.putUserData(key, profiles.getString(id, key.toString())?.toIntOrNull())
        // Only exactly `true` or `false` is accepted; anything else becomes null.
        product.putUserData(ContentSettings.RESIZABLE_SIDEBAR, profiles.getString(id, ContentSettings.RESIZABLE_SIDEBAR.toString())?.toBooleanStrictOrNull())
        product.putUserData(ContentSettings.ANALYTICS_SETUP, profiles.getProperty(id, ContentSettings.ANALYTICS_SETUP.toString())?.let(::AnalyticsSetup))
        product.putUserData(BuildDataKeys.BuildProperties.WITH_SITEMAP_PREFIX, options.sitemapPrefix)

        val input = GenerationInput(product, options.isForPreview, tocWithArticles)
        val releaseMap = mutableListOf<ReleaseMap.MapId>()
        val renderers = articles.map { article ->
            val renderer = Renderer(product, options, input, problems)
            // Each article came from an entry in input, so a page name is found for its id.
            val webName = input.findWebName(article.id)!!
            val page = renderer.render(article)
            // An empty page writes no file and gets no release-map entry and no text copy.
            if (page.isNotEmpty()) {
                Files.writeString(outputDirectory.resolve(webName), page)
                releaseMap.add(ReleaseMap.MapId(article.id, webName))
                options.llmsTxt?.let {
                    // For example, with directoryName `llms` and page `intro.html`, the text goes
                    // to `llms/intro.txt` under the output folder.
                    val text = outputDirectory.resolve(it.directoryName).resolve(webName.removeSuffix(".html") + ".txt")
                    Files.createDirectories(text.parent)
                    Files.writeString(text, article.extractSummaryTextContent())
                }
            }
            // Flat XML is collected for every topic, whether its page was empty or not.
            if (options.buildFlatXml()) FlatXmlCollector.collect(renderer, article)
            renderer
        }
        (articles.map { it.owner } + product.owner + profiles).flatMap { it.errors.toList() }.forEach(problems::addProblem)

        // Resolves to a page name only when start-page names a topic that has a page; otherwise it
        // is null, and createIndexPage falls back to the first entry with a page.
        val startPage = product.getProperty("start-page")?.let { product.module.getTopic(it) }?.let { input.findWebName(it.id) }
        // Redirect keys are topic ids. Each accepts-web-file-names value is split on commas,
        // trimmed and cleared of blanks, so `a.html, ,b.html` gives `[a.html, b.html]`.
        CompilationResults(
            product = product,
            options = options,
            outputDirectory = outputDirectory,
            targetDir = Files.createDirectories(options.targetDir),
            generationProblems = problems,
            completedRenderers = renderers,
            releaseMap = ReleaseMap(releaseMap),
            helpToc = tocTree(input, product.children.filterIsInstance<TocElement>()),
            configJson = ConfigJson(id, product.getProperty("name"), product.getProperty("version"), startPage),
            redirects = tocWithArticles.filter { it.hasProperty("accepts-web-file-names") }.associate { toc ->
                articleFromOrigin(toc, toc.topic!!)?.id to toc.getProperty("accepts-web-file-names")!!.split(',').map(String::trim).filter(String::isNotEmpty)
            },
            generationInput = input,
        )
    }

    /** The published TOC entries, each with its title, page and child entries. */
    private fun tocTree(input: GenerationInput, entries: List<TocElement>): List<Map<String, Any?>> = entries.filter { it.isProduction }.map {
        // Only production entries appear, and the children of an entry that is left out are never
        // visited. url is null for an entry with no page.
        mapOf(
            "id" to it.getProperty("id"),
            "title" to GenerationInput.getTitleForRendering(input, it),
            "url" to GenerationInput.findWebName(input, it),
            "pages" to tocTree(input, it.children.filterIsInstance<TocElement>()),
        )
    }

    /**
     * What compile returns; artifact builders and the deliverer read it afterward.
     */
    class CompilationResults(
        val product: ProductProfile,
        val options: StartStopOptions,
        val outputDirectory: Path,
        val targetDir: Path,
        val generationProblems: ProblemHolder,
        val completedRenderers: List<Renderer>,
        val releaseMap: ReleaseMap,
        val helpToc: List<Map<String, Any?>>,
        val configJson: ConfigJson,
        val redirects: Map<String?, List<String>>,
        val generationInput: GenerationInput,
    )

    /** `Map.jhm`: each topic id with its page. */
    @JacksonXmlRootElement(localName = "map")
    class ReleaseMap(
        @get:JacksonXmlElementWrapper(useWrapping = false)
        @get:JacksonXmlProperty(localName = "mapID")
        val mapIds: List<MapId>,
    ) {
        /**
         * Written as the version attribute of the root map element.
         */
        @get:JacksonXmlProperty(isAttribute = true)
        val version = "1.0"

        class MapId(@get:JacksonXmlProperty(isAttribute = true) val target: String, @get:JacksonXmlProperty(isAttribute = true) val url: String)
    }

    /**
     * startPage holds a page name, not a topic id.
     */
    class ConfigJson(val productId: String, val productName: String?, val productVersion: String?, val startPage: String?) {
        fun toJsonString(gson: Gson): String = gson.toJson(this)
    }

    companion object {
        /**
         * Pretty-printed and without HTML escaping, so characters such as `<` and `=` stay literal
         * in the JSON.
         */
        @JvmStatic
        fun createPreparedGson(): Gson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
    }
}
