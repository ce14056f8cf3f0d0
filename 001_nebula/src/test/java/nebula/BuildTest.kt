/*
 * End-to-end build tests. Each test builds instances of a sample documentation set in a temporary
 * folder through Docs, then checks the written files, zip entries and printed problems. Tests that
 * only read the default guide build share the lazy guide property; tests that need other options
 * or edited sources build their own. The expected strings pin exact HTML, JSON, XML and problem
 * formats, so any change to the generated output breaks them.
 */
package nebula

import java.nio.file.Path
import kotlin.test.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import nebula.core.compiler.PayloadDeliverer
import nebula.util.startup.LlmsTxtOptions
import nebula.util.startup.LlmsTxtOptions.ArtifactGenerationMode

class BuildTest {
    @TempDir
    lateinit var tmp: Path

    /**
     * Built only in tests that read it. Because JUnit creates a new instance for each test method,
     * each such test builds it again in its own temporary folder.
     */
    private val guide by lazy { Docs(tmp).build("guide") }

    @Test
    fun `an instance's site holds its pages and output files, then its zips`() {
        val page = guide.text("guide/overview.html")
        assertContains(page, """<html lang="en-US" data-preset="contrast" data-primary-color="blue" data-external-links-in-new-tab="false"><head>""")
        assertContains(page, """<link href="frontend/app.css" rel="stylesheet"><script src="frontend/app.js">""")
        assertContains(page, "<h1>Overview</h1>")
        // The index page redirects to the start page.
        assertContains(guide.text("guide/index.html"), "url=overview.html")
        assertEquals("2.1", guide.text("guide/current.help.version"))
        assertEquals("beta", guide.text("guide/current.help.state"))
        assertContains(guide.text("guide/Map.jhm"), """<mapID target="setup" url="setup.html"/>""")
        assertContains(guide.text("guide/HelpTOC.json"), "\"title\": \"API reference\"")
        assertContains(guide.text("guide/config.json"), "\"startPage\": \"overview.html\"")
        // Redirect pages for old paths, including one in a subfolder, point to the new page.
        listOf("guide/old-setup.html", "guide/legacy/install.html").forEach { assertContains(guide.text(it), "url=setup.html") }
        // The dark SVG variant is copied next to the light one. logo.png has no dark file, which
        // draws the VIS011 problem checked below.
        listOf("resources/star.svg", "resources/star_dark.svg", "resources/logo.png", "static/custom.css", "favicon-32.png", "frontend/app.js")
            .forEach { assertTrue(guide.exists("guide/$it"), it) }
        assertEquals("{}", guide.text("guide/api-object-digest.json"))
        val sitemap = guide.text("guide/sitemap.xml")
        assertContains(sitemap, "<loc>https://docs.example.com/overview.html</loc><lastmod>2024-05-01</lastmod><changefreq>weekly</changefreq><priority>0.8</priority>")
        // Problems are printed under their file name, indented, as code, then file:line, then
        // message.
        assertContains(guide.output, "overview.topic\n  [VIS011] overview.topic:8: Dark image not found: logo_dark.png\n")
        assertTrue("overview.html" in guide.zipEntries("guide.zip"))
        // Images stay out of the site zip and go to guide-images.zip, in this exact order.
        assertFalse("resources/star.svg" in guide.zipEntries("guide.zip"))
        assertEquals(listOf("resources/logo.png", "resources/star.svg", "resources/star_dark.svg"), guide.zipEntries("guide-images.zip"))
    }

    @Test
    fun `flat XML externalizes controls, code and paths into an auto-include library`() {
        val docs = Docs(tmp).build("guide", flatXml = true)
        val topic = docs.text("guide/xliff-sources/topics/overview.topic")
        // A control is moved into the auto-include topic and replaced by an include carrying a
        // generated element id.
        assertContains(topic, """click <include from="overview_auto-include.topic" element-id="control_17"/>""")
        // Variables are kept in the source, not interpolated.
        assertContains(topic, "Welcome to %\\product%")
        assertContains(docs.text("guide/xliff-sources/topics/overview_auto-include.topic"), """<snippet id="control_17"><control>Save</control></snippet>""")
        assertContains(docs.text("guide/xliff-sources/c.list"), """<category id="docs-related" name="Related" order="1"/>""")
        assertContains(docs.text("guide/xliff-sources/c.list"), """<category id="docs-tools" name="Tools" order="2"/>""")
        // Copied configuration files keep an XML declaration, and the glossary also keeps its
        // DOCTYPE.
        assertTrue(docs.text("guide/xliff-sources/c.list").startsWith("<?xml"))
        assertContains(docs.text("guide/xliff-sources/cfg/glossary.xml"), """<term name="docs-api">""")
        assertTrue(docs.text("guide/xliff-sources/cfg/glossary.xml").startsWith("<?xml version='1.0' encoding='utf-8'?>\n<!DOCTYPE terms"))
        assertContains(docs.text("guide/xliff-sources/guide.tree"), """<toc-element topic="overview.topic" id="toc-element_1"/>""")
        // Auto-include topics also go into the xliff source zip.
        assertTrue("topics/setup_auto-include.topic" in docs.zipEntries("xliffSrcGUIDE.zip"))
    }

    @Test
    fun `llms text comes a file a topic and combined in TOC order`() {
        val all = Docs(tmp).build("guide", llms = LlmsTxtOptions(ArtifactGenerationMode.ALL))
        assertContains(all.text("guide/llms/overview.txt"), "Press Ctrl+S, click Save")
        val combined = all.text("guide/llms-full.txt")
        // The combined file lists the topics in table-of-contents order.
        assertTrue(combined.indexOf("Welcome to") < combined.indexOf("Install the tool") && combined.indexOf("Install the tool") < combined.indexOf("one endpoint"))
        val only = Docs(tmp).build("guide", llms = LlmsTxtOptions(ArtifactGenerationMode.COMBINED_FILE))
        // COMBINED_FILE drops the per-topic folder but keeps the combined file.
        assertFalse(only.exists("guide/llms"))
        assertTrue(only.exists("guide/llms-full.txt"))
    }

    @Test
    fun `the pdf variable gives print-ready HTML with admonitions and see-also blocks`() {
        // The print-ready HTML sits next to the instance folder rather than inside it.
        val html = guide.text("guide.html")
        assertContains(html, """<blockquote class="prompt flex bordered-rounded prompt-note detached">""")
        assertContains(html, """<div class="prompt-title">Hint</div>""")
        assertContains(html, "prompt-warning")
        assertContains(html, ".prompt-tip { border-color")
        assertContains(html, """<h4 class="secondary-title">See also</h4>""")
        assertContains(html, """ data-section="Reference"><h4 class="secondary-title">More</h4>""")
    }

    @Test
    fun `a Markdown topic builds like an XML topic and its problems name its own lines`() {
        assertContains(guide.text("guide/setup.html"), """<title>Setup</title>""")
        // Markdown code fences keep their language as a class.
        assertContains(guide.text("guide/setup.html"), """<pre><code class="language-kotlin">val answer = 42""")
        // Line numbers count lines of the Markdown file itself.
        assertContains(guide.output, "[VIS001] setup.md:11: Image not found: absent.png")
        assertContains(guide.text("guide/sitemap.xml"), "setup.html</loc><lastmod>2024-06-01</lastmod>")
    }

    @Test
    fun `icons resolve light and dark, sized from the file or scaled by width`() {
        val page = guide.text("guide/overview.html")
        // The SVG takes 24×24 from its file and gets its dark variant as data-dark-src.
        assertContains(page, """<img alt="Star" src="resources/star.svg" width="24" height="24" title="Star" data-dark-src="resources/star_dark.svg">""")
        // Scaled to width 32, the height follows the file's ratio.
        assertContains(page, """<img alt="Logo" src="resources/logo.png" width="32" height="24" title="The logo">""")
        assertContains(page, """by path <img src="resources/star.svg" width="24" height="24" """)
        assertContains(guide.output, "[VIS001] overview.topic:9: Image not found: missing.svg")
    }

    @Test
    fun `contribute links come from the build profile unless the topic drops them, and API docs take two columns`() {
        // The link is the build profile's contribute URL followed by the topic path.
        assertContains(guide.text("guide/overview.html"), """<a href="https://example.com/docs/edit/topics/overview.topic" class="contribute">""")
        assertFalse("contribute" in guide.text("guide/api.html"))
        assertContains(guide.text("guide/api.html"), """<article class="article two-column">""")
        // Filling api.topic's empty contribute-url brings the link back, built from that URL and
        // the file name.
        val own = Docs(tmp) { edit("topics/api.topic", "<contribute-url></contribute-url>", "<contribute-url>https://x.org/api</contribute-url>") }.build("guide")
        assertContains(own.text("guide/api.html"), """<a href="https://x.org/api/api.topic" class="contribute">""")
    }

    @Test
    fun `property values come from the instance's propmaps, product-specific first`() {
        assertContains(guide.text("guide/overview.html"), "Welcome to Example Guide, version 2.1, Community edition.")
        assertContains(guide.text("guide/overview.html"), "Made by Example Guide Team; the notes are made by Example Corp.")
        // The notes instance gets another product name from its propmaps, while the version and
        // edition match guide's.
        assertContains(Docs(tmp).build("notes").text("notes/overview.html"), "Welcome to Example, version 2.1, Community edition.")
    }

    @Test
    fun `a library topic in the TOC and a bad last-modified are reported`() {
        assertContains(guide.output, "[TOC002] guide.tree:7: A library topic is in the table of contents; it gets no page")
        assertFalse(guide.exists("guide/snippets.html"))
        // Only the code and file of the bad last-modified are pinned.
        assertContains(guide.output, "[MRK069] api.topic:3:")
    }

    @Test
    fun `build-profile values of the wrong form are reported and ignored`() {
        val docs = Docs(tmp) {
            // Both edits put values of the wrong form in the build profile; with offline-artifact
            // rejected, no favicon is written.
            edit("cfg/buildprofiles.xml", "<offline-artifact>true", "<offline-artifact>yes")
            edit("cfg/buildprofiles.xml", "G-EXAMPLE1", "none")
        }.build("guide")
        assertContains(docs.output, "[CFG001] buildprofiles.xml:19: Bad value of the build-profile variable 'analytics'")
        assertFalse(docs.exists("guide/favicon-32.png"))
    }

    @Test
    fun `several instances skip the artifact builders, and a failed output fails the delivery`() {
        // With no instance named, every non-library instance is built, and with more than one the
        // zip is not made.
        val both = Docs(tmp).build()
        assertTrue(both.exists("guide/overview.html") && both.exists("notes/overview.html"))
        assertFalse(both.exists("guide.zip"))
        val docs = Docs(tmp)
        // A frontend path that does not exist makes the delivery throw, and the output names the
        // missing app.js.
        assertFailsWith<PayloadDeliverer.DeliveryException> { docs.build("notes", frontend = docs.root.resolve("nowhere").toString()) }
        assertContains(docs.output, "app.js")
    }
}
