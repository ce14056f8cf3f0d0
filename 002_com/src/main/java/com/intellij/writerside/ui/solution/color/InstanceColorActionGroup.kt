/*
 * Offers a popup group of color choices for the table of contents selected in the solution tree.
 * update decides whether the group is enabled and runs on a background thread. getChildren builds
 * one action per palette entry, each with its own digit shortcut. Choosing an action stores the
 * color, sets the product icon and broadcasts that the product changed.
 */
package com.intellij.writerside.ui.solution.color

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.writerside.ui.solution.isSolutionTreeActionAvailable
import com.intellij.writerside.ui.solution.selectedToc
import com.intellij.writerside.ui.solution.setEnabledAndChangeVisibilityIfNotInWindowTitle
import java.awt.event.KeyEvent
import javax.swing.Icon
import stardust.project.HelpSolution
import stardust.project.dom.config.containers.ProductProfile
import stardust.util.StardustBundle

class InstanceColorActionGroup(private val forCurrentProduct: Boolean) : ActionGroup(StardustBundle.message("ui.instance.color"), true) {
  
  override fun update(e: AnActionEvent) {
    val enabled = isSolutionTreeActionAvailable(e, forCurrentProduct)
    e.setEnabledAndChangeVisibilityIfNotInWindowTitle(enabled)
  }
  
  override fun getActionUpdateThread() = ActionUpdateThread.BGT
  
  /**
   * With no event or no selected TOC the group has no children; otherwise fresh actions and icons
   * are built on each call.
   */
  override fun getChildren(e: AnActionEvent?): Array<AnAction> = e?.selectedToc?.let { toc ->
    InstanceColor.InstanceIconPalette.gradients.map { (hotKeyCode, gradient) ->
      InstanceColorAction(toc, InstanceColor.iconByColor(gradient), gradient).apply {
        // Adding the key to VK_0 maps palette key 3 to VK_3, with no modifiers and no component.
        registerCustomShortcutSet(hotKeyCode + KeyEvent.VK_0, 0, null)
      }
    }.toTypedArray()
  } ?: emptyArray()
  
  /**
   * A single-space text combined with displayTextInToolbar returning false leaves only the icon
   * visible.
   */
  private class InstanceColorAction(private val product: ProductProfile, private val icon: Icon, private val color: InstanceColor) :
    AnAction(" ", null, icon) {
    
    override fun displayTextInToolbar() = false
    
    override fun actionPerformed(e: AnActionEvent) {
      // The steps run in order: persist the color, update the in-memory icon, then notify, so
      // listeners read the new icon. If xmlElement, its project or the message bus is null, no
      // event is sent.
      InstanceColorStateManager.getInstanceColorStateManager(product.manager.project).setInstanceColor(product, color)
      product.icon = icon
      product.xmlElement?.project?.messageBus?.syncPublisher(HelpSolution.STARDUST_INTERNAL_EVENTS)
        ?.solutionDomItemChanged(product)
    }
  }
  
}
