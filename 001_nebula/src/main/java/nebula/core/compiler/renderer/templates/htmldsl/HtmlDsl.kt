/*
 * Helpers over kotlinx.html for writing HTML templates, plus two templates for the base renderer.
 * IconTemplate emits an img for an icon file from the project and records that file, and its dark
 * variant, under the resources key. PropertyTemplate looks up a propmap value for the current
 * instance or for another one that the element names. Both return finished strings, which Renderer
 * splices into its output unchanged.
 */
package nebula.core.compiler.renderer.templates.htmldsl

import com.intellij.writerside.nebula.propmaps.IPropmapModel.Companion.findPropmapModel
import kotlinx.html.HTMLTag
import kotlinx.html.Tag
import kotlinx.html.TagConsumer
import kotlinx.html.img
import kotlinx.html.stream.createHTML
import kotlinx.html.unsafe
import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.article.ArticleRenderUtils
import nebula.core.compiler.renderer.article.ResourcesCollector
import nebula.core.compiler.renderer.templates.Template
import nebula.core.content.article.tags.Icon
import nebula.core.content.article.tags.ImageSource.ImageFromSolution
import nebula.core.model.ModelTagElement

/**
 * Compact output: no indentation or newlines are added.
 */
fun htmlTemplate(): TagConsumer<String> = createHTML(prettyPrint = false)

/**
 * A null value leaves the attribute out rather than writing it empty.
 */
fun Tag.notNullAttribute(name: String, value: String?) {
    if (value != null) attributes[name] = value
}

/**
 * unsafe inserts the children's HTML as it is. Renderer.render has already escaped it, so escaping
 * it again here would double the escaping.
 */
fun HTMLTag.includeChildren(renderer: Renderer, element: ModelTagElement) = unsafe { +renderer.renderChildren(element) }

/** `data-section` from the element's `section` property. */
fun Tag.optionalSectionAttribute(element: ModelTagElement) = notNullAttribute("data-section", element.getProperty("section"))

/** An `<img>` of the resolved icon, its dark variant in `data-dark-src`; the files go to the resources. */
class IconTemplate : Template<Icon>() {
    override val elementName = Icon.TAG_ICON

    override fun render(renderer: Renderer, element: Icon): String {
        // Icons from other source kinds render as nothing and collect no files.
        val source = element.iconSource as? ImageFromSolution ?: return ""
        val dark = element.darkIconSource as? ImageFromSolution
        renderer.collect(ResourcesCollector.KEY, source.file)
        dark?.let { renderer.collect(ResourcesCollector.KEY, it.file) }
        // The src joins only the file's name to resources/, so a file icons/gear.svg gives
        // resources/gear.svg.
        return createHTML(prettyPrint = false).img(element.alt, "resources/${source.file.name}") {
            notNullAttribute("width", element.width?.toString())
            notNullAttribute("height", element.height?.toString())
            notNullAttribute("title", element.iconTitle)
            notNullAttribute("data-dark-src", dark?.let { "resources/${it.file.name}" })
        }
    }
}

/** The value of the property in the instance's propmaps, or in those of the instance `from-product` names. */
class PropertyTemplate : Template<ModelTagElement>() {
    override val elementName = "property"

    override fun render(renderer: Renderer, element: ModelTagElement): String {
        // With no from-product, or an id that getProductById does not resolve, the renderer's own
        // instance is used.
        val product = element.getProperty("from-product")?.let { element.solution.getProductById(it) } ?: renderer.productProfile
        // A missing bundle or key is passed on as an empty string. A missing propmap or value
        // renders as empty text.
        val value = product.findPropmapModel()?.findPropertyValue(element.getProperty("bundle").orEmpty(), element.getProperty("key").orEmpty())
        return ArticleRenderUtils.escapePotentiallyEscapedText(value).orEmpty()
    }
}
