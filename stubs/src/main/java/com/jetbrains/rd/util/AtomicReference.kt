// Stand-in for the IDE platform: the JDK's atomic reference.
package com.jetbrains.rd.util

typealias AtomicReference<T> = java.util.concurrent.atomic.AtomicReference<T>
