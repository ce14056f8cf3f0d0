// Stand-in for the IDE platform: an editor, as far as inlay hints ask of it.
package com.intellij.openapi.editor

import com.intellij.openapi.project.Project

class Editor(val project: Project?, val lineHeight: Int)
