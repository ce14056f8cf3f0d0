// Stand-in for the IDE platform: plug-in loading. The extensions are read once from every
// META-INF/plugin.xml on the class path.
package com.intellij.openapi.extensions

import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

class ExtensionPointName<T : Any>(private val name: String) {
    @Suppress("UNCHECKED_CAST")
    val extensionList: List<T> get() = (extensions[name] ?: emptyList<Any>()) as List<T>

    companion object {
        /** Each element under `<extensions defaultExtensionNs="ns">` is an extension of the point `ns.tagName`. */
        private val extensions: Map<String, List<Any>> by lazy {
            val loader = ExtensionPointName::class.java.classLoader
            val result = LinkedHashMap<String, MutableList<Any>>()
            for (url in loader.getResources("META-INF/plugin.xml")) {
                val document = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
                val groups = document.getElementsByTagName("extensions")
                for (i in 0 until groups.length) {
                    val group = groups.item(i) as Element
                    val points = group.childNodes
                    for (j in 0 until points.length) {
                        val point = points.item(j) as? Element ?: continue
                        val className = point.getAttribute("implementationClass").ifEmpty { point.getAttribute("implementation") }
                        val key = group.getAttribute("defaultExtensionNs") + "." + point.tagName
                        result.getOrPut(key) { mutableListOf() }.add(instantiate(loader.loadClass(className)))
                    }
                }
            }
            result
        }

        /** The class's INSTANCE where it has one, else a new object. */
        private fun instantiate(cls: Class<*>): Any =
            cls.fields.firstOrNull { it.name == "INSTANCE" }?.get(null) ?: cls.getDeclaredConstructor().newInstance()
    }
}
