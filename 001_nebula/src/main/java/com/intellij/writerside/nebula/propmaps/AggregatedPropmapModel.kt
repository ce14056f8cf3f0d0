/*
 * Builds one property-lookup model from the propmaps in all cached files, keeping only those
 * available for `productId`. Bundles are computed lazily as a map from bundle name to bundle, and
 * every lookup reads the current map. A change or removal notification swaps in a fresh lazy
 * value, so the next read rebuilds the map from the caches.
 */
package com.intellij.writerside.nebula.propmaps

import com.intellij.openapi.project.Project
import com.intellij.writerside.nebula.propmaps.IPropmapModel.IProperty
import com.intellij.writerside.nebula.propmaps.IPropmapModel.IPropertyBundle
import com.intellij.writerside.nebula.util.NebulaLazy
import com.intellij.writerside.nebula.util.nebulaLazy
import com.jetbrains.rd.util.AtomicReference
import java.nio.file.Path

/**
 * Aggregates multiple [SingleFilePropmaps] into one [IPropmapModel].
 */
class AggregatedPropmapModel(
  project: Project,
  resourceId: String,
  val productId: String,
) : PropmapsAggregator(project, resourceId), IPropmapModel {

  /**
   * The lazy value is replaced as a whole rather than changed, so a caller that already read the
   * old map keeps a consistent snapshot.
   */
  private var myBundles: AtomicReference<NebulaLazy<Map<String, IPropertyBundle>>> =
    AtomicReference(nebulaLazy { calculateMyBundle() })

  private fun calculateMyBundle(): Map<String, IPropertyBundle> {
    // Cache entries whose content is null are dropped.
    val files: List<SingleFilePropmaps> = caches.values.mapNotNull { it.cacheContent as SingleFilePropmaps? }
    val propmaps = files.flatMap { it.propmaps }
    val available = propmaps.filter { it.isAvailableFor(productId) }
    val propmapsByBundle = available.groupBy { it.bundleName }
    // A bundle name with one propmap uses that propmap directly, and two or more are merged into a
    // `CompositePropertyBundle`.
    return propmapsByBundle.mapValues { (name, list) ->
      when (list.size) {
        0 -> error("for name: $name")
        1 -> list.first()
        else -> CompositePropertyBundle(name, list, originalFile = null)
      }
    }
  }

  override fun findPropertyValue(bundleName: String, key: String): String? {
    return findProperty(bundleName, key)?.value
  }

  override fun findProperty(bundleName: String, key: String): IProperty? {
    return findPropertyBundle(bundleName)?.findProperty(key)
  }

  override fun listBundles(): List<IPropertyBundle> {
    return myBundles.get().value.values.toList()
  }

  override fun findPropertyBundle(bundleName: String): IPropertyBundle? {
    return myBundles.get().value[bundleName]
  }

  override fun cacheChanged(file: Path) {
    resetAggregates()
    // Reading the value right away rebuilds the map during the change notification rather than on
    // the first later lookup.
    myBundles.get().value
  }

  override fun cacheRemoved(file: Path) {
    resetAggregates()
  }

  private fun resetAggregates() {
    myBundles.getAndSet(nebulaLazy(::calculateMyBundle))
  }
}
