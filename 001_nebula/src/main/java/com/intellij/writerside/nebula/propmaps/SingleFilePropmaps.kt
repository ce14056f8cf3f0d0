/*
 * Holds the propmap data parsed from one file and exposes its bundles as a list and as a lazily
 * built map keyed by bundle name. One factory reads a propmap XML file, preferring the text from
 * getPsiFileText over the file's stored contents, and deserializes it with SdsUtil. The other
 * reads a Java-style properties file into a single bundle named after the file. Both factories
 * return null when parsing fails or yields nothing, and keep the VirtualFile as originalFile.
 */
package com.intellij.writerside.nebula.propmaps

import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.readText
import com.intellij.writerside.nebula.cachesystem.client.getPsiFileText
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStreamReader
import java.util.Properties
import kotlin.text.Charsets
import nebula.util.SdsUtil
import nebula.util.readActionIfNeeded

class SingleFilePropmaps(
    private val xmlData: XmlPropmaps.Propmaps,
    val originalFile: VirtualFile?
) : PropmapSource {

    /**
     * Built on first access. A null list gives an empty map, and when two propmaps share a bundle
     * name, associateBy keeps the last one.
     */
    internal val internalBundles: Map<String, XmlPropmaps.Propmap> by lazy {
        xmlData.propmaps?.associateBy { it.bundleName } ?: emptyMap()
    }

    /**
     * A null list from the parser is exposed as an empty list, so callers need no null check.
     */
    override val propmaps: List<XmlPropmaps.Propmap>
        get() = xmlData.propmaps ?: emptyList()

    companion object {
        fun fromFile(project: Project, file: VirtualFile): SingleFilePropmaps? {
            val xmlData = parsePropMapsXml(project, file) ?: return null
            return SingleFilePropmaps(xmlData, file)
        }

        fun fromJavaStylePropmapFile(virtualFile: VirtualFile): SingleFilePropmaps? {
            val bundleName = virtualFile.nameWithoutExtension
            // The path read may return null, which makes the factory return null. The bundle name
            // drops the extension, so labels.properties becomes bundle labels.
            val path = readActionIfNeeded { virtualFile.path } ?: return null
            val xmlData = parseJavaStylePropmapFile(bundleName, File(path)) ?: return null
            return SingleFilePropmaps(xmlData, virtualFile)
        }

        private fun parsePropMapsXml(project: Project, file: VirtualFile): XmlPropmaps.Propmaps? {
            return try {
                // The chosen text is re-encoded as UTF-8 bytes because the XML reader takes a
                // stream rather than a string.
                val content = getPsiFileText(project, file) ?: file.readText()
                SdsUtil.readObject(
                    ByteArrayInputStream(content.toByteArray(Charsets.UTF_8)),
                    XmlPropmaps.Propmaps::class.java,
                    SdsUtil.DataType.XML
                )
            } catch (e: Exception) {
                // A control-flow exception, such as a cancellation, is rethrown; any other failure is
                // logged and yields null.
                if (e is ControlFlowException) throw e
                thisLogger().warn("Failed to parse propmap file: ${file.path}", e)
                null
            }
        }

        private fun parseJavaStylePropmapFile(
            bundleName: String,
            bundleFile: File
        ): XmlPropmaps.Propmaps? {
            val properties = Properties().apply {
                try {
                    // Loading through a UTF-8 reader decodes non-ASCII values as written, and use
                    // closes the stream even on failure.
                    InputStreamReader(bundleFile.inputStream(), Charsets.UTF_8).use { load(it) }
                } catch (ex: Exception) {
                    thisLogger().warn("Failed to parse properties file: ${bundleFile.path}", ex)
                    // Because apply is inlined, this return leaves parseJavaStylePropmapFile
                    // itself with null rather than just the lambda.
                    return null
                }
            }

            // Entries with an empty key are skipped, so a line such as =value contributes nothing.
            val props = properties.stringPropertyNames().mapNotNull { key ->
                val value = properties.getProperty(key)
                    ?.takeIf { key.isNotEmpty() }
                    ?: return@mapNotNull null
                XmlPropmaps.Prop(key, value)
            }

            // A file with no usable entries produces no propmap at all, not an empty bundle.
            if (props.isEmpty()) return null

            // One propmap is built from the bundle name, "*", the collected props and the
            // VirtualFile for the same path, with a VFS refresh allowed if it is not yet known.
            return XmlPropmaps.Propmaps(
                listOf(
                    XmlPropmaps.Propmap(
                        bundleName,
                        "*",
                        props.toList(),
                        VfsUtil.findFileByIoFile(bundleFile, true)
                    )
                )
            )
        }

    }
}
