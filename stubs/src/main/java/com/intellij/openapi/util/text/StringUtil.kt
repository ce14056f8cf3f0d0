// Stand-in for the IDE platform: offset to line and column.
package com.intellij.openapi.util.text

class LineColumn(@JvmField val line: Int, @JvmField val column: Int)

object StringUtil {
    /** Zero-based line and column of the offset in the text. */
    @JvmStatic
    fun offsetToLineColumn(text: CharSequence, offset: Int): LineColumn {
        val before = text.subSequence(0, offset.coerceIn(0, text.length))
        val line = before.count { it == '\n' }
        return LineColumn(line, before.length - before.lastIndexOf('\n') - 1)
    }
}
