/*
 * Base types of the document model. Each element wraps the PSI element it was built from and knows
 * its owner and its parent tag. Text and entity references both expose text through
 * ModelTextRepresentation, but only plain text is interpolated; an entity reference is returned as
 * written.
 */
package nebula.core.model

import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.psi.xml.XmlElement
import com.intellij.psi.xml.XmlEntityRef
import com.intellij.psi.xml.XmlText
import nebula.core.model.ModelRootOwner.InterpolationVariable

/**
 * UserDataHolderBase lets any data be attached to an element by key.
 */
abstract class ModelBaseElement : UserDataHolderBase() {
    abstract val elementName: String

    /** The tag that holds this element as content. */
    abstract val contentParent: ModelTagElement?
}

/** A model element over its PSI element in the owner's file. */
abstract class ModelBaseXmlElement<T : XmlElement>(
    open val owner: ModelRootOwner<*>,
    val parent: ModelTagElement?,
    val baseElement: T,
) : ModelBaseElement() {
    /**
     * For XML-backed elements, the content parent is simply the parent tag.
     */
    override val contentParent: ModelTagElement? get() = parent

    abstract fun accept(visitor: ModelVisitor)
}

class ModelTextElement(owner: ModelRootOwner<*>, parent: ModelTagElement?, baseElement: XmlText) :
    ModelBaseXmlElement<XmlText>(owner, parent, baseElement), ModelTextRepresentation {
    /**
     * Pseudo names beginning with #, which no XML tag name can start with, so they never clash
     * with a real tag.
     */
    override val elementName get() = "#text"

    override fun getRawTextContent(): String = baseElement.text

    /**
     * With scope ALL, each %name% is replaced from the build profiles; with LOCAL, each one is
     * marked escaped instead.
     */
    override fun getInterpolatedText(scope: InterpolationVariable.Scope) = owner.interpolate(getRawTextContent(), scope)

    override fun accept(visitor: ModelVisitor) = visitor.visitTextElement(this)
}

/** An entity reference such as `&product;`, kept as written. */
class ModelEntityRefElement(owner: ModelRootOwner<*>, parent: ModelTagElement?, baseElement: XmlEntityRef) :
    ModelBaseXmlElement<XmlEntityRef>(owner, parent, baseElement), ModelTextRepresentation {
    override val elementName get() = "#entity"

    override fun getRawTextContent(): String = baseElement.text

    /**
     * No interpolation takes place here: a %name% inside an entity reference's text is kept as it
     * is.
     */
    override fun getInterpolatedText(scope: InterpolationVariable.Scope) = getRawTextContent()

    override fun accept(visitor: ModelVisitor) = visitor.visitEntityRef(this)
}
