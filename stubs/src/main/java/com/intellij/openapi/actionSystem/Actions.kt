// Stand-in for the IDE platform: actions, groups and the events that reach them.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.KeyStroke

enum class ActionUpdateThread { BGT, EDT }

class DataKey<T>(val name: String)

class Presentation {
    var text: String? = null
    var description: String? = null
    var icon: Icon? = null
    var isEnabled = true
    var isVisible = true
}

class AnActionEvent(val project: Project?, val place: String, private val data: Map<DataKey<*>, Any> = emptyMap()) {
    /**
     * Starts blank; the platform's starts as a copy of the template presentation.
     */
    val presentation = Presentation()

    @Suppress("UNCHECKED_CAST")
    fun <T> getData(key: DataKey<T>): T? = data[key] as T?
}

abstract class AnAction(text: String?, description: String?, icon: Icon?) {
    val templatePresentation = Presentation().also {
        it.text = text
        it.description = description
        it.icon = icon
    }

    var shortcut: KeyStroke? = null
        private set

    open fun update(e: AnActionEvent) {}

    abstract fun actionPerformed(e: AnActionEvent)

    open fun displayTextInToolbar() = false

    open fun getActionUpdateThread() = ActionUpdateThread.BGT

    /**
     * Only stores the key stroke; the component is ignored and nothing is bound.
     */
    fun registerCustomShortcutSet(keyCode: Int, modifiers: Int, component: JComponent?) {
        shortcut = KeyStroke.getKeyStroke(keyCode, modifiers)
    }
}

abstract class ActionGroup(name: String, val isPopup: Boolean) : AnAction(name, null, null) {
    abstract fun getChildren(e: AnActionEvent?): Array<AnAction>

    override fun actionPerformed(e: AnActionEvent) {}
}
