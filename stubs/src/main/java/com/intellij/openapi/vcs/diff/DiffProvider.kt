// Stand-in for the IDE platform: a VCS's diff provider and the revision it describes.
package com.intellij.openapi.vcs.diff

import com.intellij.openapi.vcs.history.VcsRevisionDescription
import com.intellij.openapi.vfs.VirtualFile

interface DiffProvider

interface DiffMixin {
    fun getCurrentRevisionDescription(file: VirtualFile): VcsRevisionDescription?
}
