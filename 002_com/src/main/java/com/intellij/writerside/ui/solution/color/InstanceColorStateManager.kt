/*
 * Keeps the colour picked for each instance profile in this project, in memory only. A profile
 * that has no colour set yields null.
 */
package com.intellij.writerside.ui.solution.color

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import stardust.project.dom.config.containers.ProductProfile

/** Each instance's colour in the project. */
@Service(Service.Level.PROJECT)
class InstanceColorStateManager {
    /**
     * Keyed by object identity, since ProductProfile defines no equals of its own.
     */
    private val colors = ConcurrentHashMap<ProductProfile, InstanceColor>()

    fun setInstanceColor(product: ProductProfile, color: InstanceColor) {
        colors[product] = color
    }

    fun getInstanceColor(product: ProductProfile): InstanceColor? = colors[product]

    companion object {
        @JvmStatic
        fun getInstanceColorStateManager(project: Project): InstanceColorStateManager = project.getService(InstanceColorStateManager::class.java)
    }
}
