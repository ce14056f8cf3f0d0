/*
 * Builds the head and the body of a topic's page as separate HTML strings. Both take their title
 * from titleOf, so the window title and the page heading always match. The body puts the rendered
 * content between the heading and an optional contribution link. data supplies the base URL of the
 * frontend's stylesheet and script.
 */
package nebula.core.compiler.renderer.templates.htmldsl.parts

import kotlinx.html.a
import kotlinx.html.article
import kotlinx.html.body
import kotlinx.html.h1
import kotlinx.html.head
import kotlinx.html.link
import kotlinx.html.meta
import kotlinx.html.script
import kotlinx.html.stream.createHTML
import kotlinx.html.title
import kotlinx.html.unsafe
import nebula.core.compiler.GenerationInput
import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.templates.htmldsl.TopicTemplate
import nebula.core.content.article.tags.Topic
import nebula.core.content.article.tags.getContributeUrl
import nebula.core.content.article.tags.isTwoColumnLayout
import nebula.util.i18n.NebulaBundle

/**
 * The title of the topic's table-of-contents entry wins. With no entry, the topic's own title is
 * used, or an empty string.
 */
private fun Renderer.titleOf(topic: Topic): String = generationInput.findAssociatedTocElement(topic)
    ?.let { GenerationInput.getTitleForRendering(generationInput, it) } ?: topic.title.orEmpty()

/** The page's head: charset, title, and the frontend's stylesheet and script. */
class TopicHeadTemplatePart(private val renderer: Renderer, private val element: Topic, private val data: TopicTemplate.Data) {
    fun render(): String = createHTML(prettyPrint = false).head {
        meta(charset = "UTF-8")
        title(renderer.titleOf(element))
        // frontendAppUrl is joined without a separator, so it must end with a slash; for example,
        // /app/ gives /app/app.css.
        link(rel = "stylesheet", href = "${data.frontendAppUrl}app.css")
        script(src = "${data.frontendAppUrl}app.js") {}
    }
}

/** The page's body: an article with the title, the content and the contribution link. */
class TopicBodyTemplatePart(private val renderer: Renderer, private val element: Topic, private val data: TopicTemplate.Data) {
    fun render(): String = createHTML(prettyPrint = false).body {
        article(classes = if (element.isTwoColumnLayout()) "article two-column" else "article") {
            h1 { +renderer.titleOf(element) }
            // The content is already HTML from the renderer, so it is inserted without escaping.
            unsafe { +renderer.renderContent(element) }
            // The link appears only when getContributeUrl returns non-null; its text comes from
            // the message bundle.
            element.getContributeUrl(renderer.productProfile)?.let { a(href = it, classes = "contribute") { +NebulaBundle.message("topic.contribute") } }
        }
    }
}
