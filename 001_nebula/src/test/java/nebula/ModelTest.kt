/*
 * Checks how a loaded topic's model yields its text, stores itself in several formats and dates
 * itself. Each test writes topics/t.topic into a Docs copy through topic(), which then loads the
 * solution afresh and returns that topic from the only help module, so rewriting the file and
 * calling topic() again reloads it. child looks up a descendant tag element by its id property.
 */
package nebula

import com.intellij.openapi.project.Project
import com.intellij.writerside.nebula.services.NebulaHelpSolutionWrapper
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import nebula.core.content.article.tags.Topic
import nebula.core.content.article.tags.TopicLastModifiedAttr
import nebula.core.model.ModelTagElement
import nebula.core.model.extractSummaryTextContent
import nebula.core.model.extractTextContentRecursively
import nebula.core.model.hasBlankTextContent
import nebula.util.SdsUtil
import nebula.util.SdsUtil.DataType
import org.junit.jupiter.api.io.TempDir

class ModelTest {
    @TempDir
    lateinit var tmp: Path

    /**
     * Lazy so that JUnit has injected tmp before the copy is made.
     */
    private val docs by lazy { Docs(tmp) }

    private fun topic(body: String, attributes: String = ""): Topic {
        Files.writeString(docs.root.resolve("topics/t.topic"), """<topic id="t" title="T"$attributes>$body</topic>""")
        return NebulaHelpSolutionWrapper.getInstance(Project(docs.root.toString())).solution.helpModules.single().getTopic("t.topic")!!
    }

    private fun ModelTagElement.child(id: String) = getDescendantElementsByType(ModelTagElement::class.java).first { it.getProperty("id") == id }

    @Test
    fun `text keeps caps of chapters and titles but not of code, and summaries can be left out`() {
        val topic = topic("""<chapter caps="title" id="c"><title>getting started</title><p>the <code>main fun</code> runs</p></chapter>""" +
            """<web-summary>summary</web-summary><p caps="upper" id="blank"> </p>""")
        val text = topic.extractTextContentRecursively()
        // caps="title" capitalises the words of the chapter's title and paragraph, while the code
        // span keeps its case.
        assertContains(text, "Getting Started")
        assertContains(text, "The main fun Runs")
        assertContains(text, "summary")
        // The web-summary's text counts in the full text but is left out of
        // extractSummaryTextContent.
        assertFalse("summary" in topic.extractSummaryTextContent())
        assertTrue(topic.child("blank").hasBlankTextContent())
        assertFalse(topic.hasBlankTextContent())
    }

    @Test
    fun `a model is stored as XML, flat XML and JSON`() {
        val p = topic("""<p id="p" Ñmark="1">%product% <tooltip term="api">x</tooltip> <b>y</b></p>""").child("p")
        val xml = SdsUtil.storeObject(p, DataType.XML_NO_DECL)
        // Stored with ids, unnamed children get generated ids numbered in document order
        // (tooltip_1, b_2) and the variable is escaped. The flat form drops those ids and adds a
        // prefix to the tooltip term.
        assertEquals("""<p id="p">%\product% <tooltip term="api" id="tooltip_1">x</tooltip> <b id="b_2">y</b></p>""", xml)
        assertEquals("""<p id="p">%\product% <tooltip term="docs-api">x</tooltip> <b>y</b></p>""", SdsUtil.storeObject(p, DataType.XML_FLAT_NO_INCLUDES))
        val json = SdsUtil.storeObject(p, DataType.JSON)
        // JSON keeps every attribute, writes the tag name under __name and the children under
        // __children, and shows the variable's value in place of the variable.
        assertContains(json, """{"__name":"p","id":"p","Ñmark":"1","__children":["Example ",{"__name":"tooltip","term":"api","id":"tooltip_1",""")
        assertContains(SdsUtil.storeObject(p.parent, DataType.XML_FLAT), """<?xml version='1.0' encoding='UTF-8'?><topic id="t" title="T">""")
    }

    @Test
    fun `last-modified takes a date, the file's time or its last commit`() {
        // A plain date parses to midnight UTC of that day.
        assertEquals(Instant.parse("2024-05-01T00:00:00Z"), TopicLastModifiedAttr.parse(topic("", """ last-modified="2024-05-01""""))?.valueAsDate(null))
        val byFile = TopicLastModifiedAttr.parse(topic("", """ last-modified="file""""))?.valueAsDate(null)
        assertEquals(Files.getLastModifiedTime(docs.root.resolve("topics/t.topic")).toInstant(), byFile)
        // Before any commit exists, git mode still yields a date.
        val git = topic("<p/>", """ last-modified="git"""")
        assertNotNull(TopicLastModifiedAttr.parse(git)?.valueAsDate(null))
        // Runs a command in the docs copy with a fixed committer date and waits for it, without
        // checking its exit code.
        fun run(vararg command: String) = ProcessBuilder(*command).directory(docs.root.toFile()).apply {
            environment()["GIT_COMMITTER_DATE"] = "2023-03-04T05:06:07Z"
        }.start().waitFor()
        run("git", "init", "-q")
        run("git", "add", ".")
        run("git", "-c", "user.name=t", "-c", "user.email=t@t", "commit", "-qm", "docs")
        // After the commit, git mode returns the committer date that run sets.
        assertEquals(Instant.parse("2023-03-04T05:06:07Z"), TopicLastModifiedAttr.parse(git)?.valueAsDate(null))
        // An unknown keyword makes parse return null.
        assertEquals(null, TopicLastModifiedAttr.parse(topic("", """ last-modified="soon"""")))
    }
}
