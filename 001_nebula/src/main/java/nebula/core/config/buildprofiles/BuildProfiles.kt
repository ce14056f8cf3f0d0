package nebula.core.config.buildprofiles

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.xml.XmlFile
import nebula.core.compiler.ProblemId
import nebula.core.compiler.RuntimeProblem
import nebula.core.model.ModelRootOwner
import nebula.core.model.ModelTagElement
import nebula.core.problems.MayBeProblem
import nebula.core.project.HelpModule
import nebula.core.project.HelpSolution

/**
 * The model of `cfg/buildprofiles.xml`. Each variable is an element whose text is its value; an
 * instance's own variables, in its `<build-profile instance="id">`, override the global ones.
 */
class BuildProfiles(solution: HelpSolution, module: HelpModule, file: VirtualFile, psiFile: XmlFile?) :
    ModelRootOwner<ModelTagElement>(solution, module, file, psiFile) {

    fun getBuildProfile(productId: String?): ModelTagElement? =
        root?.children?.firstNotNullOfOrNull { (it as? ModelTagElement)?.takeIf { p -> p.elementName == "build-profile" && p.getProperty("instance") == productId } }

    /** The variable's element. */
    fun getProperty(productId: String?, name: String): ModelTagElement? =
        listOfNotNull(getBuildProfile(productId), root).firstNotNullOfOrNull { it.getFirstChildElementByName("variables")?.getFirstChildElementByName(name) }

    fun getString(productId: String?, name: String, default: String? = null): String? =
        getProperty(productId, name)?.textContent?.trim() ?: default

    fun getBoolean(productId: String?, name: String, default: Boolean): Boolean =
        getString(productId, name)?.toBooleanStrictOrNull() ?: default

    fun getContributeUrl(productId: String?): String? = getString(productId, "contribute-url", "")

    fun getVariables(productId: String?) = Variables(productId)

    inner class Variables(private val productId: String?) {
        /** Null when unset; a value that is not a boolean is an error. */
        fun isOfflineArtifact(): MayBeProblem<Boolean?> {
            val element = getProperty(productId, "offline-artifact") ?: return MayBeProblem.value(null)
            return element.textContent.trim().toBooleanStrictOrNull()?.let { MayBeProblem.value(it) }
                ?: MayBeProblem.error(RuntimeProblem.fromTemplate(ProblemId.Config.CFG001, element, "offline-artifact"))
        }
    }
}

class Sitemap(val priority: String?, val changeFrequency: String?)

/** The `<sitemap>` of the instance's build profile, null when it has none. */
fun findSitemapForProduct(buildProfiles: BuildProfiles, productId: String): Sitemap? =
    buildProfiles.getBuildProfile(productId)?.getFirstChildElementByName("sitemap")
        ?.let { Sitemap(it.getProperty("priority"), it.getProperty("change-frequency")) }

/** The `analytics` variable: a tracking id such as `G-ABC123`; any other value is an error. */
class AnalyticsSetup(element: ModelTagElement) {
    val trackingId: String = element.textContent.trim()

    val errors: List<RuntimeProblem> =
        if (TRACKING_ID.matches(trackingId)) emptyList() else listOf(RuntimeProblem.fromTemplate(ProblemId.Config.CFG001, element, "analytics"))

    private companion object {
        val TRACKING_ID = Regex("[A-Z]+-[A-Z0-9-]+")
    }
}
