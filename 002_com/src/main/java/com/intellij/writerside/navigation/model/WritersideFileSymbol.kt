package com.intellij.writerside.navigation.model

import com.intellij.model.Symbol
import com.intellij.psi.PsiFile

/** A file that a reference resolves to. */
data class WritersideFileSymbol(val psiFile: PsiFile) : Symbol
