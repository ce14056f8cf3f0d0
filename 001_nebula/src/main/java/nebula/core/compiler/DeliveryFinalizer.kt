/*
 * Writes the outputs of one finished product compilation into its output directory, then runs the
 * artifact builders over them. suspendDeliverCompilationResults is the entry point. It first
 * stores the module, product id and solution in lateinit fields that later steps read, so it must
 * run before any of them. Per-file data comes either from the collectors of the completed
 * renderers (resources, API digest, section pages, flat XML) or from the product model (TOC,
 * sitemap, redirects, build profiles). Each disk write goes through runCatchingWithIO, which moves
 * the blocking work onto the IO dispatcher and labels it with the file or folder concerned.
 */
package nebula.core.compiler

import com.google.gson.Gson
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.readAction
import com.intellij.openapi.util.Computable
import com.intellij.util.io.await
import com.intellij.util.io.createDirectories
import com.intellij.util.io.outputStream
import com.intellij.writerside.nebula.apidoc.collectors.ApiDocSchemaReferenceCollector
import com.intellij.writerside.nebula.util.deleteFolderRecursively
import com.intellij.writerside.nebula.util.filename
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.text.MessageFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.Future
import kotlin.io.path.exists
import kotlin.io.path.inputStream
import kotlin.io.path.name
import kotlin.io.path.pathString
import kotlin.io.path.writeText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nebula.core.compiler.PayloadDeliverer.ThrowableProcessor
import nebula.core.compiler.ProductCompiler.CompilationResults
import nebula.core.compiler.artifacts.FormattedHelpArtifactBuilder
import nebula.core.compiler.artifacts.MainHelpArtifactBuilder
import nebula.core.compiler.artifacts.ZipUtil
import nebula.core.compiler.artifacts.sitemap.Url
import nebula.core.compiler.artifacts.sitemap.UrlSet
import nebula.core.compiler.renderer.article.FlatXmlCollector
import nebula.core.compiler.renderer.article.FlatXmlExternalContentCollector
import nebula.core.compiler.renderer.article.ResourcesCollector
import nebula.core.compiler.renderer.startingPage.section.SectionPageCollector
import nebula.core.config.buildprofiles.Sitemap
import nebula.core.config.buildprofiles.findSitemapForProduct
import nebula.core.content.article.tags.isSeparateImageArchive
import nebula.core.model.ModelTagElement
import nebula.core.project.HelpModule
import nebula.core.project.HelpSolution
import nebula.core.project.getBuildConfigurationFolder
import nebula.icons.NebulaIcons
import nebula.util.SdsUtil
import nebula.util.Utils
import nebula.util.i18n.NebulaBundle
import nebula.util.readActionIfNeeded
import nebula.util.startup.FrontendApp
import nebula.util.startup.LlmsTxtOptions
import org.apache.commons.io.FilenameUtils

/**
 * Holds one compilation's results and the hooks for reporting and building. isMultiInstance ends
 * delivery right after the frontend step, so no artifact builder runs. A null llmsTxtOptions turns
 * off the llms.txt step.
 */
class DeliveryFinalizer(
    private val compilationResults: CompilationResults,
    private val customArtifactBuilders: List<ArtifactBuilder>,
    private val printer: BuildPrinter,
    private val gson: Gson,
    private val throwableProcessor: ThrowableProcessor,
    private val isMultiInstance: Boolean,
    private val llmsTxtOptions: LlmsTxtOptions?,
) {
    /**
     * Set only inside suspendDeliverCompilationResults; reading any of these three fields earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var currentModule: HelpModule
    private lateinit var solution: HelpSolution
    private lateinit var productId: String

    val outputDirectory: Path get() = compilationResults.outputDirectory

    @Throws(PayloadDeliverer.DeliveryException::class)
    suspend fun suspendDeliverCompilationResults() {
        // The product model is read under a read action, and the values are copied into fields so
        // that later non-read-action steps can use them.
        readAction {
            compilationResults.product.run {
                currentModule = module
                productId = id
                this@DeliveryFinalizer.solution = solution
            }
        }

        val results = compilationResults
        printGenerationProblems()

        printer.println(NebulaBundle.message("build.compile.step.write.resources"))
        writeResourceFiles(results)
        writeCustomConfigFiles(results)

        printer.println(NebulaBundle.message("build.compile.step.write.system.files"))
        writeApiDigest(results)
        writeIndexPage(results)
        writeCurrentHelpVersion(results)
        writeCurrentHelpState(results)

        // A null sitemap configuration just skips sitemap.xml.
        val sitemapConfig = Utils.readActionIfNeeded(Computable {
            findSitemapForProduct(results.product.helpModule.buildProfiles, this.productId)
        })
        sitemapConfig?.let { writeSitemap(compilationResults, it) }

        // These three names are fixed at the output root; each write replaces any existing file of
        // the same name.
        writeNewOutputFile(results, "Map.jhm", SdsUtil.storeObject(results.releaseMap, SdsUtil.DataType.XML))
        writeNewOutputFile(results, "HelpTOC.json", gson.toJson(results.helpToc))
        writeNewOutputFile(results, "config.json", results.configJson.toJsonString(gson))

        writeOfflineFavicons(results)
        writeSectionStartingPagesData(results)
        writeRedirects(results)
        // The combined llms.txt step runs only for non-preview builds, and only after the
        // per-topic files of earlier steps could exist.
        if (llmsTxtOptions != null && !results.generationInput.isForPreview) {
            prepareLlmsTxt(results, llmsTxtOptions)
        }

        printer.println(NebulaBundle.message("build.compile.step.invoke.artifact.builders"))
        // The finalizer hands itself to the frontend object, so the frontend step can use
        // writeCustomLocalFrontend or copyZipContents; this runs before the multi-instance return,
        // so both modes get a frontend.
        FrontendApp.computeFrontendUrl(results.options, results.generationInput).writeToArtifact(this)
        if (isMultiInstance) return

        printer.println(NebulaBundle.message("build.compile.step.invoke.artifact.builders"))
        // Builders run one after another: each builder gets its own future list, and that list is
        // awaited before the next builder starts. If buildArtifact throws, nothing is added and
        // nothing is awaited. A future that is already done is not stored.
        for (artifactBuilder in createArtifactBuilders(results)) {
            val futures = mutableListOf<Future<*>>()
            runCatchingWithIO(throwableProcessor, "Artifact builder") {
                val future = artifactBuilder.buildArtifact(compilationResults)
                if (!future.isDone) futures.add(future)
            }
            futures.forEach { it.await() }
        }
    }

    /**
     * Files are printed in sorted name order so the report is stable; the continue guard covers a
     * key whose value is null.
     */
    private fun printGenerationProblems() {
        val problemsByFile = compilationResults.generationProblems.groupedByFile
        if (problemsByFile.isEmpty()) {
            printer.println(NebulaBundle.message("build.compile.problems.not.found"))
        } else {
            printer.println(NebulaBundle.message("build.compile.problems.list"))
            for (filename in problemsByFile.keys.sorted()) {
                val problems = problemsByFile[filename] ?: continue
                printer.printListOfProblems(filename, problems)
            }
        }
    }

    /**
     * distinct drops entries repeated across renderers. If two different entries share an id,
     * associate keeps the one met last, e.g. (a, x.html) then (a, y.html) gives a -> y.html.
     */
    private suspend fun writeApiDigest(results: CompilationResults) {
        val digest = results.completedRenderers
            .flatMap {
                it.getCollectorStoredDataIfAny(ApiDocSchemaReferenceCollector.COLLECTOR_KEY)
            }.distinct()
            .associate {
                Pair(it.id, it.url)
            }
        writeNewOutputFile(results, "api-object-digest.json", ProductCompiler.createPreparedGson().toJson(digest))
    }

    /**
     * Files.copy is called without options, so a second distinct resource with the same file name
     * throws FileAlreadyExistsException. That exception is not wrapped in runCatchingWithIO and
     * leaves the delivery.
     */
    private suspend fun writeResourceFiles(results: CompilationResults) {
        val resourcesPath = createFolderIfNeeded(results.outputDirectory.resolve("resources"))
        for (virtualFile in results.completedRenderers.flatMap { it.getCollectorStoredDataIfAny(ResourcesCollector.KEY) }.distinct()) {
            Files.copy(Path.of(virtualFile.path), resourcesPath.resolve(virtualFile.name))
        }
    }

    /**
     * Returns without creating the static folder when the configured folder is missing, has null
     * children or is empty.
     */
    private suspend fun writeCustomConfigFiles(results: CompilationResults) {
        val module = results.product.module
        val staticFolder =
            module.root.findFileByRelativePath("${getBuildConfigurationFolder(module)}/static") ?: return
        val children = staticFolder.children ?: return
        if (children.isEmpty()) return

        val cfgResourcesPath = createFolderIfNeeded(results.outputDirectory.resolve("static"))
        // Only direct children are copied; Files.copy of a child directory creates an empty
        // directory and does not copy its contents.
        for (virtualFile in children) {
            Files.copy(Path.of(virtualFile.path), cfgResourcesPath.resolve(virtualFile.name))
        }
    }

    private suspend fun writeIndexPage(results: CompilationResults) {
        // Inside the lambda, this refers to the finalizer, so createIndexPage receives it together
        // with the results.
        writeNewOutputFile(results, "index.html") {
            createIndexPage(results, this)
        }
    }

    private suspend fun writeCurrentHelpVersion(results: CompilationResults) {
        writeNewOutputFile(results, "current.help.version") {
            createCurrentHelpVersion(results)
        }
    }

    private suspend fun writeCurrentHelpState(results: CompilationResults) {
        val state = readAction {
            // The flag defaults to false; when set, a null or blank product status is written as
            // release.
            if (currentModule.buildProfiles.getBoolean(productId, "write-help-state-file", false)) {
                results.product.status?.takeIf { it.isNotBlank() } ?: "release"
            } else null
        } ?: return

        writeNewOutputFile(results, "current.help.state", state)
    }

    private suspend fun writeOfflineFavicons(results: CompilationResults) {
        val variables = currentModule.buildProfiles.getVariables(productId)
        val addProblem = compilationResults.generationProblems::addProblem
        // Problems found while reading the offline flag go to the generation problems; a null or
        // false result skips both icons.
        if (variables.isOfflineArtifact().unwrapErrors(addProblem) != true) return
        val filename32 = NebulaIcons.writerside32.filename
        val bytes32 = NebulaIcons.writerside32.readBytes()
        writeNewOutputFile(results, filename32, bytes32)
        val filename64 = NebulaIcons.writerside64.filename
        val bytes64 = NebulaIcons.writerside64.readBytes()
        writeNewOutputFile(results, filename64, bytes64)
    }

    private suspend fun writeSectionStartingPagesData(results: CompilationResults) {
        // associateBy keeps only the last page for each id, and each page is written to a file
        // named by that id.
        for ((pageId, pageData) in results.completedRenderers
            .flatMap { it.getCollectorStoredDataIfAny(SectionPageCollector.COLLECTOR_KEY) }
            .associateBy { it.id }) {
            writeNewOutputFile(results, pageId, pageData.content)
        }
    }

    internal suspend fun writeCustomLocalFrontend(frontend: FrontendApp.LocalFrontendBuild) {
        // The target folder is created before the checks below, so it may exist even when the copy
        // is refused.
        val targetPath = createFolderIfNeeded(outputDirectory.resolve(frontend.url))
        val sourcePath = frontend.localPath
        runCatchingWithIO(throwableProcessor, sourcePath.pathString) {
            // A local frontend needs app.js and app.css at its root; a missing one raises
            // FileNotFoundException with the path.
            sourcePath.resolve("app.js").assertExists()
            sourcePath.resolve("app.css").assertExists()

            // A target inside the source is refused, because the walk would otherwise visit the
            // copies it is creating.
            if (targetPath.startsWith(sourcePath)) {
                throw IOException("Can not copy $sourcePath to $targetPath")
            }
            copyRecursively(sourcePath, targetPath)
        }
    }

    /**
     * Files.walk yields the source root first (relativized to an empty path, so it maps to target)
     * and each directory before its contents, so every folder exists before files are copied into
     * it. Existing target files make Files.copy throw. The stream is closed by use.
     */
    private fun copyRecursively(source: Path, target: Path) {
        target.parent?.createDirectories()

        Files.walk(source).use {
            it.forEach { next ->
                val nextTarget = target.resolve(source.relativize(next))
                if (Files.isDirectory(next)) {
                    Files.createDirectories(nextTarget)
                } else if (Files.isRegularFile(next)) {
                    Files.copy(next, nextTarget)
                }
            }
        }
    }

    @Throws(FileNotFoundException::class)
    private fun Path.assertExists() {
        if (!exists()) throw FileNotFoundException(toString())
    }

    /**
     * Null ids are skipped. When the id has a web name, every accepted name becomes a page
     * redirecting to that web name. Otherwise the id itself is used as the redirect URL.
     */
    private suspend fun writeRedirects(results: CompilationResults) {
        for ((id, acceptNames) in results.redirects) {
            if (id == null) {
                continue
            }
            val webName = results.generationInput.findWebName(id)
            if (webName != null) {
                for (acceptName in acceptNames) {
                    // For old/page.html, path is old/ and name is page.html; the folders are
                    // created before the page is written.
                    val path = FilenameUtils.getPath(acceptName)
                    val name = FilenameUtils.getName(acceptName)
                    runCatchingWithIO(throwableProcessor, acceptName) {
                        val folder = Files.createDirectories(results.outputDirectory.resolve(path))
                        val redirectFile = folder.resolve(name)
                        @Suppress("HtmlUnknownTarget")
                        Files.writeString(
                            redirectFile, MessageFormat.format(
                                """

                            <!DOCTYPE html>
                            <html lang="en-US">
                            <meta charset="utf-8">
                            <title>You will be redirected shortly</title>
                            <meta http-equiv="refresh" content="0; url={0}">
                            <h1>Redirecting&hellip;</h1>
                            <a href="{0}">Click here if you are not redirected.</a>
                            <script>location = "{0}"</script>
                            </html>


                            """.trimIndent(), webName
                            )
                        )
                    }
                }
            } else {
                // This branch writes through writeNewOutputFile, which creates no folders, so an
                // accepted name with a missing parent folder fails and is reported through the
                // processor.
                for (acceptName in acceptNames) {
                    @Suppress("HtmlUnknownTarget")
                    val redirectPage = MessageFormat.format(
                        """

                        <!DOCTYPE html>
                        <html lang="en-US">
                        <meta charset="utf-8">
                        <title>You will be redirected shortly</title>
                        <meta http-equiv="refresh" content="0; url={0}">
                        <h1>Redirecting&hellip;</h1>
                        <a href="{0}">Click here if you are not redirected.</a>
                        <script>location = "{0}"</script>
                        </html>


                        """.trimIndent(), id
                    )
                    writeNewOutputFile(results, acceptName, redirectPage)
                }
            }
        }
    }

    /**
     * Topics are collected in TOC order, and each web name maps to its text file by suffix, e.g.
     * intro.html -> intro.txt. The combined file is opened in append mode, so any existing content
     * is kept. Missing topic files and null names are skipped, and each copied file is followed by
     * a blank line.
     */
    private suspend fun prepareLlmsTxt(results: CompilationResults, llmsTxtOptions: LlmsTxtOptions) {
        val mode = llmsTxtOptions.artifactGenerationMode
        val sourceDirectory = results.outputDirectory.resolve(llmsTxtOptions.directoryName)

        if (mode.shouldGenerateCombinedFile()) {
            printer.println(NebulaBundle.message("llms.txt.preparing.combined.file", llmsTxtOptions.fileName))

            val llmsNames = readActionIfNeeded {
                results.generationInput.tocElementsWithArticles.map {
                    val txtName = GenerationInput.findWebName(results.generationInput, it)?.replace(".html", ".txt")
                    txtName to GenerationInput.getTitleForRendering(results.generationInput, it)
                }
            }

            runCatchingWithIO(throwableProcessor, llmsTxtOptions.fileName) {
                val targetFile = results.outputDirectory.resolve(llmsTxtOptions.fileName)
                if (sourceDirectory.exists()) {
                    targetFile.outputStream(append = true).use { outputStream ->
                        llmsNames.forEach { (name, _) ->
                            if (name == null) return@forEach
                            val sourceFile = sourceDirectory.resolve(name)
                            if (sourceFile.exists()) {
                                sourceFile.inputStream().use { inputStream ->
                                    inputStream.copyTo(outputStream)
                                    outputStream.write("\n\n".toByteArray())
                                }
                            }
                        }
                    }
                } else {
                    printer.println("LLM data not generated, skipping ${llmsTxtOptions.fileName}")
                }
            }
        }

        // Removal is independent of combining, so it can also run without a combined file. A
        // delete failure is printed, then rethrown so the processor still receives it.
        if (mode.shouldRemoveIndividualFiles()) {
            runCatchingWithIO(throwableProcessor, llmsTxtOptions.fileName) {
                try {
                    if (sourceDirectory.exists()) {
                        deleteFolderRecursively(sourceDirectory)
                    }
                } catch (e: IOException) {
                    printer.println("Failed to delete ${sourceDirectory.name}")
                    throw e
                }
            }
        }
    }



    /**
     * Images are collected before the read action because the collection is a suspending call.
     * Builders are listed in this order: the main builder, the formatted builder when the product
     * needs one, custom builders, and the flat XML builder when the option is on.
     */
    private suspend fun createArtifactBuilders(
        results: CompilationResults,
    ): List<ModernArtifactBuilder> {
        val uniqueImages = collectUniqueImages(results)
        return readAction {
            buildList {
                val isSeparateImageArchive = results.product.isSeparateImageArchive
                add(
                    MainHelpArtifactBuilder(uniqueImages, isSeparateImageArchive, productId)
                        .modernize()
                )
                FormattedHelpArtifactBuilder.createIfNeededFor(results.product)
                    ?.modernize()
                    ?.also(::add)
                customArtifactBuilders
                    .map { it.modernize() }
                    .also(::addAll)

                if (results.options.buildFlatXml()) {
                    createFlatXmlBuilder(results)
                        .modernize()
                        .also(::add)
                }
            }
        }
    }

    /**
     * Returns a builder whose body runs only when the builder loop invokes it. It writes flat
     * topics under xliff-sources/topics, with CRLF turned into LF.
     */
    private fun createFlatXmlBuilder(results: CompilationResults): ArtifactBuilder {
        return ArtifactBuilder {
            val xliffPath = results.outputDirectory.resolve("xliff-sources").createDirectories()
            val xliffTopicsPath = xliffPath.resolve("topics").createDirectories()
            val xliffCfgPath = xliffPath.resolve("cfg").createDirectories()
            for ((topicPath, flatContent) in results.completedRenderers.flatMap {
                it.getCollector<List<com.intellij.openapi.util.Pair<Path, String>>>(FlatXmlCollector.COLLECTOR_KEY)?.storedData
                    ?: emptyList()
            }) {
                val fullPathToXliff = xliffTopicsPath.resolve(topicPath)
                val targetFolder = fullPathToXliff.parent
                Files.createDirectories(targetFolder)
                writeStringNoCRLF(fullPathToXliff, flatContent)

                // Snippets are matched to a topic by file name only, so topics with the same file
                // name in different folders share snippets. A blank joined result writes no
                // library file.
                val topicName = topicPath.fileName.toString()
                val snippets = results.completedRenderers
                    .flatMap {
                        it.getCollectorStoredDataIfAny(FlatXmlExternalContentCollector.COLLECTOR_KEY)
                    }
                    .filter { p: com.intellij.openapi.util.Pair<String, String> -> p.first == topicName }
                    .sortedBy { it.second }
                    .joinToString(System.lineSeparator()) {
                        it.second
                    }

                if (snippets.isNotBlank()) {
                    val baseName = FilenameUtils.getBaseName(topicName)
                    val libraryPath = targetFolder.resolve(
                        FlatXmlExternalContentCollector.autoIncludeName(topicName)
                    )
                    val libraryContent = String.format(
                        FlatXmlExternalContentCollector.LIBRARY_TEMPLATE,
                        baseName,
                        snippets,
                    )
                    writeStringNoCRLF(libraryPath, libraryContent)
                }
            }

            // Categories come from every module of the solution, with ids prefixed by the module
            // name, e.g. module docs and id x give docs-x. c.list is written only when at least
            // one item exists.
            retrieveModelBasedList({ it.categoriesOwner.root }, {
                "<category id=\"${it.module.name}-${it.getProperty("id")}\" name=\"${it.getProperty("name")}\" order=\"${it.getProperty("order")}\"/>\n"
            }).also {
                if (it.isNotBlank())
                    xliffPath.resolve("c.list")
                        .writeText(
                            """
                <?xml version="1.0" encoding="UTF-8"?>
                <!DOCTYPE categories
                SYSTEM "https://resources.jetbrains.com/writerside/1.0/categories.dtd">
                <categories>
                 %s
                </categories>
            """.trimIndent().format(it)
                        )
            }

            // Glossary terms use the same module-name prefix, and glossary.xml is skipped when no
            // module has terms.
            retrieveModelBasedList({ it.glossary?.root }, {
                "<term name=\"${it.module.name}-${it.getProperty("name")}\">\n${it.textContent.trim()}\n</term>"
            }).also {
                if (it.isNotBlank())
                    xliffCfgPath.resolve("glossary.xml")
                        .writeText(
                            """
                    <?xml version='1.0' encoding='utf-8'?>
                    <!DOCTYPE terms SYSTEM "https://resources.jetbrains.com/writerside/1.0/glossary.dtd">
                    <terms>
                        %s
                    </terms>
                """.trimIndent().format(it)
                        )
            }

            val treePath = xliffPath.resolve("${results.product.id}.tree")
            writeStringNoCRLF(treePath, Utils.readActionIfNeeded(Computable {
                results.product.toXml(SdsUtil.DataType.XML)
            }))

            // The filter accepts every file, and the archive name uses the product id in uppercase
            // under the default locale.
            ZipUtil.zipFolder(
                xliffPath,
                results.targetDir.resolve("xliffSrc${results.product.id.uppercase(Locale.getDefault())}.zip"),
                { true },
                null,
            )
        }
    }

    /**
     * Modules whose provider returns null, or that have no child elements, add nothing; items are
     * joined with the platform line separator.
     */
    private fun retrieveModelBasedList(
        listProvider: (HelpModule) -> ModelTagElement?,
        itemFormatter: (ModelTagElement) -> String,
    ): String = ReadAction.compute<String, Throwable> {
        currentModule.solution.helpModules
            .asSequence()
            .flatMap {
                listProvider(it)?.childElements?.values.orEmpty()
            }
            .map(itemFormatter)
            .joinToString(System.lineSeparator())
    }

    /**
     * The URL prefix is the product's sitemap-prefix user data when not blank, else the canonical
     * site URL. TOC elements that are not production, that carry the accept-web-file-names target
     * property, or that give no article are left out. Articles without a web name get no URL. A
     * missing modification stamp becomes the current time, and priority and change frequency are
     * copied only when set.
     */
    suspend fun writeSitemap(
        compilationResults: CompilationResults,
        sitemap: Sitemap,
    ) {
        val urlSet = UrlSet()
        Utils.readActionIfNeeded(Runnable {
            val product = compilationResults.product
            val prefix = product.getUserData(BuildDataKeys.BuildProperties.WITH_SITEMAP_PREFIX)?.takeIf { it.isNotBlank() }
                ?: buildCanonicalSiteUrl(product)
            val prodArticles = product.allTocElements
                .filter { it.isProduction && !it.hasProperty("target-for-accept-web-file-names") }
                .mapNotNull { toc -> articleFromOrigin(toc, toc.topic ?: toc.getProperty("ref") ?: "") }
                .sortedBy { it.id }
            val articleWebNames = prodArticles.associate {
                val webName = it.webName ?: compilationResults.generationInput.findWebName(it.id)
                it.id to webName
            }
            urlSet.urls = prodArticles.mapNotNull {
                val webName = articleWebNames[it.id] ?: return@mapNotNull null
                val modification = it.getUserData(BuildDataKeys.Engine.LAST_MODIF_STAMP) ?: Calendar.getInstance().time
                val url = Url(buildUrl(product, prefix, webName), modification)
                sitemap.priority?.let { v -> url.priority = v }
                sitemap.changeFrequency?.let { v -> url.changefreq = v }
                url
            }
        })

        // The URL set is filled inside the read action but serialized and written outside it.
        val sitemapXml = SdsUtil.storeObject(urlSet, SdsUtil.DataType.XML)
        writeNewOutputFile(compilationResults, "sitemap.xml", sitemapXml)
    }

    /**
     * Unpacks into a folder relative to the output directory; failures are labelled with the given
     * file name.
     */
    internal suspend fun copyZipContents(fileName: String, zipContents: InputStream, targetDir: String) {
        runCatchingWithIO(throwableProcessor, fileName) {
            ZipUtil.unzip(zipContents, compilationResults.outputDirectory.resolve(targetDir))
        }
    }

    /**
     * The folder is returned even if creation failed and the processor handled the error, so later
     * writes into it can still fail.
     */
    private suspend fun createFolderIfNeeded(folder: Path): Path {
        if (!folder.exists()) {
            runCatchingWithIO(throwableProcessor, folder.pathString) {
                Files.createDirectories(folder)
            }
        }
        return folder
    }

    /**
     * Paths are resolved against the output directory and parent folders are not created;
     * Files.writeString uses UTF-8 and replaces any existing file.
     */
    private suspend fun writeNewOutputFile(
        results: CompilationResults,
        fileName: String,
        text: String,
    ) {
        runCatchingWithIO(throwableProcessor, fileName) {
            Files.writeString(results.outputDirectory.resolve(fileName), text)
        }
    }

    private suspend fun writeNewOutputFile(
        results: CompilationResults,
        fileName: String,
        content: ByteArray,
    ) {
        runCatchingWithIO(throwableProcessor, fileName) {
            Files.write(results.outputDirectory.resolve(fileName), content)
        }
    }

    /**
     * The text is computed in the caller's context; only the write itself moves to the IO
     * dispatcher.
     */
    private suspend fun writeNewOutputFile(
        results: CompilationResults,
        fileName: String,
        computeText: suspend () -> String,
    ) {
        writeNewOutputFile(results, fileName, computeText())
    }

    companion object {
        /**
         * The action is a plain non-suspending lambda, so its blocking file calls run on an IO
         * thread; location names the file or folder in what the body reports.
         */
        private suspend fun runCatchingWithIO(
            throwableProcessor: ThrowableProcessor,
            location: String,
            action: () -> Unit,
        ) {
            withContext(Dispatchers.IO) {
                runCatchingWithIOBody(throwableProcessor, location, action)
            }
        }

        /**
         * These component functions let the platform Pair be destructured in for loops, as in the
         * flat XML builder.
         */
        private operator fun <K, V> com.intellij.openapi.util.Pair<K, V>.component1(): K = first

        private operator fun <K, V> com.intellij.openapi.util.Pair<K, V>.component2(): V = second

        /**
         * A null text writes nothing. Only CRLF pairs are normalized, e.g. a\r\nb becomes a\nb,
         * while a lone carriage return is kept.
         */
        private fun writeStringNoCRLF(path: Path, text: String?) {
            if (text == null) return
            Files.writeString(path, text.replace("\r\n", "\n"), Charsets.UTF_8)
        }
    }
}
