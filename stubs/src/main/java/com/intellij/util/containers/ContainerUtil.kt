// Stand-in for the IDE platform: concurrent maps.
package com.intellij.util.containers

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

object ContainerUtil {
    /** Here a plain concurrent map: entries are kept for as long as the map lives. */
    @JvmStatic
    fun <K : Any, V : Any> createConcurrentWeakKeyWeakValueMap(): ConcurrentMap<K, V> = ConcurrentHashMap()
}
