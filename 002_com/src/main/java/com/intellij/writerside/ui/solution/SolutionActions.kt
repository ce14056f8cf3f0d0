package com.intellij.writerside.ui.solution

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.writerside.nebula.services.NebulaHelpSolutionWrapper
import stardust.project.HelpSolution
import stardust.project.dom.config.containers.ProductProfile

/** The instance selected in the solution tree. */
@JvmField
val SELECTED_TOC = DataKey<ProductProfile>("solution.tree.selected.instance")

/** Where an action shows in the window's title, it stays visible when disabled. */
const val WINDOW_TITLE_PLACE = "WindowTitle"

val AnActionEvent.selectedToc: ProductProfile? get() = getData(SELECTED_TOC)

/** An instance is selected, and, when asked, it is the current one. */
fun isSolutionTreeActionAvailable(e: AnActionEvent, forCurrentProduct: Boolean): Boolean {
    val project = e.project ?: return false
    val selected = e.selectedToc ?: return false
    return !forCurrentProduct ||
        selected === HelpSolution.getInstance(project).getProductById(NebulaHelpSolutionWrapper.getInstance(project).currentProduct.id)
}

fun AnActionEvent.setEnabledAndChangeVisibilityIfNotInWindowTitle(enabled: Boolean) {
    presentation.isEnabled = enabled
    if (place != WINDOW_TITLE_PLACE) presentation.isVisible = enabled
}
