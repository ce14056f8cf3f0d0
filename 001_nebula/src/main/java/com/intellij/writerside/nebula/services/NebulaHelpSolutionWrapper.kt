package com.intellij.writerside.nebula.services

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import nebula.core.config.product.ProductProfile
import nebula.core.project.HelpSolution

/** The documentation solution of the project, loaded once. */
@Service(Service.Level.PROJECT)
class NebulaHelpSolutionWrapper(project: Project) {
    val solution = HelpSolution(project)

    /** The first instance by id that is not a library. */
    val currentProduct: ProductProfile
        get() = solution.products.filterNot { it.isLibrary }.minBy { it.id }

    companion object {
        fun getInstance(project: Project): NebulaHelpSolutionWrapper = project.getService(NebulaHelpSolutionWrapper::class.java)
    }
}

/** Runs the action with the project's solution; null when the project has no instance. */
fun <T> withNebula(project: Project, action: (NebulaHelpSolutionWrapper) -> T): T? =
    NebulaHelpSolutionWrapper.getInstance(project).takeIf { wrapper -> wrapper.solution.products.any { !it.isLibrary } }?.let(action)

enum class DesignatedFolderKind { ICON_FILES }

/** The folders of a module that hold a kind of file. */
@Service(Service.Level.PROJECT)
class DesignatedFolderService(private val project: Project) {
    fun getDesignatedFolders(kind: DesignatedFolderKind, module: String, product: String): Collection<VirtualFile> {
        val helpModule = NebulaHelpSolutionWrapper.getInstance(project).solution.getHelpModuleByName(module) ?: return emptyList()
        return when (kind) {
            DesignatedFolderKind.ICON_FILES -> listOfNotNull(helpModule.root.findChild("images"))
        }
    }

    companion object {
        fun getInstance(project: Project): DesignatedFolderService = project.getService(DesignatedFolderService::class.java)
    }
}
