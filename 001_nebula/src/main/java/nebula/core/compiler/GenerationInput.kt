package nebula.core.compiler

import nebula.core.config.product.ProductProfile
import nebula.core.config.product.TocElement
import nebula.core.content.article.tags.Topic

/** What an instance's pages are made from: its TOC entries whose topic was found. */
class GenerationInput(val product: ProductProfile, val isForPreview: Boolean, val tocElementsWithArticles: List<TocElement>) {
    /** The page of the topic with this id: `<id>.html` unless the topic names one; null for no such topic. */
    fun findWebName(id: String): String? =
        tocElementsWithArticles.firstNotNullOfOrNull { article(it)?.takeIf { topic -> topic.id == id } }?.let { it.webName ?: "$id.html" }

    fun findAssociatedTocElement(article: Topic?): TocElement? = tocElementsWithArticles.firstOrNull { article(it) === article }

    companion object {
        private fun article(toc: TocElement): Topic? = toc.topic?.let { articleFromOrigin(toc, it) }

        @JvmStatic
        fun findWebName(input: GenerationInput, toc: TocElement): String? = article(toc)?.let { input.findWebName(it.id) }

        /** The entry's `toc-title`, else its topic's title. */
        @JvmStatic
        fun getTitleForRendering(input: GenerationInput, toc: TocElement): String =
            toc.getProperty("toc-title") ?: article(toc)?.title.orEmpty()
    }
}
