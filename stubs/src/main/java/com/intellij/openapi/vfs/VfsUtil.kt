// Stand-in for the IDE platform: finding and walking virtual files.
package com.intellij.openapi.vfs

import java.io.File

object VfsUtil {
    @JvmStatic
    fun findFileByIoFile(file: File, refreshIfNeeded: Boolean): VirtualFile? =
        if (file.exists()) VirtualFile(file.toPath()) else null

    /** Visits the folder and all below it, depth first, until a visit asks to skip to a folder's end. */
    @JvmStatic
    fun visitChildrenRecursively(file: VirtualFile, visitor: VirtualFileVisitor<*>) {
        visit(file, visitor)
    }

    private fun visit(file: VirtualFile, visitor: VirtualFileVisitor<*>): VirtualFile? {
        visitor.visitFileEx(file).skipTo?.let { return it }
        for (child in file.children) {
            val skipTo = visit(child, visitor) ?: continue
            return if (skipTo == file) null else skipTo
        }
        return null
    }
}

object VfsUtilCore {
    /** The path below the ancestor with '/', or null when the file does not lie below it. */
    @JvmStatic
    fun getRelativePath(file: VirtualFile, ancestor: VirtualFile): String? {
        val prefix = ancestor.path.trimEnd('/') + "/"
        return if (file.path.startsWith(prefix)) file.path.removePrefix(prefix) else null
    }
}

abstract class VirtualFileVisitor<T> {
    class Result internal constructor(internal val skipTo: VirtualFile?)

    open fun visitFileEx(file: VirtualFile): Result = CONTINUE

    /** Ends the visit of the given folder: its remaining files are not visited. */
    fun skipTo(parentToSkip: VirtualFile) = Result(parentToSkip)

    companion object {
        @JvmField
        val CONTINUE = Result(null)
    }
}
