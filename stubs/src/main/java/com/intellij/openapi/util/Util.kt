// Stand-in for the IDE platform: small utility types.
package com.intellij.openapi.util

import java.util.concurrent.ConcurrentHashMap

fun interface Computable<T> {
    fun compute(): T
}

class Key<T>(private val name: String) {
    override fun toString() = name
}

open class UserDataHolderBase {
    private val userData = ConcurrentHashMap<Key<*>, Any>()

    @Suppress("UNCHECKED_CAST")
    fun <T> getUserData(key: Key<T>): T? = userData[key] as T?

    fun <T> putUserData(key: Key<T>, value: T?) {
        if (value == null) userData.remove(key) else userData[key] = value
    }
}

class Pair<A, B>(@JvmField val first: A, @JvmField val second: B) {
    override fun equals(other: Any?) = other is Pair<*, *> && other.first == first && other.second == second
    override fun hashCode() = 31 * first.hashCode() + second.hashCode()
    override fun toString() = "<$first,$second>"
}

/**
 * Accepts any offsets; the platform's TextRange rejects a negative start or a start past the end.
 */
data class TextRange(val startOffset: Int, val endOffset: Int)
