/*
 * Merges several propmaps that share a bundle name into one bundle keyed by property key.
 * Product-specific propmaps take precedence, while propmaps for all products only fill keys that
 * are still missing.
 */
package com.intellij.writerside.nebula.propmaps

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.writerside.nebula.propmaps.IPropmapModel.IProperty
import com.intellij.writerside.nebula.propmaps.IPropmapModel.IPropertyBundle
import com.intellij.writerside.nebula.propmaps.XmlPropmaps.Propmap

internal class CompositePropertyBundle(
  override val bundleName: String,
  propmaps: List<Propmap>,
  override val originalFile: VirtualFile?,
) : IPropertyBundle {
  private val myProperties: Map<String, IProperty> = mutableMapOf<String, IProperty>().also { result ->
    for (/*not a lambda*/nextPropmap: Propmap in propmaps)
      for (/*not a lambda*/nextProp in nextPropmap.internalListProps()) {
        val oldProp = result.get(nextProp.key)
        // With A (all products, k=1) then B (product-specific, k=2), k ends as 2; with B first, A
        // is skipped and k is still 2. Between two product-specific maps the later one wins, and
        // between two all-products maps the first wins.
        if (oldProp != null && nextPropmap.isForAllProducts) continue // add product-specific for the first time
        result.put(nextProp.key, nextProp)
      }
  }
  /**
   * This is false as soon as any non-empty propmap is product-specific, and empty propmaps are
   * ignored.
   */
  override val isForAllProducts: Boolean = propmaps.none {
    it.internalListProps().isNotEmpty() && !it.isForAllProducts
  }

  override fun findProperty(key: String): IProperty? {
    return myProperties[key]
  }

  override fun listProperties(): Iterable<IProperty> {
    return myProperties.values
  }

  override fun isAvailableFor(product: String): Boolean {
    return true
  }
}
