package com.intellij.writerside.nebula.cachesystem.client

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager

/** The text of the file's PSI, null if it has none. */
fun getPsiFileText(project: Project, file: VirtualFile): String? = PsiManager.getInstance(project).findFile(file)?.text
