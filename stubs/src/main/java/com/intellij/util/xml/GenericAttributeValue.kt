// Stand-in for the IDE platform: a DOM attribute value, read from its tag.
package com.intellij.util.xml

import com.intellij.psi.xml.XmlTag

class GenericAttributeValue<T>(private val tag: XmlTag?, private val name: String, private val convert: (String) -> T?) {
    val stringValue: String? get() = tag?.getAttributeValue(name)
    val value: T? get() = stringValue?.let(convert)
}
