// Stand-in for the IDE platform: file types and the plain-text language.
package com.intellij.openapi.fileTypes

import com.intellij.lang.Language

interface FileType {
    val name: String
    val defaultExtension: String
}

object PlainTextFileType : FileType {
    override val name = "PLAIN_TEXT"
    override val defaultExtension = "txt"
}

class PlainTextLanguage private constructor() : Language("TEXT") {
    companion object {
        @JvmField
        val INSTANCE = PlainTextLanguage()
    }
}
