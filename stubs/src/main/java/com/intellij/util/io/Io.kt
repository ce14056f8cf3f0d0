// Stand-in for the IDE platform: file and future helpers.
package com.intellij.util.io

import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.concurrent.Future
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun <T> Future<T>.await(): T = withContext(Dispatchers.IO) { get() }

fun Path.createDirectories(): Path = Files.createDirectories(this)

fun Path.outputStream(append: Boolean = false): OutputStream {
    parent?.let { Files.createDirectories(it) }
    return if (append) Files.newOutputStream(this, StandardOpenOption.CREATE, StandardOpenOption.APPEND)
    else Files.newOutputStream(this)
}
