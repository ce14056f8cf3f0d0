package nebula.core.config.product

import com.intellij.psi.xml.XmlTag
import nebula.core.config.buildprofiles.BuildProfiles
import nebula.core.model.ModelRootOwner
import nebula.core.model.ModelTagElement
import nebula.core.project.HelpModule
import nebula.util.SdsUtil

/** An instance: the `<instance-profile>` root of a `.tree` file. */
class ProductProfile(owner: ModelRootOwner<*>, parent: ModelTagElement?, product: String?, baseElement: XmlTag) :
    ModelTagElement(owner, parent, product, baseElement) {
    val id: String get() = getProperty("id")!!

    val helpModule: HelpModule get() = module

    val buildProfiles: BuildProfiles get() = module.buildProfiles

    val status: String? get() = getProperty("status")

    val isLibrary: Boolean get() = getProperty("is-library") == "true"

    val allTocElements: List<TocElement> get() = getDescendantElementsByType(TocElement::class.java)

    fun toXml(dataType: SdsUtil.DataType): String = SdsUtil.storeObject(this, dataType)
}

/** An entry of an instance's table of contents. */
class TocElement(owner: ModelRootOwner<*>, parent: ModelTagElement?, product: String?, baseElement: XmlTag) :
    ModelTagElement(owner, parent, product, baseElement) {
    /** The topic's file name. */
    val topic: String? get() = getProperty("topic")

    /** Hidden entries are not published. */
    val isProduction: Boolean get() = getProperty("hidden") != "true"
}
