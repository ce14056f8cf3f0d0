/*
 * Maps propmaps XML through Jackson into bundles of key-value properties, and keeps per-file
 * caches of them. A Propmap answers lookups for an instance from its products attribute.
 * PropmapsAggregator stores one Cache per path in a concurrent map and calls the subclass hook
 * after each put or remove, so a subclass sees the map already updated.
 */
package com.intellij.writerside.nebula.propmaps

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.writerside.nebula.propmaps.IPropmapModel.IProperty
import com.intellij.writerside.nebula.propmaps.IPropmapModel.IPropertyBundle

/**
 * The XML form of a propmaps file:
 * `<propmaps><propmap bundle="b" products="*|id,id"><prop key="k">value</prop></propmap></propmaps>`.
 */
class XmlPropmaps {
    /**
     * The list is unwrapped, so each propmap element is a direct child of propmaps; it is null
     * when the file has none.
     */
    class Propmaps(
        @field:JacksonXmlElementWrapper(useWrapping = false)
        @field:JacksonXmlProperty(localName = "propmap")
        var propmaps: List<Propmap>? = null,
    )

    class Propmap(
        @field:JacksonXmlProperty(isAttribute = true, localName = "bundle")
        override var bundleName: String = "",
        @field:JacksonXmlProperty(isAttribute = true)
        var products: String = "*",
        @field:JacksonXmlElementWrapper(useWrapping = false)
        @field:JacksonXmlProperty(localName = "prop")
        var props: List<Prop>? = null,
        @field:JsonIgnore
        override var originalFile: VirtualFile? = null,
    ) : IPropertyBundle {
        /** `*` makes the propmap hold for every instance. */
        @get:JsonIgnore
        override val isForAllProducts: Boolean get() = products == "*"

        /**
         * Ids are split on commas and trimmed, so `a, b` matches `b`. Matching is exact and
         * case-sensitive.
         */
        override fun isAvailableFor(product: String) = isForAllProducts || products.split(',').any { it.trim() == product }

        /**
         * A missing prop list reads as empty.
         */
        internal fun internalListProps(): List<Prop> = props.orEmpty()

        /**
         * When a key is duplicated, the last prop with that key wins.
         */
        override fun findProperty(key: String): IProperty? = internalListProps().lastOrNull { it.key == key }

        override fun listProperties(): Iterable<IProperty> = internalListProps()
    }

    /**
     * The key is an attribute, and the value is the element's text.
     */
    class Prop(
        @field:JacksonXmlProperty(isAttribute = true)
        override var key: String = "",
        @field:JacksonXmlText
        override var value: String = "",
    ) : IProperty
}

/** A file's propmaps. */
interface PropmapSource {
    val propmaps: List<XmlPropmaps.Propmap>
}

/** Keeps the content of many propmap files by path, and tells when one changes or goes. */
abstract class PropmapsAggregator(protected val project: com.intellij.openapi.project.Project, val resourceId: String) {
    class Cache(val cacheContent: PropmapSource?)

    /**
     * A ConcurrentHashMap, so puts and removes may come from several threads.
     */
    val caches: MutableMap<java.nio.file.Path, Cache> = java.util.concurrent.ConcurrentHashMap()

    fun putCache(file: java.nio.file.Path, content: PropmapSource?) {
        /**
         * Null content is still stored, as a Cache with no source, so the path stays in the map.
         */
        caches[file] = Cache(content)
        /**
         * The hook runs after the map already holds the new entry.
         */
        cacheChanged(file)
    }

    fun removeCache(file: java.nio.file.Path) {
        caches.remove(file)
        // The hook is called even when the path had no entry.
        cacheRemoved(file)
    }

    protected abstract fun cacheChanged(file: java.nio.file.Path)

    protected abstract fun cacheRemoved(file: java.nio.file.Path)
}
