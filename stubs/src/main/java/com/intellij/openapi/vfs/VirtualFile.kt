// Stand-in for the IDE platform: virtual files over the disk, and in-memory ones made from text.
package com.intellij.openapi.vfs

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.PlainTextFileType
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path

/**
 * Each property reads the disk at the moment of the call; the platform's VirtualFile is abstract
 * and shows the VFS snapshot until a refresh.
 */
open class VirtualFile(path: Path) {
    private val file: Path = path.toAbsolutePath().normalize()

    open val name: String get() = file.fileName?.toString() ?: file.toString()
    open val path: String get() = file.toString().replace('\\', '/')
    val nameWithoutExtension: String get() = name.substringBeforeLast('.')
    val extension: String? get() = if ('.' in name) name.substringAfterLast('.') else null
    open val isDirectory: Boolean get() = Files.isDirectory(file)
    open val exists: Boolean get() = Files.exists(file)
    open val parent: VirtualFile? get() = file.parent?.let(::VirtualFile)

    /** Sorted by name, so every walk is in a stable order. */
    open val children: Array<VirtualFile>
        get() = if (!isDirectory) emptyArray()
        else Files.list(file).use { list -> list.sorted().map(::VirtualFile).toList().toTypedArray() }

    open val inputStream: InputStream get() = Files.newInputStream(file)
    open val timeStamp: Long get() = Files.getLastModifiedTime(file).toMillis()

    /** The type registered for this file's extension, plain text when none is. */
    val fileType: FileType
        get() = ExtensionPointName<FileType>("com.intellij.fileType").extensionList
            .firstOrNull { it.defaultExtension == extension } ?: PlainTextFileType

    fun findChild(name: String): VirtualFile? = children.firstOrNull { it.name == name }

    fun findFileByRelativePath(relativePath: String): VirtualFile? =
        file.resolve(relativePath.trimStart('/')).takeIf { Files.exists(it) }?.let(::VirtualFile)

    open fun contentsToByteArray(): ByteArray = Files.readAllBytes(file)

    fun toNioPath(): Path = file

    /**
     * Equal by class and path, where the platform keeps one instance per file and compares by
     * identity.
     */
    override fun equals(other: Any?) = other is VirtualFile && other.javaClass == javaClass && other.path == path
    override fun hashCode() = path.hashCode()
    override fun toString() = path
}

/** A file that lives in memory only, made from its text. */
class LightVirtualFile(override val name: String, val text: String) : VirtualFile(Path.of("")) {
    override val path get() = name
    override val isDirectory get() = false
    override val exists get() = true
    override val parent: VirtualFile? get() = null
    override val children get() = emptyArray<VirtualFile>()
    override val inputStream: InputStream get() = ByteArrayInputStream(contentsToByteArray())
    override val timeStamp get() = 0L
    override fun contentsToByteArray() = text.toByteArray()
    override fun equals(other: Any?) = this === other
    override fun hashCode() = System.identityHashCode(this)
}

fun VirtualFile.readText(): String = String(contentsToByteArray(), Charsets.UTF_8)

val VirtualFile.isFile: Boolean get() = exists && !isDirectory
