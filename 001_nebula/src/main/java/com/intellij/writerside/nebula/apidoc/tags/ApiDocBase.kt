package com.intellij.writerside.nebula.apidoc.tags

import com.intellij.psi.xml.XmlTag
import nebula.core.model.ModelRootOwner
import nebula.core.model.ModelTagElement

/** An API documentation block; a topic that holds one is laid out in two columns. */
abstract class ApiDocBase(owner: ModelRootOwner<*>, parent: ModelTagElement?, product: String?, baseElement: XmlTag) :
    ModelTagElement(owner, parent, product, baseElement)

/** `<api-doc>`. */
class ApiDoc(owner: ModelRootOwner<*>, parent: ModelTagElement?, product: String?, baseElement: XmlTag) :
    ApiDocBase(owner, parent, product, baseElement)
