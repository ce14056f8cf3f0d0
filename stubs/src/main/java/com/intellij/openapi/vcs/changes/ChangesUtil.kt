// Stand-in for the IDE platform: the VCS of a file, here git asked through its command line.
package com.intellij.openapi.vcs.changes

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.diff.DiffMixin
import com.intellij.openapi.vcs.diff.DiffProvider
import com.intellij.openapi.vcs.history.VcsRevisionDescription
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.time.OffsetDateTime
import java.util.Date

class AbstractVcs internal constructor(val diffProvider: DiffProvider?)

object ChangesUtil {
    /** Git when the file lies in a git work tree, else null. */
    @JvmStatic
    fun getVcsForFile(file: VirtualFile, project: Project?): AbstractVcs? {
        val folder = file.parent ?: return null
        return if (git(folder, "rev-parse", "--is-inside-work-tree") == "true") AbstractVcs(GitDiffProvider) else null
    }

    private object GitDiffProvider : DiffProvider, DiffMixin {
        /** The date of the last commit that holds the file, null when none does. */
        override fun getCurrentRevisionDescription(file: VirtualFile): VcsRevisionDescription? {
            val date = git(file.parent ?: return null, "log", "-1", "--format=%cI", "--", file.name)?.takeIf { it.isNotEmpty() } ?: return null
            return VcsRevisionDescription(Date.from(OffsetDateTime.parse(date).toInstant()))
        }
    }

    private fun git(folder: VirtualFile, vararg args: String): String? = try {
        val process = ProcessBuilder("git", *args).directory(File(folder.path)).redirectErrorStream(false).start()
        val output = process.inputStream.bufferedReader().readText().trim()
        process.errorStream.readAllBytes()
        if (process.waitFor() == 0) output else null
    } catch (e: java.io.IOException) {
        null
    }
}
