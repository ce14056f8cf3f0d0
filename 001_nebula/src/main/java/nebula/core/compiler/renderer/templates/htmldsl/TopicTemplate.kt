/*
 * Turns a Topic into a complete HTML page string. Data.create collects the target language and
 * per-product content settings from the renderer. For library topics it instead records a problem
 * and returns null. render writes a doctype, builds the html element with kotlinx.html, adds
 * data-* attributes from the settings, and splices in the markup from the head and body parts,
 * which share one Data instance.
 */
package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.HTML
import kotlinx.html.html
import kotlinx.html.unsafe

import nebula.core.compiler.BuildDataKeys
import nebula.core.compiler.ProblemId
import nebula.core.compiler.RuntimeProblem
import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.templates.Template
import nebula.core.compiler.renderer.templates.htmldsl.parts.TopicBodyTemplatePart
import nebula.core.compiler.renderer.templates.htmldsl.parts.TopicHeadTemplatePart
import nebula.core.config.buildprofiles.AnalyticsSetup
import nebula.core.config.product.ProductProfile
import nebula.core.content.article.tags.Topic
import nebula.util.ensureEndsWith
import nebula.util.startup.FrontendApp
import nebula.util.startup.StarterStopper

/**
 * Renders a topic as a complete HTML page.
 */
class TopicTemplate : Template<Topic>() {

    override val elementName: String
        get() = "topic"

    override fun render(
        renderer: Renderer,
        element: Topic
    ): String {
        // A library topic gets no page: the result is an empty string, and create has already
        // recorded the TOC002 problem.
        val data = Data.create(element, renderer) ?: return ""
        val builder = StringBuilder()
        // The doctype is appended as plain text ahead of the markup produced by the html builder.
        builder.append("<!DOCTYPE html SYSTEM \"about:legacy-compat\">")
        builder.append("\n")
        builder.append(
            htmlTemplate().html(
                block = {
                    notNullAttribute("lang", data.targetLang)
                    notNullAttribute("data-preset", data.colorPreset)
                    notNullAttribute("data-primary-color", data.primaryColor)
                    notNullAttribute("data-link-color", data.linkColor)
                    notNullAttribute("data-link-dark-color", data.linkDarkColor)
                    notNullAttribute("data-content-max-width", data.contentMaxWidth)
                    notNullAttribute("data-resizable-sidebar", data.resizableSidebar)
                    notNullAttribute("data-sidebar-width", data.sidebarWidth)
                    val openInNewTab = renderer.productProfile.buildProfiles?.getString(
                        renderer.productProfile.id, "external-links-in-new-tab", "true"
                    ) ?: "true"
                    if (openInNewTab.lowercase() == "false") {
                        // The attribute is written only when the build-profile value is "false" in
                        // any letter case, such as "FALSE"; a missing profile or setting falls
                        // back to "true" and adds nothing.
                        attributes["data-external-links-in-new-tab"] = "false"
                    }

                    head(element, renderer, data)
                    body(element, renderer, data)
                }
            )
        )
        return builder.toString()
    }

    // The head part renders its own markup; it is inserted as-is without a wrapping tag.
    private fun HTML.head(element: Topic, renderer: Renderer, topicData: Data) {
        unsafe { +TopicHeadTemplatePart(renderer, element, topicData).render() }
    }

    // The body part renders its own markup; it is inserted as-is without a wrapping tag.
    private fun HTML.body(element: Topic, renderer: Renderer, topicData: Data) {
        unsafe { +TopicBodyTemplatePart(renderer, element, topicData).render() }
    }

    /**
     * Holds the settings that one topic page needs; the constructor is private, so instances come
     * only from create, which turns library topics away first.
     */
    class Data private constructor(
        renderer: Renderer
    ) {
        private val currentProduct: ProductProfile = renderer.productProfile
        private val startStopOptions: StarterStopper.StartStopOptions = renderer.startStopOptions
        /**
         * Falls back to "en-US" when no target language code is set.
         */
        val targetLang: String = startStopOptions.targetLangCode ?: "en-US"
        val colorPreset = currentProduct.getUserData(BuildDataKeys.ContentSettings.COLOR_PRESET) as String?
        val primaryColor = currentProduct.getUserData(BuildDataKeys.ContentSettings.PRIMARY_COLOR) as String?
        val linkColor = currentProduct.getUserData(BuildDataKeys.ContentSettings.LINK_COLOR) as String?
        val linkDarkColor = currentProduct.getUserData(BuildDataKeys.ContentSettings.LINK_COLOR_DARK) as String?
        val contentMaxWidth = (currentProduct.getUserData(BuildDataKeys.ContentSettings.CONTENT_MAX_WIDTH) as Int?)?.toString()
        val resizableSidebar = (currentProduct.getUserData(BuildDataKeys.ContentSettings.RESIZABLE_SIDEBAR) as Boolean?)?.toString()
        val sidebarWidth = (currentProduct.getUserData(BuildDataKeys.ContentSettings.SIDEBAR_WIDTH) as Int?)?.toString()
        /**
         * The frontend URL is passed through ensureEndsWith with "/" before it is stored for the
         * page parts.
         */
        val frontendAppUrl = ensureEndsWith(FrontendApp.computeFrontendUrl(startStopOptions, renderer.generationInput, renderer.problemHolder).url, "/")
        val analyticsSetup = currentProduct.getUserData(BuildDataKeys.ContentSettings.ANALYTICS_SETUP) as AnalyticsSetup?

        init {
            // Each Data construction reports the analytics setup's errors again, so they are added
            // once for every topic that is rendered.
            analyticsSetup?.errors?.forEach {
                renderer.problemHolder.addProblem(it)
            }
        }

        companion object {
            fun create(
                element: Topic,
                renderer: Renderer
            ): Data? {
                // Only the exact string "true" marks a library topic; the problem points at the
                // TOC element associated with the topic's article.
                if (element.getProperty("is-library") == "true") {
                    renderer.problemHolder.addProblem(
                        RuntimeProblem.fromTemplate(
                            ProblemId.TableOfContents.TOC002,
                            renderer.generationInput.findAssociatedTocElement(element.article)
                        )
                    )
                    return null
                }
                return Data(renderer)
            }
        }
    }
}
