package com.intellij.writerside.nebula.apidoc.collectors

import nebula.core.compiler.renderer.CollectorKey

/** The API schema objects the pages refer to, by id. */
object ApiDocSchemaReferenceCollector {
    data class SchemaReference(val id: String, val url: String)

    @JvmField
    val COLLECTOR_KEY = CollectorKey<SchemaReference>("api-doc-schema-references")
}
