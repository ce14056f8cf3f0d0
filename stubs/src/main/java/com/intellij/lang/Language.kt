// Stand-in for the IDE platform: languages, found by id once made.
package com.intellij.lang

import java.util.concurrent.ConcurrentHashMap

open class Language(val id: String) {
    init {
        languages[id] = this
    }

    companion object {
        private val languages = ConcurrentHashMap<String, Language>()

        @JvmStatic
        fun findLanguageByID(id: String?): Language? = id?.let { languages[it] }
    }
}
