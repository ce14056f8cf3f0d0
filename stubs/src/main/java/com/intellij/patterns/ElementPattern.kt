// Stand-in for the IDE platform: a condition on PSI elements.
package com.intellij.patterns

import com.intellij.util.ProcessingContext

interface ElementPattern<T> {
    fun accepts(o: Any?): Boolean

    fun accepts(o: Any?, context: ProcessingContext?): Boolean
}
