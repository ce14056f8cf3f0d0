/*
 * Registers the instance-file type, named Tree, with `tree` as its default extension.
 */
package com.intellij.writerside.nebula.filetype

import com.intellij.openapi.fileTypes.FileType

/** An instance file: `<id>.tree`. */
object TreeFileType : FileType {
    override val name = "Tree"
    override val defaultExtension = "tree"
}
