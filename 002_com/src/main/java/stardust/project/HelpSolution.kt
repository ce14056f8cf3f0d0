/*
 * Maps each instance id of the loaded solution to one ProductProfile. The map is built on first
 * use and then kept, so callers that compare profiles by identity get the same object each time.
 * The class also defines the message-bus topic on which changed profiles are published.
 */
package stardust.project

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import com.intellij.writerside.nebula.services.NebulaHelpSolutionWrapper
import stardust.project.dom.config.containers.ProductProfile

/** The IDE's view of the solution: one object an instance, over the instance's tag. */
@Service(Service.Level.PROJECT)
class HelpSolution(val project: Project) {
    private val products: Map<String, ProductProfile> by lazy {
        // If two instances share an id, the last one wins.
        NebulaHelpSolutionWrapper.getInstance(project).solution.products.associate { it.id to ProductProfile(this, it.containerFile) }
    }

    fun getProductById(id: String): ProductProfile? = products[id]

    fun interface InternalEventsListener {
        fun solutionDomItemChanged(item: Any)
    }

    companion object {
        @JvmField
        val STARDUST_INTERNAL_EVENTS = Topic("stardust internal events", InternalEventsListener::class.java)

        @JvmStatic
        fun getInstance(project: Project): HelpSolution = project.getService(HelpSolution::class.java)
    }
}
