/*
 * Topic-level helpers: one detects whether a topic uses a two-column layout, one builds the
 * contribution link from build-profile settings, and one reads the file's current revision date
 * from version control.
 */
package nebula.core.content.article.tags

import com.intellij.openapi.vcs.changes.ChangesUtil
import com.intellij.openapi.vcs.diff.DiffMixin
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.writerside.nebula.apidoc.tags.ApiDocBase
import java.io.PrintStream
import java.time.Instant
import nebula.core.config.product.ProductProfile

/**
 * Any API doc element anywhere below the topic switches it to two columns.
 */
fun Topic.isTwoColumnLayout(): Boolean {
    return getDescendantElementsByType(ApiDocBase::class.java).isNotEmpty()
}

/**
 * Returns null unless contribution or browser edits are enabled for the product. A topic's own
 * `contribute-url` child takes precedence and gets only the file name appended; otherwise the
 * profile URL plus the module-relative path is used, so base `B` and `topics/a.topic` give
 * `B/topics/a.topic`. An empty URL in either place disables the link.
 */
fun Topic.getContributeUrl(currentProduct: ProductProfile): String? {
    val productId = currentProduct.id
    val helpModule = currentProduct.helpModule

    val isContributionEnabled = helpModule.buildProfiles.getBoolean(productId, "enable-contribution", false)
            || helpModule.buildProfiles.getBoolean(productId, "enable-browser-edits", false)

    if (!isContributionEnabled) return null // Contributions are disabled in settings

    val topicSpecificUrl = getFirstChildElementByName("contribute-url") as? ContributeUrl
    if (topicSpecificUrl != null) {
        return if (topicSpecificUrl.url.isEmpty()) null else "${topicSpecificUrl.url}/${containerFile.name}"
    }

    // A file outside the module root yields no link.
    val relativePath = VfsUtilCore.getRelativePath(containerFile, helpModule.root) ?: return null
    val baseUrl = helpModule.buildProfiles.getProperty(productId, "contribute-url")?.let {
        (it as? ContributeUrl)?.url
    } ?: helpModule.buildProfiles.getContributeUrl(productId)!!

    return if (baseUrl.isEmpty()) null else "$baseUrl/$relativePath"
}

/**
 * Returns the date of the current VCS revision of this topic's file.
 *
 * @param out The stream to write log information to
 * @return The [Instant] of the last recorded revision or null if none can be obtained
 */
fun Topic.getLastTimestampFromVcs(out: PrintStream?): Instant? {
    val vcs = ChangesUtil.getVcsForFile(containerFile, owner.helpSolution.ideaProject)
    if (vcs == null) {
        out?.println("No VCS for file ${containerFile.name}")
        return null
    }

    val diffProvider = vcs.diffProvider
    if (diffProvider != null) {
        val revisionDescription = (diffProvider as DiffMixin).getCurrentRevisionDescription(containerFile)
        if (revisionDescription == null) {
            out?.println("No revision description for file ${containerFile.name}")
            return null
        }

        // A revision without a date gives null without any log message.
        return revisionDescription.revisionDate?.toInstant()
    }

    out?.println("No diff provider for file ${containerFile.name}")
    return null
}
