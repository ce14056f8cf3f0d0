/*
 * Jackson models of a sitemap XML document: a urlset root holding url elements, each with a
 * location and a last-modified date, plus an optional change frequency and priority. Every element
 * is in the sitemap namespace, null fields are left out, and fields are written in the declared
 * order. lastmod is written as `yyyy-MM-dd` in UTC.
 */
package nebula.core.compiler.artifacts.sitemap

import com.fasterxml.jackson.annotation.JsonFormat
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonPropertyOrder
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement
import java.util.Date

/**
 * The sitemap protocol namespace, set on the root and on each element.
 */
private const val SITEMAP_NS = "http://www.sitemaps.org/schemas/sitemap/0.9"

/** A page of the sitemap. */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder("loc", "lastmod", "changefreq", "priority")
class Url(
    @get:JacksonXmlProperty(namespace = SITEMAP_NS)
    val loc: String,
    @get:JacksonXmlProperty(namespace = SITEMAP_NS)
    @get:JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd", timezone = "UTC")
    val lastmod: Date,
) {
    /**
     * Null by default, so NON_NULL keeps it out of the output until it is set.
     */
    @get:JacksonXmlProperty(namespace = SITEMAP_NS)
    var priority: String? = null

    @get:JacksonXmlProperty(namespace = SITEMAP_NS)
    var changefreq: String? = null
}

/**
 * The url list is unwrapped, so each url element sits directly under urlset.
 */
@JacksonXmlRootElement(localName = "urlset", namespace = SITEMAP_NS)
class UrlSet(
    @get:JacksonXmlElementWrapper(useWrapping = false)
    @get:JacksonXmlProperty(localName = "url", namespace = SITEMAP_NS)
    var urls: List<Url> = emptyList(),
)
