// Stand-in for the IDE platform: string checks.
package com.intellij.internal.statistic.eventLog.util

object StringUtil {
    @JvmStatic
    fun isEmptyOrSpaces(s: String?): Boolean = s == null || s.trim().isEmpty()
}
