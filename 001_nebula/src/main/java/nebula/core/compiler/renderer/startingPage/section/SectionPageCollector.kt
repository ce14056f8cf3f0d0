package nebula.core.compiler.renderer.startingPage.section

import nebula.core.compiler.renderer.CollectorKey

/** The data files of section starting pages, by id. */
object SectionPageCollector {
    class SectionPage(val id: String, val content: String)

    @JvmField
    val COLLECTOR_KEY = CollectorKey<SectionPage>("section-pages")
}
