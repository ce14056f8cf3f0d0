/*
 * Defines lookup of property bundles and their values by bundle name and key, where each bundle
 * can report the products it applies to and its source file. The companion extensions find the
 * model for a product profile through the property cache of its solution. They can also start from
 * a solution wrapper, using its current product, a product id, or the from-product attribute of a
 * property tag.
 */
package com.intellij.writerside.nebula.propmaps

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.xml.XmlTag
import com.intellij.writerside.nebula.services.NebulaHelpSolutionWrapper
import nebula.core.config.product.ProductProfile

interface IPropmapModel {
    interface IProperty {
        val key: String
        val value: String
    }

    interface IPropertyBundle {
        val bundleName: String
        fun isAvailableFor(product: String): Boolean
        val originalFile: VirtualFile?
        fun findProperty(key: String): IProperty?
        fun listProperties(): Iterable<IProperty>
        val isForAllProducts: Boolean
    }

    fun findPropertyValue(bundleName: String, key: String): String?

    fun findProperty(bundleName: String, key: String): IProperty?

    fun findPropertyBundle(bundleName: String): IPropertyBundle?

    fun listBundles(): List<IPropertyBundle>

    companion object {
        /**
         * Find a [IPropmapModel] for this [ProductProfile]
         */
        @JvmStatic
        fun ProductProfile.findPropmapModel(): IPropmapModel? {
            // Delegates to the property cache of the profile's own solution and passes this
            // profile in, so the result may be null.
            return solution.cacheStorage.property.findPropmapModel(this)
        }

        /**
         * Find a [IPropmapModel] for the current product in this [NebulaHelpSolutionWrapper].
         */
        @JvmStatic
        fun NebulaHelpSolutionWrapper.findCurrentPropmapModel(): IPropmapModel? {
            return currentProduct.findPropmapModel()
        }

        @JvmStatic
        fun NebulaHelpSolutionWrapper.findPropmapModelFor(product: String) : IPropmapModel? {
            // An unknown product id gives null here, with no fallback to the current product.
            val productById = solution.getProductById(product)
            return productById?.findPropmapModel()
        }

        @JvmStatic
        fun NebulaHelpSolutionWrapper.findPropmapModelForPropertyTag(propertyTag: XmlTag?) : IPropmapModel? {
            // A null tag, or a tag without a from-product attribute, resolves to the current
            // product's model. Otherwise the attribute is treated as a product id, so
            // from-product="X" looks up the model of product X.
            val productOverride = propertyTag?.getAttributeValue("from-product")
            return if (productOverride == null) {
                findCurrentPropmapModel()
            } else {
                findPropmapModelFor(productOverride)
            }
        }
    }
}
