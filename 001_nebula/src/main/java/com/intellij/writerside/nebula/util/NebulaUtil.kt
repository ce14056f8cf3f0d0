/*
 * Small helpers: a lazy alias, recursive folder deletion, and the last path segment of a URL.
 */
package com.intellij.writerside.nebula.util

import java.net.URL
import java.nio.file.Path
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively

typealias NebulaLazy<T> = Lazy<T>

fun <T> nebulaLazy(initializer: () -> T): NebulaLazy<T> = lazy(initializer)

/**
 * deleteRecursively is experimental, hence the opt-in.
 */
@OptIn(ExperimentalPathApi::class)
fun deleteFolderRecursively(path: Path) = path.deleteRecursively()

/** The URL's last path segment. */
val URL.filename: String get() = path.substringAfterLast('/')
